/*
 * Handles the reply to the config request that UpdateFragment.loadConfig enqueues. The happy path
 * is an HTTP success with a body whose response equals 1. In that case it stores the coupon and
 * pharmacy versions on the fragment and starts the coupon fetch on the fragment's shared
 * apiService, with UpdateCouponsCallback taking the next reply. Every other outcome (a failed
 * call, a non-2xx status, a null body or another response code) shows the generic error with its
 * retry button.
 */
package app.pharmacy;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseConfig;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ConfigCallback implements Callback<ResponseConfig> {

    private final UpdateFragment fragment;

    ConfigCallback(UpdateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFailure(Call<ResponseConfig> call, Throwable throwable) {
        // An answer that reaches a screen the user has left is dropped: nothing is left to show it.
        if (!fragment.isAdded()) return;
        UpdateFragment.showFetchError(fragment, fragment.getString(R.string.unknown_error));
        // The dialog is kept non-cancelable while loading; after an error the user may dismiss it
        // again.
        fragment.setCancelable(true);
    }

    @Override
    public void onResponse(Call<ResponseConfig> call, Response<ResponseConfig> response) {
        if (!fragment.isAdded()) return;
        if (response.isSuccessful()) {
            ResponseConfig responseBody = response.body();
            if (responseBody != null) {
                if (responseBody.response == 1) {
                    fragment.couponsVersion = Integer.valueOf(responseBody.coupons);
                    fragment.pharmaciesVersion = Integer.valueOf(responseBody.pharma);

                    fragment.apiService.fetchCoupons("v2", fragment.getContext().getPackageName()).enqueue(new UpdateCouponsCallback(fragment));
                } else {
                    UpdateFragment.showFetchError(fragment, fragment.getString(R.string.unknown_error));
                    fragment.setCancelable(true);
                }
            } else {
                UpdateFragment.showFetchError(fragment, fragment.getString(R.string.unknown_error));
                fragment.setCancelable(true);
            }
        } else {
            UpdateFragment.showFetchError(fragment, fragment.getString(R.string.unknown_error));
            fragment.setCancelable(true);
        }
    }
}
