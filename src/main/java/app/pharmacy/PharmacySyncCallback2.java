package app.pharmacy;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.data.ProviderContract;
import com.telnolin.cinetcore.pharmacy.ci.models.Pharmacy;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponsePharmacy;

import java.util.List;
import java.util.Vector;

/**
 * Callback for the pharmacy download, shaped like the coupon step. On success it replaces the
 * pharmacy table, saves fetched as 1 and starts the on-call download. Every failure saves 0, shows
 * unknown_error and calls t0(true).
 */
public final class PharmacySyncCallback2 implements e9.d_2<ResponsePharmacy> {

    public final UpdateFragment fragment;

    public PharmacySyncCallback2(UpdateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void a(e9.b_2<ResponsePharmacy> call, Throwable t) {
        UpdateFragment.savePharmaciesFetched(this.fragment, 0);

        UpdateFragment.showFetchError(this.fragment, this.fragment.E(R.string.unknown_error));
        this.fragment.t0(true);
    }

    @Override
    public final void b(e9.b_2<ResponsePharmacy> call, e9.a0_2<ResponsePharmacy> response) {
        // An unsuccessful response, a missing body and a response field other than 1 share one
        // failure path.
        if (!response.a()) {
            UpdateFragment.savePharmaciesFetched(this.fragment, 0);

            UpdateFragment.showFetchError(this.fragment, this.fragment.E(R.string.unknown_error));
            this.fragment.t0(true);
            return;
        }
        if (response.b == null) {
            UpdateFragment.savePharmaciesFetched(this.fragment, 0);

            UpdateFragment.showFetchError(this.fragment, this.fragment.E(R.string.unknown_error));
            this.fragment.t0(true);
            return;
        }
        if (response.b.response != 1) {
            UpdateFragment.savePharmaciesFetched(this.fragment, 0);

            UpdateFragment.showFetchError(this.fragment, this.fragment.E(R.string.unknown_error));
            this.fragment.t0(true);
            return;
        }
        List<Pharmacy> pharmacies = response.b.pharmacies;
        final Vector<ContentValues> tmpCVector = new Vector<>(pharmacies.size());
        for (Pharmacy pharmacy : pharmacies) {
            ContentValues cv = new ContentValues();
            cv.put("id", pharmacy.id);
            cv.put("name", pharmacy.name);
            cv.put("lat", pharmacy.lat);
            cv.put("lng", pharmacy.lng);
            cv.put("address", pharmacy.address);
            cv.put("contacts", pharmacy.contacts);
            cv.put("township", pharmacy.township);
            cv.put("city", pharmacy.city);
            cv.put("coupons", pharmacy.coupons);
            cv.put("township_id", pharmacy.township_id);
            tmpCVector.add(cv);
        }
        // An empty pharmacy list counts as a failure, so the existing table is left untouched.
        if (tmpCVector.size() > 0) {
            AsyncTask<Void,Void,Integer> asyncTask = new AsyncTask<Void,Void,Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    Context context = PharmacySyncCallback2.this.fragment.q();
                    ContentResolver contentResolver = context.getContentResolver();
                    Uri contentUri = ProviderContract.PharmacyTable.CONTENT_URI;
                    // The whole pharmacy table is cleared before the bulk insert, so no rows from
                    // an earlier download remain.
                    contentResolver.delete(contentUri, null, null);
                    ContentValues[] cvArray = new ContentValues[tmpCVector.size()];
                    tmpCVector.toArray(cvArray);
                    ContentResolver contentResolver2 = PharmacySyncCallback2.this.fragment.q().getContentResolver();
                    return contentResolver2.bulkInsert(contentUri, cvArray);
                }

                @Override
                protected final void onPostExecute(Integer result) {
                    // All-or-nothing check: the inserted count must equal the number of rows
                    // received.
                    if (result == tmpCVector.size()) {
                        UpdateFragment.savePharmaciesFetched(PharmacySyncCallback2.this.fragment, 1);

                        // The on-call download is chained only after the pharmacy rows are stored
                        // and the flag is saved.
                        PharmacySyncCallback2.this.fragment.api.getOnCallPharmacies("v2", "com.example.pharmacy.ci")
                                .B(new PharmacyOnCallCallback2(PharmacySyncCallback2.this.fragment));
                        return;
                    }
                    UpdateFragment.savePharmaciesFetched(PharmacySyncCallback2.this.fragment, 0);

                    UpdateFragment.showFetchError(PharmacySyncCallback2.this.fragment, PharmacySyncCallback2.this.fragment.E(R.string.unknown_error));
                    PharmacySyncCallback2.this.fragment.t0(true);
                }
            };
            asyncTask.execute();
            return;
        }

        UpdateFragment.savePharmaciesFetched(this.fragment, 0);

        UpdateFragment.showFetchError(this.fragment, this.fragment.E(R.string.unknown_error));
        this.fragment.t0(true);
    }

}
