/*
 * Last response handler in UpdateFragment's chain, queued by UpdatePharmaciesCallback once the
 * pharmacy table is stored. It inserts no rows. An AsyncTask sets status 0 on every pharmacy, then
 * status 1 on each returned id, and saves period, begin, end, the on-call fetched flag and
 * fragment.pharmaciesVersion. Its onPostExecute hides the progress layout, shows successView and
 * makes the dialog cancelable, which ends the chain. Failure paths call
 * resetPharmaciesOnCallFetched, not the broader reset the coupon step uses.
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles the on-call pharmacies response for UpdateFragment. Only a successful, non-empty list
 * changes the table; every other path resets the fetched flag, shows the same error and calls
 * setCancelable(true).
 */
public final class UpdateOnCallCallback implements Callback<ResponsePharmacyOnCall> {
    /**
     * Shared with the earlier steps of the chain; pharmaciesVersion and the views are read from
     * it.
     */
    public final UpdateFragment fragment;

    public UpdateOnCallCallback(UpdateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onResponse(Call<ResponsePharmacyOnCall> call, Response<ResponsePharmacyOnCall> response) {
        // An answer that reaches a screen the user has left is dropped: nothing is left to show it.
        if (!fragment.isAdded()) return;
        // Non-2xx statuses go to the last else without reading the body.
        if (response.isSuccessful()) {
            // Final because the background task reads its period, begin and end.
            final ResponsePharmacyOnCall res = response.body();
            if (res != null) {
                if (res.response == 1) {
                    // Final so the anonymous AsyncTask can loop over it on the background thread.
                    final List<Pharmacy> pharmacies = res.pharmacies;
                    // An empty list counts as a failure, so the table is never left with every
                    // status at 0 while the fetched flag says 1.
                    if (pharmacies.size() > 0) {
                        // Taken now: the task keeps it even if the screen is left meanwhile.
                        final Context context = fragment.getContext();
                        // The result type is Void, so there is no count to check: success is shown
                        // once the updates return.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {

                                // Set all pharmacies status to 0
                                ContentValues values = new ContentValues();
                                values.put("status", 0);
                                // The null selection updates every row, so pharmacies from an
                                // earlier period lose status 1. This must run before the loop
                                // below; in the other order the new on-call list would be cleared
                                // too.
                                context.getContentResolver().update(
                                        ProviderContract.PharmacyTable.CONTENT_URI,
                                        values,
                                        null,
                                        null);

                                // Set on call pharmacies status to 1
                                values = new ContentValues();
                                values.put("status", 1);
                                // One update per pharmacy, matched on the id column. An id with no
                                // row in the table changes nothing and is not reported.
                                for (final Pharmacy p : pharmacies) {
                                    // For example, a list with ids 3 and 7 runs two updates with
                                    // selection args {"3"} and {"7"}, and every other row keeps
                                    // status 0.
                                    context.getContentResolver().update(
                                            ProviderContract.PharmacyTable.CONTENT_URI,
                                            values,
                                            "id = ?",
                                            new String[]{String.valueOf(p.id)});
                                }

                                // Save on call config data
                                SharedPreferences sharedPreferences =
                                        PreferenceManager.getDefaultSharedPreferences(context);
                                // These are written only after both status updates, so a fetched
                                // flag of 1 means the table already reflects this list.
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                // period, begin and end replace the values saved by any earlier
                                // on-call update.
                                editor.putString(context.getString(R.string.pref_key_period), res.period);
                                editor.putString(context.getString(R.string.pref_key_begin), res.begin);
                                editor.putString(context.getString(R.string.pref_key_end), res.end);
                                editor.putInt(context.getString(R.string.pref_key_pharmacies_on_call_fetched), 1);
                                editor.putInt(context.getString(R.string.pref_key_version_pharmacies), fragment.pharmaciesVersion);
                                // apply() writes to disk in the background; the new values are
                                // readable at once.
                                editor.apply();

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void v) {
                                // The views are only touched when both are bound, but setCancelable(true)
                                // still runs either way.
                                if (fragment.progressLayout != null && fragment.successView != null) {
                                    fragment.progressLayout.setVisibility(View.GONE);
                                    fragment.successView.setVisibility(View.VISIBLE);
                                }
                                fragment.setCancelable(true);
                            }

                        }.execute();

                    } else {
                        // Empty on-call list: the pharmacy rows and their statuses stay as they
                        // were.
                        UpdateFragment.resetPharmaciesOnCallFetched(fragment);
                        UpdateFragment.showFetchError(fragment, fragment.getString(R.string.unknown_error));
                        fragment.setCancelable(true);
                    }

                } else {
                    // Failure
                    UpdateFragment.resetPharmaciesOnCallFetched(fragment);
                    // Unlike PharmaciesUpdateOnCallCallback, any server error text is ignored here
                    // and unknown_error is always shown.
                    UpdateFragment.showFetchError(fragment, fragment.getString(R.string.unknown_error));
                    fragment.setCancelable(true);
                }

            } else {
                // A 2xx reply with no body.
                UpdateFragment.resetPharmaciesOnCallFetched(fragment);
                UpdateFragment.showFetchError(fragment, fragment.getString(R.string.unknown_error));
                fragment.setCancelable(true);
            }

        } else {
            // A non-2xx HTTP status.
            UpdateFragment.resetPharmaciesOnCallFetched(fragment);
            UpdateFragment.showFetchError(fragment, fragment.getString(R.string.unknown_error));
            fragment.setCancelable(true);
        }
    }

    @Override
    public final void onFailure(Call<ResponsePharmacyOnCall> call, Throwable t) {
        // No HTTP response at all; once the screen is confirmed present, this is handled like the
        // other failures.
        if (!fragment.isAdded()) return;
        UpdateFragment.resetPharmaciesOnCallFetched(fragment);
        UpdateFragment.showFetchError(fragment, fragment.getString(R.string.unknown_error));
        fragment.setCancelable(true);
    }
}
