/*
 * Handles the coupon reply that comes before the pharmacy and on-call downloads for
 * UpdateFragment. A reply that is 2xx, has a body with response 1 and lists at least one coupon is
 * turned into id and name rows. An AsyncTask then deletes every coupon row and bulk-inserts the
 * new rows. onPostExecute compares the inserted count with the rows built. On a match it saves the
 * flag and couponsVersion and queues fetchPharmacies with an UpdatePharmaciesCallback. No success
 * view is shown here; later steps finish the dialog.
 */
package app.pharmacy;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.data.ProviderContract;
import com.telnolin.cinetcore.pharmacy.ci.models.Coupon;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseCoupon;

import java.util.List;
import java.util.Vector;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback for the coupon download. On success it replaces the coupon table, stores the fetched
 * flag and version, and then starts the pharmacy download. Every failure resets the counters,
 * shows unknown_error and calls setCancelable(true).
 */
public final class UpdateCouponsCallback implements Callback<ResponseCoupon> {

    /**
     * Passed on to UpdatePharmaciesCallback, so every step reports to the same screen and reads
     * apiService and couponsVersion from it.
     */
    public final UpdateFragment fragment;

    public UpdateCouponsCallback(UpdateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFailure(Call<ResponseCoupon> call, Throwable t) {
        // An answer that reaches a screen the user has left is dropped: nothing is left to show it.
        if (!this.fragment.isAdded()) return;
        // Every failure here uses resetFetchedCounters, while the later steps clear only their own
        // flags.
        UpdateFragment.resetFetchedCounters(this.fragment);

        UpdateFragment.showFetchError(this.fragment, this.fragment.getString(R.string.unknown_error));
        this.fragment.setCancelable(true);
    }

    @Override
    public final void onResponse(Call<ResponseCoupon> call, Response<ResponseCoupon> response) {
        // Checked first, so no counter is reset and no error is shown for a screen that is gone.
        if (!this.fragment.isAdded()) return;
        // An unsuccessful response, a missing body and a response field other than 1 all take the
        // same failure path.
        if (!response.isSuccessful()) {
            UpdateFragment.resetFetchedCounters(this.fragment);

            UpdateFragment.showFetchError(this.fragment, this.fragment.getString(R.string.unknown_error));
            this.fragment.setCancelable(true);
            return;
        }
        if (response.body() == null) {
            UpdateFragment.resetFetchedCounters(this.fragment);

            UpdateFragment.showFetchError(this.fragment, this.fragment.getString(R.string.unknown_error));
            this.fragment.setCancelable(true);
            return;
        }
        // body() is called again for each check; Retrofit returns the same object each time.
        if (response.body().response != 1) {
            UpdateFragment.resetFetchedCounters(this.fragment);

            UpdateFragment.showFetchError(this.fragment, this.fragment.getString(R.string.unknown_error));
            this.fragment.setCancelable(true);
            return;
        }
        // Only id and name of each coupon are stored; any other fields are dropped.
        List<Coupon> coupons = response.body().coupons;
        final Vector<ContentValues> tmpCVector = new Vector<>(coupons.size());
        for (Coupon coupon : coupons) {
            ContentValues cv = new ContentValues();
            cv.put("id", coupon.id);
            cv.put("name", coupon.name);
            tmpCVector.add(cv);
        }
        // An empty coupon list counts as a failure, so an empty reply never wipes the stored
        // table.
        if (tmpCVector.size() > 0) {
            // Taken now: the task keeps it even if the screen is left meanwhile.
            final Context context = this.fragment.getContext();
            AsyncTask<Void,Void,Integer> asyncTask = new AsyncTask<Void,Void,Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    ContentResolver contentResolver = context.getContentResolver();
                    Uri contentUri = ProviderContract.CouponTable.CONTENT_URI;
                    // Every coupon row is deleted before the insert, so the table holds exactly
                    // the latest list. If the insert then falls short, the old rows are already
                    // gone.
                    contentResolver.delete(contentUri, null, null);
                    // toArray copies into the pre-sized array in list order.
                    ContentValues[] cvArray = new ContentValues[tmpCVector.size()];
                    tmpCVector.toArray(cvArray);
                    return contentResolver.bulkInsert(contentUri, cvArray);
                }

                @Override
                protected final void onPostExecute(Integer result) {
                    // If the screen was left during the insert, the coupon table is already
                    // replaced, but no flag or version is saved and no further download starts.
                    if (!UpdateCouponsCallback.this.fragment.isAdded()) return;
                    // Success needs every row inserted. For example, 40 received and 40 inserted
                    // continues, while 39 inserted takes the failure path.
                    if (result == tmpCVector.size()) {
                        // Preferences are opened through the fragment's context here, on the main
                        // thread, after the insert has finished.
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(UpdateCouponsCallback.this.fragment.getContext());
                        SharedPreferences.Editor spEdit = sp.edit();
                        spEdit.putInt(UpdateCouponsCallback.this.fragment.getString(R.string.pref_key_coupons_fetched), 1);
                        // fragment.couponsVersion is stored under the coupon version key alongside the
                        // fetched flag.
                        spEdit.putInt(UpdateCouponsCallback.this.fragment.getString(R.string.pref_key_version_coupons), UpdateCouponsCallback.this.fragment.couponsVersion);
                        spEdit.apply();

                        // The pharmacy download starts only after the coupon rows and preferences
                        // are written, so the downloads run one after another.
                        UpdateCouponsCallback.this.fragment.apiService.fetchPharmacies("v2", UpdateCouponsCallback.this.fragment.getContext().getPackageName())
                                .enqueue(new UpdatePharmaciesCallback(UpdateCouponsCallback.this.fragment));
                        // Keeps the failure handling below from running after the next download
                        // has been queued.
                        return;
                    }
                    // Reached when the inserted count differs from the number of rows built.
                    UpdateFragment.resetFetchedCounters(UpdateCouponsCallback.this.fragment);

                    UpdateFragment.showFetchError(UpdateCouponsCallback.this.fragment, UpdateCouponsCallback.this.fragment.getString(R.string.unknown_error));
                    UpdateCouponsCallback.this.fragment.setCancelable(true);
                }
            };
            asyncTask.execute();
            return;
        }
        // Reached when the reply lists no coupons; no database work runs.
        UpdateFragment.resetFetchedCounters(this.fragment);

        UpdateFragment.showFetchError(this.fragment, this.fragment.getString(R.string.unknown_error));
        this.fragment.setCancelable(true);
    }

}
