/*
 * Applies the server's subscription status to MainActivity: on a successful reply with response
 * code 1 it writes the subscribed flag and expiration date through the editor it was given and
 * shows the success dialog when subscribed. Other outcomes are only logged under the MainActivity
 * tag: the body's error text for other codes, the HTTP code and message for unsuccessful replies,
 * and the exception message on network failure.
 */
package app.pharmacy.ui;

import android.content.SharedPreferences;
import android.util.Log;

import com.telnolin.cinetcore.pharmacy.ci.MainActivity;
import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseSubscribed;

import app.pharmacy.SubscriptionSuccessDialogFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class SubscriptionCallback implements Callback<ResponseSubscribed> {
    public final MainActivity activity;
    public final SharedPreferences.Editor editor;

    public SubscriptionCallback(MainActivity activity,
                                SharedPreferences.Editor editor) {
        this.activity = activity;
        this.editor = editor;
    }

    @Override
    public final void onResponse(Call<ResponseSubscribed> call, Response<ResponseSubscribed> response) {
        if (response.isSuccessful()) {
            ResponseSubscribed body = response.body();
            // A successful reply with no body is ignored without a log entry.
            if (body != null) {
                if (body.response == 1) {
                    boolean subscribed = body.subscribed;
                    editor.putBoolean(activity.getString(R.string.pref_key_subscribed), subscribed);
                    editor.putString(activity.getString(R.string.pref_key_expiration_date), body.expiration_date);
                    // The editor belongs to the caller, so apply also commits anything else that
                    // had been staged on it.
                    editor.apply();
                    if (subscribed) {
                        SubscriptionSuccessDialogFragment
                                .newInstance(body.expiration_date)
                                .show(activity.getSupportFragmentManager(), "ReloadAppDialogFragment");
                    }
                } else {
                    Log.e("MainActivity", body.error);
                }
            }
        } else {
            Log.e("MainActivity", response.code() + " " + response.message());
        }
    }

    @Override
    public final void onFailure(Call<ResponseSubscribed> call, Throwable throwable) {
        Log.e("MainActivity", throwable.getMessage());
    }
}
