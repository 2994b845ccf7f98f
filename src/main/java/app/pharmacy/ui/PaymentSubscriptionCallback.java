/*
 * Handles the server's reply to the subscription check that follows a payment: when the reply is
 * successful and its response code is 1, it saves the subscribed flag and expiration date into the
 * web interface's preferences and, if subscribed, shows the success dialog with that date. Failed
 * calls, other response codes and empty bodies change nothing.
 */
package app.pharmacy.ui;

import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseSubscribed;

import app.pharmacy.SubscriptionSuccessDialogFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class PaymentSubscriptionCallback implements Callback<ResponseSubscribed> {
    public final PaymentWebAppInterface webApp;

    public PaymentSubscriptionCallback(PaymentWebAppInterface webApp) {
        this.webApp = webApp;
    }

    @Override
    public final void onResponse(Call<ResponseSubscribed> call, Response<ResponseSubscribed> response) {
        if (response.isSuccessful()) {
            ResponseSubscribed body = response.body();
            if (body != null && body.response == 1) {
                final boolean subscribed = body.subscribed;
                final String expirationDate = body.expiration_date;

                SharedPreferences.Editor editor = webApp.prefs.edit();
                editor.putBoolean(
                        webApp.getContext().getString(R.string.pref_key_subscribed),
                        subscribed);
                editor.putString(
                        webApp.getContext().getString(R.string.pref_key_expiration_date),
                        expirationDate);
                // apply writes to disk in the background, while the new values are visible to
                // preference readers at once.
                editor.apply();

                if (subscribed) {
                    // The interface's context is cast to AppCompatActivity to reach its fragment
                    // manager, so this callback needs a context that is such an activity.
                    final FragmentActivity context = (AppCompatActivity) webApp.getContext();
                    SubscriptionSuccessDialogFragment
                            .newInstance(expirationDate)
                            .show(context.getSupportFragmentManager(), "ReloadAppDialogFragment");
                }
            }
        }
    }

    @Override
    public final void onFailure(Call<ResponseSubscribed> call, Throwable t) {
        // no-op
    }
}
