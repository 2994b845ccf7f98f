/*
 * Reacts to an instance-ID token refresh by rotating the stored token pair in default
 * SharedPreferences and, when an earlier token existed, scheduling UpdateFcmTokenJobService
 * through a FirebaseJobDispatcher backed by a GooglePlayDriver. The value under the new-token key
 * is copied into the old-token key before the fresh token overwrites it, so both values remain in
 * preferences after the refresh.
 */
package com.telnolin.cinetcore.pharmacy.ci;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.telnolin.cinetcore.pharmacy.ci.jobs.UpdateFcmTokenJobService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String fcmToken = FirebaseInstanceId.getInstance().c();
        // A null or empty token changes nothing in preferences and schedules nothing.
        if (fcmToken != null) {
            if (!fcmToken.isEmpty()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // This is read before the editor writes, so it holds the token saved by the
                // previous refresh, or "" on the very first one.
                String oldToken = prefs.getString(getString(R.string.pref_key_new_fcm_token), "");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(getString(R.string.pref_key_old_fcm_token), oldToken);
                editor.putString(getString(R.string.pref_key_new_fcm_token), fcmToken);
                editor.apply();

                // Only a rotation with a known predecessor schedules the job; on the first token
                // ever, oldToken is "" and no job is built.
                if (!oldToken.isEmpty()) {
                    FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
                    Job.Builder jobBuilder = dispatcher.newJobBuilder();
                    jobBuilder.setService(UpdateFcmTokenJobService.class);
                    // The tag is the same fixed string on every refresh, built from the package
                    // name and the job service's simple name.
                    jobBuilder.setTag("com.telnolin.cinetcore.pharmacy.ci_" + UpdateFcmTokenJobService.class.getSimpleName());
                    jobBuilder.a(false);
                    jobBuilder.a(com.firebase.jobdispatcher.E.a);
                    // 2: run on any network
                    jobBuilder.setConstraints(new int[]{2});
                    jobBuilder.b(false);
                    dispatcher.a(jobBuilder.build());
                }
            }
        }
    }
}
