/*
 * Once Firebase Messaging returns a token, saves it under the FCM token key and asks the server
 * whether the user's email is subscribed, handing the reply to PaymentSubscriptionCallback. A
 * failed token task does nothing, so no subscription check is made.
 */
package app.pharmacy.ui;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.telnolin.cinetcore.pharmacy.ci.R;

public final class SaveTokenAndSubscribeListener implements OnCompleteListener {
    public final PaymentWebAppInterface webApp;
    public final String email;

    public SaveTokenAndSubscribeListener(PaymentWebAppInterface webApp, String email) {
        this.webApp = webApp;
        this.email = email;
    }

    @Override
    public final void onComplete(Task task) {
        if (task.isSuccessful()) {
            final String authToken = (String) task.getResult();
            final SharedPreferences.Editor editor = webApp.prefs.edit();
            editor.putString(webApp.getContext().getString(R.string.pref_key_fcm_token), authToken);
            editor.apply();

            // Relies on webApp.api having been built before this listener was registered.
            webApp.api.fetchSubscribed("v2",
                    authToken, email).enqueue(new PaymentSubscriptionCallback(webApp));
        }
    }
}
