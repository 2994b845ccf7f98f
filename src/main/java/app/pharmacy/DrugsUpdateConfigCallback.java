/*
 * Handles the config reply that comes before the drugs download and passes state to it through the
 * shared fragment. A reply with response 1 has res.drugs turned into an int in
 * fragment.drugsVersion. Only then is fetchDrugs queued with a DrugsUpdateCallback for the same
 * fragment, so the version is in place when that callback saves it. Every other outcome shows
 * unknown_error and calls setCancelable(true).
 */
package app.pharmacy;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseConfig;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * First step of the drugs update. On success it stores the version and chains the drugs request.
 * Failures show the error but do not touch the fetched flag.
 */
public final class DrugsUpdateConfigCallback implements Callback<ResponseConfig> {
    /**
     * Shared with DrugsUpdateCallback, which reads drugsVersion from this same instance.
     */
    public final DrugsUpdateFragment fragment;

    public DrugsUpdateConfigCallback(DrugsUpdateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onResponse(Call<ResponseConfig> call, Response<ResponseConfig> response) {
        // An answer that reaches a screen the user has left is dropped: nothing is left to show it.
        if (!fragment.isAdded()) return;
        // Only a 2xx reply with a body and response 1 starts the drugs request; non-2xx statuses
        // skip to the last else.
        if (response.isSuccessful()) {
            ResponseConfig res = response.body();
            if  (res != null) {

                // Response status OK
                if (res.response == 1) {

                    // Save current data version.
                    fragment.drugsVersion = Integer.valueOf(res.drugs);

                    // Fetch remote data from API
                    fragment.apiService
                            .fetchDrugs("v2", "com.telnolin.cinetcore.pharmacy.ci")
                            .enqueue(new DrugsUpdateCallback(fragment));

                } else {
                    // Error
                    DrugsUpdateFragment.showError(fragment, fragment.getString(R.string.unknown_error));
                    fragment.setCancelable(true);
                }

            } else {
                // Error
                DrugsUpdateFragment.showError(fragment, fragment.getString(R.string.unknown_error));
                fragment.setCancelable(true);
            }

        } else {
            // Server error
            DrugsUpdateFragment.showError(fragment, fragment.getString(R.string.unknown_error));
            fragment.setCancelable(true);
        }
    }

    @Override
    public final void onFailure(Call<ResponseConfig> call, Throwable t) {
        if (!fragment.isAdded()) return;
        // Network or technical error
        DrugsUpdateFragment.showError(fragment, fragment.getString(R.string.unknown_error));
        fragment.setCancelable(true);
    }
}
