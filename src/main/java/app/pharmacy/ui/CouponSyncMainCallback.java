/*
 * Runs the same config-then-coupons chain as CouponSyncCallback, but after a complete insert it
 * opens MainActivity instead of starting the drugs step. The config reply's coupons value is held
 * on the activity and the coupons request is queued. A background task then replaces the coupon
 * table, and the result is checked on the UI thread. Only couponsVersion is written from the
 * config here; drugsVersion is not set. Each failure path clears just the coupons-fetched flag,
 * hides the progress layout and shows the generic error with the retry layout; the drugs-fetched
 * flag is never touched.
 */
package app.pharmacy.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;

import com.telnolin.cinetcore.pharmacy.ci.MainActivity;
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
 * the local DB and redirects users to the main screen.
 * Else notifies users about an error.
 */
public final class CouponSyncMainCallback implements Callback<ResponseConfig> {

    /**
     * Splash screen shared by all branches: it supplies apiService and the content resolver, holds
     * couponsVersion between the two requests and owns the progress, error and retry views.
     */
    public final SplashActivity activity;

    public CouponSyncMainCallback(final SplashActivity activity) {
        this.activity = activity;
    }

    /**
     * Proceeds only for a 2xx status, a non-null parsed body and a response field of 1; a 2xx
     * reply whose response is 0, for instance, goes to the error branch.
     */
    @Override
    public void onResponse(Call<ResponseConfig> apiCall, Response<ResponseConfig> apiResponse) {
        if (apiResponse.isSuccessful()) {
            final ResponseConfig responseConfig = apiResponse.body();
            if (responseConfig != null) {
                if (responseConfig.response == 1) {
                    // The config's coupons value is kept in couponsVersion and saved as the coupons
                    // version only after a complete insert.
                    activity.couponsVersion = Integer.valueOf(responseConfig.coupons);
                    // update coupons
                    Call<ResponseCoupon> call = activity.apiService.fetchCoupons(
                            "v2", "com.telnolin.cinetcore.pharmacy.ci"
                    );
                    // The coupons request is sent only once the config has succeeded, so
                    // couponsVersion already holds the config's value when onPostExecute saves it.
                    call.enqueue(new Callback<ResponseCoupon>() {
                        @Override
                        public void onResponse(Call<ResponseCoupon> apiCall, Response<ResponseCoupon> apiResponse) {
                            if (apiResponse.isSuccessful()) {
                                final ResponseCoupon responseCoupons = apiResponse.body();
                                if (responseCoupons != null) {
                                    if (responseCoupons.response == 1) {
                                        final List<Coupon> coupons = responseCoupons.coupons;
                                        // Rows carry only id and name; for a reply with 4 coupons
                                        // the vector is presized to 4 and ends with 4
                                        // ContentValues.
                                        final Vector<ContentValues> couponsCV = new Vector<>(coupons.size());
                                        for (Coupon coupon : coupons) {
                                            ContentValues newCoupon = new ContentValues();
                                            newCoupon.put("id", coupon.id);
                                            newCoupon.put("name", coupon.name);
                                            couponsCV.add(newCoupon);
                                        }
                                        // With no coupons the delete never runs, so any coupons
                                        // already stored stay in place while the error is shown.
                                        if (couponsCV.size() > 0) {
                                            // doInBackground makes the content resolver calls off
                                            // the UI thread and returns the inserted count;
                                            // onPostExecute runs on the UI thread, which the view
                                            // changes and startActivity need.
                                            new AsyncTask<Void, Void, Integer>(){
                                                @Override
                                                protected Integer doInBackground(Void... voids) {
                                                    // clear all coupons entries before insertion
                                                    activity.getContentResolver().delete(
                                                            ProviderContract.CouponTable.CONTENT_URI,
                                                            null, null
                                                    );
                                                    // The table is emptied before the array is inserted,
                                                    // so after a full insert it holds only the rows from
                                                    // this reply.
                                                    ContentValues[] values = new ContentValues[couponsCV.size()];
                                                    couponsCV.toArray(values);
                                                    return activity.getContentResolver().bulkInsert(
                                                            ProviderContract.CouponTable.CONTENT_URI,
                                                            values
                                                    );
                                                }

                                                @Override
                                                protected void onPostExecute(Integer count) {
                                                    // Only an exact count match counts as success: 4
                                                    // fetched and 4 inserted sets the flag to 1, saves
                                                    // couponsVersion and opens the main screen; any
                                                    // other count takes the error path.
                                                    if (count == couponsCV.size()) {
                                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                                                        editor.putInt(activity.getString(R.string.pref_key_coupons_fetched), 1);
                                                        editor.putInt(activity.getString(R.string.pref_key_version_coupons), activity.couponsVersion);
                                                        editor.apply();
                                                        // The progress layout is hidden before MainActivity
                                                        // starts; the splash activity itself is not finished
                                                        // here.
                                                        activity.progressBarLayout.setVisibility(View.GONE);
                                                        Intent intent = new Intent(activity, MainActivity.class);
                                                        activity.startActivity(intent);
                                                    } else {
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

                        // Transport failures, or coupon replies that could not be parsed, get the
                        // same error state as a rejected reply.
                        @Override
                        public void onFailure(Call<ResponseCoupon> apiCall, Throwable t) {
                            SplashActivity.resetCouponsFetched(activity);
                            activity.progressBarLayout.setVisibility(View.GONE);
                            activity.errorText.setText(activity.getString(R.string.unknown_error));
                            activity.retryLayout.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    // Config rejected: unlike CouponSyncCallback, only the coupons flag is reset,
                    // and the coupons request is never sent.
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

    /**
     * The config request failed before any reply arrived, so no coupons request is made and the
     * same error state is shown.
     */
    @Override
    public void onFailure(Call<ResponseConfig> apiCall, Throwable t) {
        SplashActivity.resetCouponsFetched(activity);
        activity.progressBarLayout.setVisibility(View.GONE);
        activity.errorText.setText(activity.getString(R.string.unknown_error));
        activity.retryLayout.setVisibility(View.VISIBLE);
    }
}
