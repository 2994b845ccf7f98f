/*
 * Stores the Firebase Messaging token in the activity's preferences under the FCM token key once
 * the token task succeeds; a failed task writes nothing and shows nothing.
 */
package app.pharmacy.ui;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.telnolin.cinetcore.pharmacy.ci.MainActivity;
import com.telnolin.cinetcore.pharmacy.ci.R;

public final class SaveTokenListener implements OnCompleteListener {
    public final MainActivity activity;

    public SaveTokenListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onComplete(Task task) {
        if (task.isSuccessful()) {
            // The cast assumes the task yields a String token.
            String token = (String) task.getResult();
            SharedPreferences.Editor editor = activity.preferences.edit();
            editor.putString(activity.getString(R.string.pref_key_fcm_token), token);
            editor.apply();
        }
    }
}
