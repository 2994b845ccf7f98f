/*
 * Stores the township list fetched during the splash screen into the content provider and then
 * starts the pharmacy request, the next step of the start-up chain. Each township becomes a
 * ContentValues row of id, name and city_id; an AsyncTask deletes every stored township and
 * bulk-inserts the new rows off the main thread. Only when the inserted count matches the row
 * count is the townships-fetched flag set to 1 and fetchPharmacies enqueued with
 * PharmacyLoadCallback; every other outcome sets the flag to 0, hides the progress layout and
 * shows the unknown-error text with the retry layout.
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
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseTownship;
import com.telnolin.cinetcore.pharmacy.ci.models.Township;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;
import java.util.Vector;

public final class TownshipLoadCallback implements Callback<ResponseTownship> {
    public final SplashActivity activity;

    public TownshipLoadCallback(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResponse(Call<ResponseTownship> call, Response<ResponseTownship> response) {
        if (response.isSuccessful()) {
            ResponseTownship body = response.body();
            if (body != null) {
                // Code 1 in the body marks a usable list; any other value takes the error path
                // even though the HTTP call succeeded.
                if (body.response == 1) {
                    List<Township> townships = body.townships;
                    // Final so the anonymous AsyncTask can capture it; it is read in
                    // doInBackground and again in onPostExecute.
                    final Vector<ContentValues> valuesList = new Vector<>(townships.size());
                    for (Township township : townships) {
                        ContentValues values = new ContentValues();
                        values.put("id", township.id);
                        values.put("name", township.name);
                        values.put("city_id", township.city_id);
                        valuesList.add(values);
                    }
                    if (valuesList.size() > 0) {
                        // Replace the stored townships off the main thread
                        new AsyncTask<Void, Void, Integer>() {
                            @Override
                            public final Integer doInBackground(Void... voids) {
                                ContentResolver contentResolver = activity.getContentResolver();
                                Uri uri = ProviderContract.TownshipTable.CONTENT_URI;
                                // All old townships are removed first, so after a short insert the
                                // table holds fewer rows than the server sent and the flag is set
                                // to 0.
                                contentResolver.delete(uri, null, null);
                                ContentValues[] valuesArray = new ContentValues[valuesList.size()];
                                valuesList.toArray(valuesArray);
                                return activity.getContentResolver().bulkInsert(uri, valuesArray);
                            }

                            @Override
                            public final void onPostExecute(Integer inserted) {
                                // Example: 12 rows built and 12 reported inserted moves on, while
                                // 11 of 12 leaves the retry screen; onPostExecute runs on the main
                                // thread, so updating the views here is allowed.
                                if (inserted == valuesList.size()) {
                                    SplashActivity.setTownshipsFetched(activity, 1);
                                    // The next request reuses the activity's apiService, and its
                                    // reply continues the chain in PharmacyLoadCallback.
                                    activity.apiService.fetchPharmacies("v2", "com.telnolin.cinetcore.pharmacy.ci")
                                            .enqueue(new PharmacyLoadCallback(activity));
                                } else {
                                    SplashActivity.setTownshipsFetched(activity, 0);
                                    activity.progressBarLayout.setVisibility(View.GONE);
                                    activity.errorText.setText(activity.getString(R.string.unknown_error));
                                    activity.retryLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        }.execute();
                    } else {
                        // An empty township list skips the database and counts as a failure.
                        SplashActivity.setTownshipsFetched(activity, 0);
                        activity.progressBarLayout.setVisibility(View.GONE);
                        activity.errorText.setText(activity.getString(R.string.unknown_error));
                        activity.retryLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    SplashActivity.setTownshipsFetched(activity, 0);
                    activity.progressBarLayout.setVisibility(View.GONE);
                    activity.errorText.setText(activity.getString(R.string.unknown_error));
                    activity.retryLayout.setVisibility(View.VISIBLE);
                }
            } else {
                SplashActivity.setTownshipsFetched(activity, 0);
                activity.progressBarLayout.setVisibility(View.GONE);
                activity.errorText.setText(activity.getString(R.string.unknown_error));
                activity.retryLayout.setVisibility(View.VISIBLE);
            }
        } else {
            SplashActivity.setTownshipsFetched(activity, 0);
            activity.progressBarLayout.setVisibility(View.GONE);
            activity.errorText.setText(activity.getString(R.string.unknown_error));
            activity.retryLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onFailure(Call<ResponseTownship> call, Throwable throwable) {
        // Network errors and conversion failures reach this method and end in the same error
        // screen as a bad reply.
        SplashActivity.setTownshipsFetched(activity, 0);
        activity.progressBarLayout.setVisibility(View.GONE);
        activity.errorText.setText(activity.getString(R.string.unknown_error));
        activity.retryLayout.setVisibility(View.VISIBLE);
    }
}
