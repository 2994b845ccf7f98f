package app.pharmacy;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseConfig;

/**
 * Config step. Only a successful response whose body has response == 1 goes on to the on-call
 * fetch. Any other outcome, including a network failure, shows unknown_error and calls t0(true).
 */
public final class PharmacyConfigCallback implements e9.d_2<ResponseConfig> {

    public final PharmaciesUpdateFragment fragment;

    public PharmacyConfigCallback(PharmaciesUpdateFragment fragment) {
        this.fragment = fragment;
    }

    @Override public void b(e9.b_2<ResponseConfig> call,
                            e9.a0_2<ResponseConfig> response) {

        if (response.a()) {

            ResponseConfig body = response.b;

            if (body == null) {

                PharmaciesUpdateFragment.showError(fragment, fragment.E(R.string.unknown_error));
                fragment.t0(true);

            } else {

                if (body.response == 1) {

                    // Stored before the second request so PharmacyOnCallCallback3 can save it
                    // under pref_key_version_pharmacies once the on-call statuses are written.
                    fragment.pharmaciesVersion = body.pharma;

                    fragment.apiService.getPharmaciesOnCall(
                            "v2",
                            "com.telnolin.cinetcore.pharmacy.ci")
                            .B(new PharmacyOnCallCallback3(fragment));

                } else {

                    PharmaciesUpdateFragment.showError(fragment, fragment.E(R.string.unknown_error));
                    fragment.t0(true);
                }
            }

        } else {

            PharmaciesUpdateFragment.showError(fragment, fragment.E(R.string.unknown_error));
            fragment.t0(true);
        }
    }

    @Override public void a(e9.b_2<ResponseConfig> call, Throwable e) {
        PharmaciesUpdateFragment.showError(fragment, fragment.E(R.string.unknown_error));
        fragment.t0(true);
    }
}
