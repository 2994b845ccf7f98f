package app.pharmacy.ui;

import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.telnolin.cinetcore.pharmacy.ci.MainActivity;
import com.telnolin.cinetcore.pharmacy.ci.R;

import e9.c0_2;

import java.util.concurrent.TimeUnit;

import app.net.v_2;

/**
 * On a token result, caches the token in the activity's preferences and, if it is long enough,
 * asks the server for the subscription status of this email.
 */
public final class TokenSubscribeListener implements OnCompleteListener {
    public final MainActivity activity;
    public final String email;
    public final SharedPreferences.Editor editor;

    public TokenSubscribeListener(MainActivity activity, String email,
                                  SharedPreferences.Editor editor) {
        this.activity = activity;
        this.email = email;
        this.editor = editor;
    }

    @Override
    public final void onComplete(Task task) {
        if (!task.isSuccessful()) {
            Toast.makeText(activity, task.getException().getLocalizedMessage(), Toast.LENGTH_LONG).show();
        } else {
            String token = (String) task.getResult();
            SharedPreferences preferences = activity.preferences;
            // With no preferences the token is not cached, but the server request below still goes
            // ahead.
            if (preferences != null) {
                SharedPreferences.Editor tokenEditor = preferences.edit();
                tokenEditor.putString(activity.getString(R.string.pref_key_fcm_token), token);
                tokenEditor.apply();
            }
            // Only a token of full length is sent to the server
            if (token != null && !token.isEmpty() && token.length() >= 152) {
                v_2.a_2 httpClientBuilder = new v_2.a_2();
                TimeUnit unit = TimeUnit.MINUTES;
                httpClientBuilder.a();
                httpClientBuilder.b();
                v_2 httpClient = new v_2(httpClientBuilder);
                c0_2.a_2 retrofitBuilder = new c0_2.a_2();
                retrofitBuilder.a();
                f9.a_2 converterFactory = f9.a_2.c();
                retrofitBuilder.d.add(converterFactory);
                retrofitBuilder.b = httpClient;
                // The activity's api field is replaced by a newly built instance on every
                // successful call.
                activity.api = (PharmacyApi) retrofitBuilder.b().b();
                activity.api.fetchSubscribed("v2", token, email)
                        .B(new SubscriptionCallback(activity, editor));
            }
        }
    }
}
