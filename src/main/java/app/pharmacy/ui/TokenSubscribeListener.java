/*
 * Runs when MainActivity's Firebase Messaging token request finishes: a failure shows the
 * exception message in a long toast, while a success stores the token and, if it is long enough,
 * asks the server for the subscription status of the given email. The check builds a Retrofit
 * PharmacyApi with three-minute connect and read timeouts against the base_url string, stores it
 * on the activity and enqueues fetchSubscribed with SubscriptionCallback, which writes the result
 * through the editor passed in here.
 */
package app.pharmacy.ui;

import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.telnolin.cinetcore.pharmacy.ci.MainActivity;
import com.telnolin.cinetcore.pharmacy.ci.R;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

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
            // With no preferences object on the activity the token is not stored, but the server
            // check below still runs.
            if (preferences != null) {
                SharedPreferences.Editor tokenEditor = preferences.edit();
                tokenEditor.putString(activity.getString(R.string.pref_key_fcm_token), token);
                tokenEditor.apply();
            }
            // Only a token of full length is sent to the server
            if (token != null && !token.isEmpty() && token.length() >= 152) {
                OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
                TimeUnit unit = TimeUnit.MINUTES;
                httpClientBuilder.connectTimeout(3, unit);
                httpClientBuilder.readTimeout(3, unit);
                OkHttpClient httpClient = httpClientBuilder.build();
                Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
                retrofitBuilder.baseUrl(activity.getString(R.string.base_url));
                GsonConverterFactory converterFactory = GsonConverterFactory.create();
                retrofitBuilder.addConverterFactory(converterFactory);
                retrofitBuilder.client(httpClient);
                // The activity's PharmacyApi field is replaced by a newly built instance on every
                // successful call.
                activity.locationHelper = retrofitBuilder.build().create(PharmacyApi.class);
                // The editor passed in is handed on unchanged, so the subscription result lands in
                // whichever preferences the caller opened it on.
                activity.locationHelper.fetchSubscribed("v2", token, email)
                        .enqueue(new SubscriptionCallback(activity, editor));
            }
        }
    }
}
