/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging,
 * the push service; not served by any registry here). Whoever plays Firebase's part delivers to it
 * as Firebase does, with an intent: action com.google.firebase.MESSAGING_EVENT and the message
 * data as string extras (-> onMessageReceived), or action com.google.firebase.messaging.NEW_TOKEN
 * with the extra "token" (-> onNewToken; FirebaseMessaging.getToken() sends it for a new token).
 * Unlike Firebase, the handlers run on the main thread, in onStartCommand.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra("token"));
            } else if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                // Every MESSAGING_EVENT reaches onMessageReceived here, whatever its message_type,
                // while Firebase hands deleted_messages, send_event and send_error messages to
                // other handlers.
                onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
