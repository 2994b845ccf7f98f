/*
 * Middle step of UpdateFragment's chain: it is queued by UpdateCouponsCallback and itself queues
 * fetchPharmaciesOnCall with an UpdateOnCallCallback. A valid reply is mapped to ten columns per
 * pharmacy on the main thread. An AsyncTask then deletes the pharmacy table, bulk-inserts the rows
 * and returns the inserted count. onPostExecute compares that count with the rows built before it
 * saves the flag and chains the next request. The flag is always written through
 * savePharmaciesFetched with 1 or 0, never through the broader reset the coupon step uses.
 */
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback for the pharmacy download, shaped like the coupon step. On success it replaces the
 * pharmacy table, saves fetched as 1 and starts the on-call download. Every failure saves 0, shows
 * unknown_error and calls setCancelable(true).
 */
public final class UpdatePharmaciesCallback implements Callback<ResponsePharmacy> {

    /**
     * Same fragment as the coupon step; passed on unchanged to UpdateOnCallCallback.
     */
    public final UpdateFragment fragment;

    public UpdatePharmaciesCallback(UpdateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFailure(Call<ResponsePharmacy> call, Throwable t) {
        // An answer that reaches a screen the user has left is dropped: nothing is left to show it.
        if (!this.fragment.isAdded()) return;
        UpdateFragment.savePharmaciesFetched(this.fragment, 0);

        UpdateFragment.showFetchError(this.fragment, this.fragment.getString(R.string.unknown_error));
        this.fragment.setCancelable(true);
    }

    @Override
    public final void onResponse(Call<ResponsePharmacy> call, Response<ResponsePharmacy> response) {
        // Checked before the body is read, so nothing is saved or shown for a screen that is gone.
        if (!this.fragment.isAdded()) return;
        // An unsuccessful response, a missing body and a response field other than 1 share one
        // failure path.
        if (!response.isSuccessful()) {
            UpdateFragment.savePharmaciesFetched(this.fragment, 0);

            UpdateFragment.showFetchError(this.fragment, this.fragment.getString(R.string.unknown_error));
            this.fragment.setCancelable(true);
            return;
        }
        if (response.body() == null) {
            UpdateFragment.savePharmaciesFetched(this.fragment, 0);

            UpdateFragment.showFetchError(this.fragment, this.fragment.getString(R.string.unknown_error));
            this.fragment.setCancelable(true);
            return;
        }
        if (response.body().response != 1) {
            UpdateFragment.savePharmaciesFetched(this.fragment, 0);

            UpdateFragment.showFetchError(this.fragment, this.fragment.getString(R.string.unknown_error));
            this.fragment.setCancelable(true);
            return;
        }
        // No status column is written here; the on-call step sets it afterwards.
        List<Pharmacy> pharmacies = response.body().pharmacies;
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
            // Taken now: the task keeps it even if the screen is left meanwhile.
            final Context context = this.fragment.getContext();
            AsyncTask<Void,Void,Integer> asyncTask = new AsyncTask<Void,Void,Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    ContentResolver contentResolver = context.getContentResolver();
                    Uri contentUri = ProviderContract.PharmacyTable.CONTENT_URI;
                    // The whole pharmacy table is cleared before the bulk insert, so no rows from
                    // an earlier download remain.
                    contentResolver.delete(contentUri, null, null);
                    ContentValues[] cvArray = new ContentValues[tmpCVector.size()];
                    tmpCVector.toArray(cvArray);
                    return contentResolver.bulkInsert(contentUri, cvArray);
                }

                @Override
                protected final void onPostExecute(Integer result) {
                    // If the screen was left during the insert, the new rows stay, but no flag is
                    // saved and the on-call download does not start.
                    if (!UpdatePharmaciesCallback.this.fragment.isAdded()) return;
                    // All-or-nothing check: the inserted count must equal the number of rows
                    // received.
                    if (result == tmpCVector.size()) {
                        // Reached, for example, when 250 rows were built and 250 inserted; with
                        // 249 the failure path below runs and the partial table stays in place.
                        UpdateFragment.savePharmaciesFetched(UpdatePharmaciesCallback.this.fragment, 1);

                        // The on-call download is chained only after the pharmacy rows are stored
                        // and the flag is saved.
                        UpdatePharmaciesCallback.this.fragment.apiService.fetchPharmaciesOnCall("v2", UpdatePharmaciesCallback.this.fragment.getContext().getPackageName())
                                .enqueue(new UpdateOnCallCallback(UpdatePharmaciesCallback.this.fragment));
                        // setCancelable(true) is left to UpdateOnCallCallback on this path.
                        return;
                    }
                    // Reached when the inserted count does not match; the pharmacy table may
                    // already hold a partial list.
                    UpdateFragment.savePharmaciesFetched(UpdatePharmaciesCallback.this.fragment, 0);

                    UpdateFragment.showFetchError(UpdatePharmaciesCallback.this.fragment, UpdatePharmaciesCallback.this.fragment.getString(R.string.unknown_error));
                    UpdatePharmaciesCallback.this.fragment.setCancelable(true);
                }
            };
            asyncTask.execute();
            return;
        }

        // Empty pharmacy list: no database work runs.
        UpdateFragment.savePharmaciesFetched(this.fragment, 0);

        UpdateFragment.showFetchError(this.fragment, this.fragment.getString(R.string.unknown_error));
        this.fragment.setCancelable(true);
    }

}
