package app.pharmacy;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseConfig;

/**
 * Config step. Only a successful response whose body has response == 1 goes on to the on-call
 * fetch. Any other outcome, including a network failure, shows unknown_error and calls
 * setCancelable(true).
 */
public final class PharmacyConfigCallback implements retrofit2.Callback<ResponseConfig> {

    public final PharmaciesUpdateFragment fragment;

    public PharmacyConfigCallback(PharmaciesUpdateFragment fragment) {
        this.fragment = fragment;
    }

    @Override public void onResponse(retrofit2.Call<ResponseConfig> call,
                            retrofit2.Response<ResponseConfig> response) {
        // An answer that reaches a screen the user has left is dropped: nothing is left to show it.
        if (!fragment.isAdded()) return;

        if (response.isSuccessful()) {

            ResponseConfig body = response.body();

            if (body == null) {

                PharmaciesUpdateFragment.showError(fragment, fragment.getString(R.string.unknown_error));
                fragment.setCancelable(true);

            } else {

                if (body.response == 1) {

                    // Stored before the second request so PharmaciesUpdateOnCallCallback can save it
                    // under pref_key_version_pharmacies once the on-call statuses are written.
                    fragment.pharmaciesVersion = Integer.valueOf(body.pharma);

                    fragment.apiService.fetchPharmaciesOnCall(
                            "v2",
                            "com.telnolin.cinetcore.pharmacy.ci")
                            .enqueue(new PharmaciesUpdateOnCallCallback(fragment));

                } else {

                    PharmaciesUpdateFragment.showError(fragment, fragment.getString(R.string.unknown_error));
                    fragment.setCancelable(true);
                }
            }

        } else {

            PharmaciesUpdateFragment.showError(fragment, fragment.getString(R.string.unknown_error));
            fragment.setCancelable(true);
        }
    }

    @Override public void onFailure(retrofit2.Call<ResponseConfig> call, Throwable e) {
        if (!fragment.isAdded()) return;
        PharmaciesUpdateFragment.showError(fragment, fragment.getString(R.string.unknown_error));
        fragment.setCancelable(true);
    }
}
