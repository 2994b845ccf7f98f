/*
 * Handles the startup config reply and, on success, downloads the current on-call pharmacies and
 * marks them in the local pharmacy table before opening MainActivity. The flow runs from the
 * config response to the on-call request, and then to a background task. That task resets every
 * pharmacy's status to 0, sets status 1 for each fetched id and saves the period, begin, end,
 * fetched flag and pharmacies version to preferences; navigation then happens on the UI thread.
 * The config's pharma value is stored on the activity and read back in the background task.
 * Failures clear the on-call-fetched flag and show the generic error with retry, except a rejected
 * on-call reply whose error text contains either of two substrings, which still opens
 * MainActivity.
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
import com.telnolin.cinetcore.pharmacy.ci.models.Pharmacy;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseConfig;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponsePharmacyOnCall;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;

/**
 * Callback for the config request.
 * On success, it fetches the pharmacies on call from the server, marks them in the local DB
 * and redirects users to the main screen.
 * Else redirects users to the main screen or notifies users about an error.
 */
public final class PharmacyOnCallLoader implements Callback<ResponseConfig> {

    /**
     * Splash screen used throughout the chain: it provides apiService and the content resolver,
     * carries pharmaciesVersion from the config step to the background save and owns the views
     * that the error paths change.
     */
    public final SplashActivity activity;

    public PharmacyOnCallLoader(final SplashActivity activity) {
        this.activity = activity;
    }

    /**
     * Continues only when the status is 2xx, the body was parsed and response equals 1; anything
     * else resets the on-call flag and shows retry.
     */
    @Override
    public void onResponse(Call<ResponseConfig> apiCall, Response<ResponseConfig> apiResponse) {
        if (apiResponse.isSuccessful()) {
            final ResponseConfig responseConfig = apiResponse.body();
            if (responseConfig != null) {
                if (responseConfig.response == 1) {
                    // The config's pharma value is stored only in memory here; it is written to
                    // preferences as the pharmacies version in the background task, after the
                    // status updates.
                    activity.pharmaciesVersion = Integer.valueOf(responseConfig.pharma);
                    // update pharmacies
                    Call<ResponsePharmacyOnCall> call = activity.apiService.fetchPharmaciesOnCall(
                            "v2", "com.telnolin.cinetcore.pharmacy.ci"
                    );
                    // The on-call request is sent only after the config succeeds, so pharmaciesVersion
                    // is always set by the time its result is handled.
                    call.enqueue(new Callback<ResponsePharmacyOnCall>() {
                        @Override
                        public void onResponse(Call<ResponsePharmacyOnCall> apiCall, Response<ResponsePharmacyOnCall> apiResponse) {
                            if (apiResponse.isSuccessful()) {
                                final ResponsePharmacyOnCall responsePharmacies = apiResponse.body();
                                if (responsePharmacies != null) {
                                    if (responsePharmacies.response == 1) {
                                        final List<Pharmacy> pharmacies = responsePharmacies.pharmacies;
                                        // An empty list leaves the table untouched, because the
                                        // status reset only happens in the background task, and it
                                        // is reported as an error.
                                        if (pharmacies.size() > 0) {
                                            // The database updates and the preference writes both
                                            // run in doInBackground, off the UI thread;
                                            // onPostExecute only switches screens.
                                            new AsyncTask<Void, Void, Void>(){
                                                @Override
                                                protected Void doInBackground(Void... voids) {
                                                    // mark all pharmacies as not on call
                                                    ContentValues cv = new ContentValues();
                                                    // Clearing every row first means a pharmacy that is
                                                    // absent from this list ends with status 0, even if
                                                    // it was marked before.
                                                    cv.put("status", 0);
                                                    activity.getContentResolver().update(
                                                            ProviderContract.PharmacyTable.CONTENT_URI,
                                                            cv,
                                                            null,
                                                            null
                                                    );
                                                    // mark the fetched pharmacies as on call
                                                    final ContentValues newPharmacy = new ContentValues();
                                                    newPharmacy.put("status", 1);
                                                    // One update per fetched id, each matching rows by
                                                    // id: for fetched ids 4 and 9, exactly those rows
                                                    // get status 1 and all others stay 0, while an id
                                                    // that is not in the table updates nothing and
                                                    // raises no error.
                                                    for (Pharmacy pharmacy : pharmacies) {
                                                        activity.getContentResolver().update(
                                                                ProviderContract.PharmacyTable.CONTENT_URI,
                                                                newPharmacy,
                                                                "id = ?",
                                                                new String[]{String.valueOf(pharmacy.id)}
                                                        );
                                                    }
                                                    // Preferences are written only after all status
                                                    // updates have been issued, so the fetched flag and
                                                    // version are recorded once the table reflects the
                                                    // new list.
                                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                                                    editor.putString(activity.getString(R.string.pref_key_period), responsePharmacies.period);
                                                    editor.putString(activity.getString(R.string.pref_key_begin), responsePharmacies.begin);
                                                    editor.putString(activity.getString(R.string.pref_key_end), responsePharmacies.end);
                                                    editor.putInt(activity.getString(R.string.pref_key_pharmacies_on_call_fetched), 1);
                                                    // Unlike the coupon callbacks, nothing here checks
                                                    // an update count; the flag and version are saved as
                                                    // soon as the loop completes.
                                                    editor.putInt(activity.getString(R.string.pref_key_version_pharmacies), activity.pharmaciesVersion);
                                                    editor.apply();
                                                    return null;
                                                }

                                                @Override
                                                protected void onPostExecute(Void aVoid) {
                                                    // Reached after doInBackground returns; only the
                                                    // progress layout is hidden, and the splash activity
                                                    // is not finished here.
                                                    activity.progressBarLayout.setVisibility(View.GONE);
                                                    Intent intent = new Intent(activity, MainActivity.class);
                                                    activity.startActivity(intent);
                                                }
                                            }.execute();
                                        } else {
                                            SplashActivity.resetPharmaciesOnCallFetched(activity);
                                            activity.progressBarLayout.setVisibility(View.GONE);
                                            activity.errorText.setText(activity.getString(R.string.unknown_error));
                                            activity.retryLayout.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        // The flag is reset before the error text is inspected, so
                                        // even the branch that opens MainActivity leaves the
                                        // on-call data marked as not fetched.
                                        SplashActivity.resetPharmaciesOnCallFetched(activity);
                                        activity.progressBarLayout.setVisibility(View.GONE);
                                        // A rejected reply whose error contains "Aucun" or
                                        // "Veuillez" is not treated as fatal and the user goes to
                                        // the main screen with no retry; any other error text
                                        // shows the generic message.
                                        if (responsePharmacies.error.contains("Aucun") || responsePharmacies.error.contains("Veuillez")) {
                                            Intent intent = new Intent(activity, MainActivity.class);
                                            activity.startActivity(intent);
                                        } else {
                                            activity.errorText.setText(activity.getString(R.string.unknown_error));
                                            activity.retryLayout.setVisibility(View.VISIBLE);
                                        }
                                    }
                                } else {
                                    SplashActivity.resetPharmaciesOnCallFetched(activity);
                                    activity.progressBarLayout.setVisibility(View.GONE);
                                    activity.errorText.setText(activity.getString(R.string.unknown_error));
                                    activity.retryLayout.setVisibility(View.VISIBLE);
                                }
                            } else {
                                SplashActivity.resetPharmaciesOnCallFetched(activity);
                                activity.progressBarLayout.setVisibility(View.GONE);
                                activity.errorText.setText(activity.getString(R.string.unknown_error));
                                activity.retryLayout.setVisibility(View.VISIBLE);
                            }
                        }

                        // A network or parse failure of the on-call request ends in the same retry
                        // state as a bad reply.
                        @Override
                        public void onFailure(Call<ResponsePharmacyOnCall> apiCall, Throwable t) {
                            SplashActivity.resetPharmaciesOnCallFetched(activity);
                            activity.progressBarLayout.setVisibility(View.GONE);
                            activity.errorText.setText(activity.getString(R.string.unknown_error));
                            activity.retryLayout.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    // Config rejected: the on-call request is never sent and the table is left as
                    // it was.
                    SplashActivity.resetPharmaciesOnCallFetched(activity);
                    activity.progressBarLayout.setVisibility(View.GONE);
                    activity.errorText.setText(activity.getString(R.string.unknown_error));
                    activity.retryLayout.setVisibility(View.VISIBLE);
                }
            } else {
                SplashActivity.resetPharmaciesOnCallFetched(activity);
                activity.progressBarLayout.setVisibility(View.GONE);
                activity.errorText.setText(activity.getString(R.string.unknown_error));
                activity.retryLayout.setVisibility(View.VISIBLE);
            }
        } else {
            SplashActivity.resetPharmaciesOnCallFetched(activity);
            activity.progressBarLayout.setVisibility(View.GONE);
            activity.errorText.setText(activity.getString(R.string.unknown_error));
            activity.retryLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The config request failed outright; nothing is fetched and the retry layout is shown.
     */
    @Override
    public void onFailure(Call<ResponseConfig> apiCall, Throwable t) {
        SplashActivity.resetPharmaciesOnCallFetched(activity);
        activity.progressBarLayout.setVisibility(View.GONE);
        activity.errorText.setText(activity.getString(R.string.unknown_error));
        activity.retryLayout.setVisibility(View.VISIBLE);
    }
}
