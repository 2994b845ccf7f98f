package app.pharmacy;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseConfig;

/**
 * First step of the drugs update. On success it stores the version and chains the drugs request.
 * Failures show the error but do not touch the fetched flag.
 */
public final class ConfigCallback2 implements e9.d_2<ResponseConfig> {
    public final DrugsUpdateFragment fragment;

    public ConfigCallback2(DrugsUpdateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void b(e9.b_2<ResponseConfig> call, e9.a0_2<ResponseConfig> response) {
        if (response.a()) {
            ResponseConfig res = response.b;
            if  (res != null) {

                // Response status OK
                if (res.response == 1) {

                    // Save current data version.
                    fragment.drugsVersion = Integer.valueOf(res.drugs);

                    // Fetch remote data from API
                    fragment.apiService
                            .fetchDrugs("v2", "com.telnolin.cinetcore.pharmacy.ci")
                            .B(new DrugsCallback2(fragment));

                } else {
                    // Error
                    DrugsUpdateFragment.showError(fragment, fragment.E(R.string.unknown_error));
                    fragment.t0(true);
                }

            } else {
                // Error
                DrugsUpdateFragment.showError(fragment, fragment.E(R.string.unknown_error));
                fragment.t0(true);
            }

        } else {
            // Server error
            DrugsUpdateFragment.showError(fragment, fragment.E(R.string.unknown_error));
            fragment.t0(true);
        }
    }

    @Override
    public final void a(e9.b_2<ResponseConfig> call, Throwable t) {
        // Network or technical error
        DrugsUpdateFragment.showError(fragment, fragment.E(R.string.unknown_error));
        fragment.t0(true);
    }
}
