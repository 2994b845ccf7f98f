/*
 * Handles the config reply at startup and, when it reports success, requests the coupon list,
 * replaces the local coupon table with it and then hands off to the activity's drugs step through
 * fetchDrugs(false). Control runs from the config response to the coupons request, then to a
 * background delete and bulk insert, and finally to a count check on the UI thread. The activity
 * is the shared state: this callback writes couponsVersion and drugsVersion into it, takes
 * apiService from it and drives its progress, error and retry views. Every failure path clears the
 * coupons-fetched flag and shows the same unknown-error message with the retry layout. Failures at
 * the config stage also set the drugs-fetched flag to 0.
 */
package app.pharmacy.ui;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.SplashActivity;
import com.telnolin.cinetcore.pharmacy.ci.data.ProviderContract;
import com.telnolin.cinetcore.pharmacy.ci.models.Coupon;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseConfig;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseCoupon;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;
import java.util.Vector;

/**
 * Callback for the config request.
 * On success, it fetches fresh coupons from the server, inserts them into
 * the local DB and then starts the drugs sync.
 * Else notifies users about an error.
 */
public final class CouponSyncCallback implements Callback<ResponseConfig> {

    /**
     * Splash screen that every branch reads or changes; it is kept for the whole chain of requests
     * and background work, which needs its content resolver, versions and views.
     */
    public final SplashActivity activity;

    public CouponSyncCallback(final SplashActivity activity) {
        this.activity = activity;
    }

    /**
     * With Retrofit on Android this runs on the UI thread, and it goes on only when the HTTP
     * status is 2xx, the body was parsed and its response field equals 1; a 2xx reply whose
     * response is 0, for example, falls to the error branch below.
     */
    @Override
    public void onResponse(Call<ResponseConfig> apiCall, Response<ResponseConfig> apiResponse) {
        if (apiResponse.isSuccessful()) {
            final ResponseConfig responseConfig = apiResponse.body();
            if (responseConfig != null) {
                if (responseConfig.response == 1) {
                    // The config's coupons value is kept in couponsVersion and saved as the coupons
                    // version once the insert completes. drugsVersion is stored on the activity
                    // for the drugs step that follows.
                    activity.couponsVersion = Integer.valueOf(responseConfig.coupons);
                    activity.drugsVersion = Integer.valueOf(responseConfig.drugs);
                    // update coupons
                    Call<ResponseCoupon> call = activity.apiService.fetchCoupons(
                            "v2", "com.telnolin.cinetcore.pharmacy.ci"
                    );
                    // The coupons request is queued only after the config has succeeded, so
                    // couponsVersion is already set when the insert count is checked; it sends
                    // "v2" as the path version and a fixed string as the ouloulou field.
                    call.enqueue(new Callback<ResponseCoupon>() {
                        @Override
                        public void onResponse(Call<ResponseCoupon> apiCall, Response<ResponseCoupon> apiResponse) {
                            if (apiResponse.isSuccessful()) {
                                final ResponseCoupon responseCoupons = apiResponse.body();
                                if (responseCoupons != null) {
                                    if (responseCoupons.response == 1) {
                                        final List<Coupon> coupons = responseCoupons.coupons;
                                        // Each coupon becomes one row with only its id and name
                                        // columns; the vector is presized to the list length, so a
                                        // reply with 3 coupons yields 3 ContentValues.
                                        final Vector<ContentValues> couponsCV = new Vector<>(coupons.size());
                                        for (Coupon coupon : coupons) {
                                            ContentValues newCoupon = new ContentValues();
                                            newCoupon.put("id", coupon.id);
                                            newCoupon.put("name", coupon.name);
                                            couponsCV.add(newCoupon);
                                        }
                                        // An empty list is treated as a failed sync; because the
                                        // delete only happens inside the background task, the
                                        // coupons already stored stay in place while the error is
                                        // shown.
                                        if (couponsCV.size() > 0) {
                                            // The content resolver work runs off the UI thread in
                                            // doInBackground, which returns the inserted row
                                            // count; onPostExecute then receives that count on the
                                            // UI thread, where the views can be changed.
                                            new AsyncTask<Void, Void, Integer>(){
                                                @Override
                                                protected Integer doInBackground(Void... voids) {
                                                    // clear all coupons entries before insertion
                                                    activity.getContentResolver().delete(
                                                            ProviderContract.CouponTable.CONTENT_URI,
                                                            null, null
                                                    );
                                                    // bulkInsert takes an array, so the vector is copied
                                                    // into one; deleting first means that after a full
                                                    // insert the table holds exactly the rows from this
                                                    // reply and none from earlier syncs.
                                                    ContentValues[] values = new ContentValues[couponsCV.size()];
                                                    couponsCV.toArray(values);
                                                    return activity.getContentResolver().bulkInsert(
                                                            ProviderContract.CouponTable.CONTENT_URI,
                                                            values
                                                    );
                                                }

                                                @Override
                                                protected void onPostExecute(Integer count) {
                                                    // Success needs every row inserted: with 3 coupons
                                                    // fetched and bulkInsert returning 3, the flag
                                                    // becomes 1, the config's coupons version is saved
                                                    // and the drugs step starts; any other count takes
                                                    // the error path.
                                                    if (count == couponsCV.size()) {
                                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                                                        editor.putInt(activity.getString(R.string.pref_key_coupons_fetched), 1);
                                                        editor.putInt(activity.getString(R.string.pref_key_version_coupons), activity.couponsVersion);
                                                        // apply() writes the preferences asynchronously, so
                                                        // the drugs step that follows does not wait on disk
                                                        // I/O.
                                                        editor.apply();
                                                        activity.fetchDrugs(false);
                                                    } else {
                                                        // Error handling shared by every failure branch of
                                                        // the coupons stage: the coupons-fetched flag is
                                                        // cleared, the progress layout hidden, the generic
                                                        // message set and the retry layout shown.
                                                        SplashActivity.resetCouponsFetched(activity);
                                                        activity.progressBarLayout.setVisibility(View.GONE);
                                                        activity.errorText.setText(activity.getString(R.string.unknown_error));
                                                        activity.retryLayout.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            }.execute();
                                        } else {
                                            SplashActivity.resetCouponsFetched(activity);
                                            activity.progressBarLayout.setVisibility(View.GONE);
                                            activity.errorText.setText(activity.getString(R.string.unknown_error));
                                            activity.retryLayout.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        SplashActivity.resetCouponsFetched(activity);
                                        activity.progressBarLayout.setVisibility(View.GONE);
                                        activity.errorText.setText(activity.getString(R.string.unknown_error));
                                        activity.retryLayout.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    SplashActivity.resetCouponsFetched(activity);
                                    activity.progressBarLayout.setVisibility(View.GONE);
                                    activity.errorText.setText(activity.getString(R.string.unknown_error));
                                    activity.retryLayout.setVisibility(View.VISIBLE);
                                }
                            } else {
                                SplashActivity.resetCouponsFetched(activity);
                                activity.progressBarLayout.setVisibility(View.GONE);
                                activity.errorText.setText(activity.getString(R.string.unknown_error));
                                activity.retryLayout.setVisibility(View.VISIBLE);
                            }
                        }

                        // Transport failures, or a coupons reply that could not be parsed, end the
                        // chain with the same error state as a rejected reply.
                        @Override
                        public void onFailure(Call<ResponseCoupon> apiCall, Throwable t) {
                            SplashActivity.resetCouponsFetched(activity);
                            activity.progressBarLayout.setVisibility(View.GONE);
                            activity.errorText.setText(activity.getString(R.string.unknown_error));
                            activity.retryLayout.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    // A config reply whose response is not 1 also sets the drugs-fetched flag to
                    // 0, since neither the coupons step nor the drugs step after it is reached.
                    SplashActivity.resetCouponsFetched(activity);
                    SplashActivity.setDrugsFetched(activity, 0);
                    activity.progressBarLayout.setVisibility(View.GONE);
                    activity.errorText.setText(activity.getString(R.string.unknown_error));
                    activity.retryLayout.setVisibility(View.VISIBLE);
                }
            } else {
                SplashActivity.resetCouponsFetched(activity);
                SplashActivity.setDrugsFetched(activity, 0);
                activity.progressBarLayout.setVisibility(View.GONE);
                activity.errorText.setText(activity.getString(R.string.unknown_error));
                activity.retryLayout.setVisibility(View.VISIBLE);
            }
        } else {
            SplashActivity.resetCouponsFetched(activity);
            SplashActivity.setDrugsFetched(activity, 0);
            activity.progressBarLayout.setVisibility(View.GONE);
            activity.errorText.setText(activity.getString(R.string.unknown_error));
            activity.retryLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The config request failed before any reply arrived; both flags are reset, matching the error
     * branches of onResponse.
     */
    @Override
    public void onFailure(Call<ResponseConfig> apiCall, Throwable t) {
        SplashActivity.resetCouponsFetched(activity);
        SplashActivity.setDrugsFetched(activity, 0);
        activity.progressBarLayout.setVisibility(View.GONE);
        activity.errorText.setText(activity.getString(R.string.unknown_error));
        activity.retryLayout.setVisibility(View.VISIBLE);
    }
}
