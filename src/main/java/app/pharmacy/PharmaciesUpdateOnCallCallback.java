/*
 * Applies the on-call pharmacies reply for PharmaciesUpdateFragment by changing the status column
 * of existing pharmacy rows, not by replacing the table. For a non-empty list with response 1, an
 * AsyncTask first sets status 0 on every row and then status 1 on each returned id. The same task
 * then stores period, begin, end, the on-call fetched flag and fragment.pharmaciesVersion in
 * default SharedPreferences, and its onPostExecute shows the success view. All other outcomes go
 * through markPharmaciesNotFetched and showError. A reply whose response is not 1 may show the
 * server's own error text.
 */
package app.pharmacy;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.data.ProviderContract;
import com.telnolin.cinetcore.pharmacy.ci.models.Pharmacy;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponsePharmacyOnCall;

import java.util.List;

/**
 * Second step after PharmacyConfigCallback. On success it writes on-call statuses and the period.
 * Every failure path marks pharmacies not fetched, shows an error and calls setCancelable(true).
 */
public final class PharmaciesUpdateOnCallCallback implements retrofit2.Callback<ResponsePharmacyOnCall> {

    /**
     * The background task reads pharmaciesVersion from it, and onPostExecute uses its views.
     */
    public final PharmaciesUpdateFragment fragment;

    public PharmaciesUpdateOnCallCallback(PharmaciesUpdateFragment fragment) {
        this.fragment = fragment;
    }

    @Override public void onResponse(retrofit2.Call<ResponsePharmacyOnCall> call,
                            retrofit2.Response<ResponsePharmacyOnCall> response) {
        // An answer that reaches a screen the user has left is dropped: nothing is left to show it.
        if (!fragment.isAdded()) return;

        // A non-2xx status goes to the last branch without reading the body.
        if (response.isSuccessful()) {

            // Final because the background task reads its pharmacies, period, begin and end after
            // this method returns.
            final ResponsePharmacyOnCall body = response.body();

            // A 2xx reply with no body is a failure; the table and the stored period are left as
            // they were.
            if (body == null) {

                PharmaciesUpdateFragment.markPharmaciesNotFetched(fragment);

                PharmaciesUpdateFragment.showError(fragment, fragment.getString(R.string.unknown_error));
                fragment.setCancelable(true);

            } else {

                // Any response value other than 1 takes the branch that may show body.error.
                if (body.response == 1) {

                    // Final so the anonymous AsyncTask below can capture it.
                    final List<Pharmacy> pharmacies = body.pharmacies;

                    // An empty list is treated as a failure, so an empty reply never leaves every
                    // pharmacy switched off.
                    if (pharmacies.size() > 0) {

                        /*
                         * All on call pharmacies have been fetched.
                         * Prepare database to update pharmacies on call status.
                         * All pharmacies are turned off, then only ones returned by the server are turned on.
                         */

                        // Taken now: the task keeps it even if the screen is left meanwhile.
                        final Context context = fragment.getContext();
                        // doInBackground does all database and preference work off the main
                        // thread; onPostExecute only updates views.
                        new AsyncTask<Void, int[], Void>() {

                            @Override protected Void doInBackground(Void[] params) {

                                ContentValues values = new ContentValues();
                                // This reset must run before the loop below. In the reverse order
                                // it would switch off the pharmacies just switched on.
                                values.put("status", 0);

                                // A null selection updates every row.
                                context.getContentResolver().update(
                                        ProviderContract.PharmacyTable.CONTENT_URI,
                                        values,
                                        null,
                                        null
                                );

                                // A fresh ContentValues, so the second round of updates carries
                                // only status 1.
                                values = new ContentValues();
                                values.put("status", 1);

                                // The id is bound through selectionArgs. For example, a pharmacy
                                // with id 42 matches the rows where id = '42'.
                                String selection = "id = ?";

                                // One update per returned pharmacy. An id with no row matches
                                // nothing. A duplicate id only sets status 1 again.
                                for (Pharmacy pharmacy : pharmacies) {

                                    context.getContentResolver().update(
                                            ProviderContract.PharmacyTable.CONTENT_URI,
                                            values,
                                            selection,
                                            new String[] { String.valueOf(pharmacy.id) }
                                    );
                                }

                                SharedPreferences preferences =
                                        PreferenceManager.getDefaultSharedPreferences(
                                                context);

                                // Written only after all status updates, so
                                // pharmacies_on_call_fetched = 1 means the statuses were fully
                                // applied.
                                SharedPreferences.Editor editor = preferences.edit();
                                // period, begin and end come straight from the reply and replace
                                // any earlier values.
                                editor.putString(context.getString(R.string.pref_key_period), body.period);
                                editor.putString(context.getString(R.string.pref_key_begin), body.begin);
                                editor.putString(context.getString(R.string.pref_key_end), body.end);
                                editor.putInt(context.getString(R.string.pref_key_pharmacies_on_call_fetched), 1);
                                // The version from the config step is saved only here, so it
                                // advances only when the on-call update succeeded.
                                editor.putInt(context.getString(R.string.pref_key_version_pharmacies),
                                        fragment.pharmaciesVersion);
                                // apply() queues the disk write; readers in the same process see
                                // the new values at once.
                                editor.apply();

                                return null;
                            }

                            // Runs on the main thread once all database and preference writes have
                            // finished.
                            @Override protected void onPostExecute(Void v) {

                                // These views can be null when the fragment's view is gone.
                                // setCancelable(true) still runs either way.
                                if (fragment.progressLayout != null && fragment.successText != null) {

                                    fragment.progressLayout.setVisibility(View.GONE);
                                    fragment.successText.setVisibility(View.VISIBLE);
                                }

                                fragment.setCancelable(true);
                            }

                        }.execute();

                    } else {

                        // Reached when the list is empty: statuses and the stored period keep
                        // their previous values.
                        PharmaciesUpdateFragment.markPharmaciesNotFetched(fragment);

                        PharmaciesUpdateFragment.showError(fragment,
                                fragment.getString(R.string.unknown_error));

                        fragment.setCancelable(true);
                    }

                } else {

                    // Called before the message check, so this runs whichever text is shown.
                    PharmaciesUpdateFragment.markPharmaciesNotFetched(fragment);

                    // Server messages containing "Veuillez" are shown as sent. Any other error
                    // text is replaced by unknown_error.
                    if (body.error.contains("Veuillez")) {
                        PharmaciesUpdateFragment.showError(fragment, body.error);
                    } else {
                        PharmaciesUpdateFragment.showError(fragment,
                                fragment.getString(R.string.unknown_error));
                    }

                    fragment.setCancelable(true);
                }
            }

        } else {

            // A non-2xx status: handled the same way as a missing body.
            PharmaciesUpdateFragment.markPharmaciesNotFetched(fragment);

            PharmaciesUpdateFragment.showError(fragment, fragment.getString(R.string.unknown_error));

            fragment.setCancelable(true);
        }
    }

    /**
     * No HTTP response reached the app; the guard and failure handling match onResponse.
     */
    @Override public void onFailure(retrofit2.Call<ResponsePharmacyOnCall> call, Throwable e) {
        if (!fragment.isAdded()) return;
        PharmaciesUpdateFragment.markPharmaciesNotFetched(fragment);
        PharmaciesUpdateFragment.showError(fragment, fragment.getString(R.string.unknown_error));
        fragment.setCancelable(true);
    }
}
