/*
 * Handles the server's reply to the activation-code request sent by
 * ActivationCodeDialogFragment.submitActivationCode, updating that fragment's views directly.
 * Every outcome hides the progress bar and re-enables the subscribe button. A successful reply
 * whose response field is 1 stores the subscribed flag and expiration date in shared preferences
 * and then notifies the fragment's listener. Other replies show an error text inside the dialog.
 */
package app.pharmacy;

import android.content.SharedPreferences;
import android.view.View;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseSubscribed;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class SubscriptionResponseCallback implements
        Callback<ResponseSubscribed> {

    public final ActivationCodeDialogFragment fragment;
    public final SharedPreferences preferences;

    public SubscriptionResponseCallback(ActivationCodeDialogFragment fragment, SharedPreferences preferences) {
        this.fragment = fragment;
        this.preferences = preferences;
    }

    @Override
    public final void onFailure(Call<ResponseSubscribed> call, Throwable throwable) {
        // On any failure of the call itself, only the generic unknown_error text is shown, never
        // the throwable's message.
        fragment.progressBar.setVisibility(View.GONE);

        fragment.errorText.setText(fragment.getString(R.string.unknown_error));
        fragment.errorText.setVisibility(View.VISIBLE);

        fragment.subscribeButton.setEnabled(true);
    }

    @Override
    public final void onResponse(Call<ResponseSubscribed> call, Response<ResponseSubscribed> response) {
        fragment.progressBar.setVisibility(View.GONE);
        fragment.subscribeButton.setEnabled(true);

        if (response.isSuccessful()) {
            ResponseSubscribed result = response.body();
            // A successful HTTP reply with no body changes nothing beyond the progress bar and
            // button.
            if(result != null) {
                if (result.response == 1) {
                    boolean subscribed = result.subscribed;
                    String expirationDate = result.expiration_date;

                    SharedPreferences.Editor defaultEditor = preferences.edit();
                    defaultEditor.putBoolean(fragment.getString(R.string.pref_key_subscribed), subscribed);
                    defaultEditor.putString(fragment.getString(R.string.pref_key_expiration_date), expirationDate);
                    // commit writes synchronously, so the values are saved before the listener is
                    // told.
                    defaultEditor.commit();

                    // listener is null if the dialog was detached before the reply arrived.
                    if (fragment.listener != null) {
                        fragment.listener.onActivationCodeSubscribed(fragment.getDialog(), expirationDate);
                    }
                } else {
                    String error = result.error;

                    // The server's error text is shown only when it contains Code; any other text
                    // becomes the generic message.
                    if (error.contains("Code")) {
                        fragment.errorText.setText(error);
                    } else {
                        fragment.errorText.setText(fragment.getString(R.string.unknown_error));
                    }

                    fragment.errorText.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // A non-2xx HTTP status shows the generic error.
            fragment.errorText.setText(fragment.getString(R.string.unknown_error));
            fragment.errorText.setVisibility(View.VISIBLE);
        }
    }
}
