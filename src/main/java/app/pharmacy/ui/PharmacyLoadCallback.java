/*
 * Stores the pharmacy list fetched during the splash screen into the content provider and then
 * moves the start-up chain on to the configuration request. The Retrofit reply is turned into one
 * ContentValues row per pharmacy; an AsyncTask deletes every existing pharmacy row and
 * bulk-inserts the new ones off the main thread, and only when the inserted count equals the row
 * count is the fetched flag set to 1 and getConfig enqueued with PharmacyOnCallLoader. Every
 * failure path hides the progress layout and shows the unknown-error text and the retry layout,
 * from which RetryClickListener calls loadData.
 */
package app.pharmacy.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.SplashActivity;
import com.telnolin.cinetcore.pharmacy.ci.data.ProviderContract;
import com.telnolin.cinetcore.pharmacy.ci.models.Pharmacy;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponsePharmacy;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;
import java.util.Vector;

public final class PharmacyLoadCallback implements Callback<ResponsePharmacy> {
    public final SplashActivity activity;

    public PharmacyLoadCallback(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResponse(Call<ResponsePharmacy> call, Response<ResponsePharmacy> response) {
        if (response.isSuccessful()) {
            ResponsePharmacy body = response.body();
            if (body != null) {
                // A successful HTTP call whose body carries a response code other than 1 is
                // treated as a failure as well.
                if (body.response == 1) {
                    List<Pharmacy> pharmacies = body.pharmacies;
                    // The size is only an initial capacity; the vector starts empty and grows as
                    // rows are added.
                    final Vector<ContentValues> valuesList = new Vector<>(pharmacies.size());
                    for (Pharmacy pharmacy : pharmacies) {
                        // One row per pharmacy; for 40 pharmacies the list ends with 40 rows, the
                        // count later compared with bulkInsert's result.
                        ContentValues values = new ContentValues();
                        values.put("id", pharmacy.id);
                        values.put("name", pharmacy.name);
                        values.put("lat", pharmacy.lat);
                        values.put("lng", pharmacy.lng);
                        values.put("address", pharmacy.address);
                        values.put("contacts", pharmacy.contacts);
                        values.put("township", pharmacy.township);
                        values.put("city", pharmacy.city);
                        values.put("coupons", pharmacy.coupons);
                        values.put("township_id", pharmacy.township_id);
                        valuesList.add(values);
                    }
                    if (valuesList.size() > 0) {
                        // Replace the stored pharmacies off the main thread
                        new AsyncTask<Void, Void, Integer>() {
                            @Override
                            public final Integer doInBackground(Void... voids) {
                                ContentResolver contentResolver = activity.getContentResolver();
                                Uri uri = ProviderContract.PharmacyTable.CONTENT_URI;
                                // Deleting before inserting keeps old rows from sitting beside the
                                // new ones; a partial insert then leaves fewer rows than the
                                // server sent, and the flag is set to 0 below.
                                contentResolver.delete(uri, null, null);
                                ContentValues[] valuesArray = new ContentValues[valuesList.size()];
                                valuesList.toArray(valuesArray);
                                // bulkInsert returns the number of rows the provider reports as
                                // inserted.
                                return activity.getContentResolver().bulkInsert(uri, valuesArray);
                            }

                            @Override
                            public final void onPostExecute(Integer inserted) {
                                // Runs on the main thread, so the views can be updated here; the
                                // Integer is unboxed, e.g. 40 inserted of 40 rows continues, 38 of
                                // 40 shows the retry screen.
                                if (inserted == valuesList.size()) {
                                    SplashActivity.setPharmaciesFetched(activity, 1);
                                    activity.apiService.getConfig("v2").enqueue(new PharmacyOnCallLoader(activity));
                                } else {
                                    SplashActivity.setPharmaciesFetched(activity, 0);
                                    activity.progressBarLayout.setVisibility(View.GONE);
                                    activity.errorText.setText(activity.getString(R.string.unknown_error));
                                    activity.retryLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        }.execute();
                    } else {
                        // An empty pharmacy list skips the database and shows the error, but
                        // leaves the pharmacies-fetched flag as it was.
                        activity.progressBarLayout.setVisibility(View.GONE);
                        activity.errorText.setText(activity.getString(R.string.unknown_error));
                        activity.retryLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    SplashActivity.setPharmaciesFetched(activity, 0);
                    activity.progressBarLayout.setVisibility(View.GONE);
                    activity.errorText.setText(activity.getString(R.string.unknown_error));
                    activity.retryLayout.setVisibility(View.VISIBLE);
                }
            } else {
                SplashActivity.setPharmaciesFetched(activity, 0);
                activity.progressBarLayout.setVisibility(View.GONE);
                activity.errorText.setText(activity.getString(R.string.unknown_error));
                activity.retryLayout.setVisibility(View.VISIBLE);
            }
        } else {
            SplashActivity.setPharmaciesFetched(activity, 0);
            activity.progressBarLayout.setVisibility(View.GONE);
            activity.errorText.setText(activity.getString(R.string.unknown_error));
            activity.retryLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onFailure(Call<ResponsePharmacy> call, Throwable throwable) {
        SplashActivity.setPharmaciesFetched(activity, 0);
        activity.progressBarLayout.setVisibility(View.GONE);
        activity.errorText.setText(activity.getString(R.string.unknown_error));
        activity.retryLayout.setVisibility(View.VISIBLE);
    }
}
