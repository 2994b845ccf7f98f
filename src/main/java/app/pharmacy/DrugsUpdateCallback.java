/*
 * Handles the drugs-list reply that DrugsUpdateConfigCallback requests after it sets
 * fragment.drugsVersion. A valid, non-empty reply is turned into ContentValues on the main thread.
 * An AsyncTask then deletes every drug row and bulk-inserts the new rows off the main thread. Back
 * on the main thread, onPostExecute compares the inserted count with the rows built: on a match it
 * saves the flag and version and shows the success view, otherwise it takes the shared failure
 * path. Every failure path calls markDrugsNotFetched, shows unknown_error and calls
 * setCancelable(true), so the dialog can always be closed once this step ends.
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
import com.telnolin.cinetcore.pharmacy.ci.models.Drug;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseDrug;

import java.util.List;
import java.util.Vector;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Second step of the drugs update. It replaces the drug table with the response and marks drugs as
 * fetched only if every row was inserted.
 */
public final class DrugsUpdateCallback implements Callback<ResponseDrug> {
    /**
     * The screen this step reports to; it also supplies drugsVersion, the views and the string
     * resources used below.
     */
    public final DrugsUpdateFragment fragment;

    /**
     * The fragment's drugsVersion is read only in onPostExecute, so the config step must have set
     * it before this callback runs.
     */
    public DrugsUpdateCallback(DrugsUpdateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onResponse(Call<ResponseDrug> call, Response<ResponseDrug> response) {
        // An answer that reaches a screen the user has left is dropped: nothing is left to show it.
        if (!fragment.isAdded()) return;
        // A non-2xx HTTP status goes straight to the last else branch; the body is never read.
        if (response.isSuccessful()) {
            // A successful response may still carry no body; that case falls to the matching else
            // branch below.
            ResponseDrug res = response.body();
            if  (res != null) {

                // Response status OK
                if (res.response == 1) {

                    List<Drug> drugs = res.drugs;

                    // Convert Drugs into ContentValues
                    final Vector<ContentValues> valuesList = new Vector<>(drugs.size());
                    // Only id, name and price are stored; any other fields of Drug are dropped.
                    for (Drug drug : drugs) {
                        ContentValues values = new ContentValues();
                        values.put("id", drug.id);
                        values.put("name", drug.name);
                        values.put("price", drug.price);
                        // Add to vector
                        valuesList.add(values);
                    }

                    // An empty list is treated as a failure, so the table is never wiped without
                    // replacement rows.
                    if (valuesList.size() > 0) {
                        // Taken now: the task keeps it even if the screen is left meanwhile.
                        final Context context = fragment.getContext();
                        // No inputs and no progress; the Integer result is the provider's
                        // inserted-row count, handed to onPostExecute.
                        new AsyncTask<Void, Void, Integer>() {
                            @Override
                            protected Integer doInBackground(Void... voids) {

                                // Clear db table
                                context.getContentResolver().delete(
                                        ProviderContract.DrugTable.CONTENT_URI,
                                        null,
                                        null);

                                // Re-import data
                                ContentValues[] valuesArray = new ContentValues[valuesList.size()];
                                // toArray fills the pre-sized array in list order, so row i of the
                                // insert is drug i of the reply.
                                valuesList.toArray(valuesArray);
                                // The table is emptied first, so afterwards it holds only this
                                // response's drugs.
                                return context.getContentResolver().bulkInsert(
                                        ProviderContract.DrugTable.CONTENT_URI,
                                        valuesArray);
                            }

                            // Runs on the main thread after the database work; the screen may have
                            // been left meanwhile, hence the second isAdded check.
                            @Override
                            protected void onPostExecute(Integer nb) {
                                if (!fragment.isAdded()) return;
                                // nb is the provider's inserted-row count. For example, 120 drugs
                                // sent and 118 inserted counts as a failure: the fetched flag is
                                // cleared, although the 118 rows stay.
                                if (nb == valuesList.size()) {
                                    // Save new data version and completion status.
                                    SharedPreferences sharedPreferences =
                                            PreferenceManager.getDefaultSharedPreferences(fragment.getContext());
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    // The flag and version are written together, so a version is
                                    // saved only alongside a complete table.
                                    editor.putInt(fragment.getString(R.string.pref_key_drugs_fetched), 1);
                                    // drugsVersion was set by DrugsUpdateConfigCallback before
                                    // this request was queued, so it is the version this reply
                                    // belongs to.
                                    editor.putInt(fragment.getString(R.string.pref_key_version_drugs), fragment.drugsVersion);
                                    // apply() queues the disk write; later reads in the same
                                    // process see the new values at once.
                                    editor.apply();

                                    // Show success
                                    if (fragment.progressLayout != null && fragment.successText != null) {
                                        fragment.progressLayout.setVisibility(View.GONE);
                                        fragment.successText.setVisibility(View.VISIBLE);
                                    }
                                    // Runs whether or not the views were updated, so the dialog
                                    // can be closed after a success.
                                    fragment.setCancelable(true);

                                } else {
                                    // Error
                                    DrugsUpdateFragment.markDrugsNotFetched(fragment);
                                    DrugsUpdateFragment.showError(fragment, fragment.getString(R.string.unknown_error));
                                    fragment.setCancelable(true);
                                }
                            }

                        }.execute();

                    } else {
                        // Error
                        DrugsUpdateFragment.markDrugsNotFetched(fragment);
                        // Reached when res.drugs is empty: no delete runs, so the earlier drug
                        // rows stay but are flagged as not fetched.
                        DrugsUpdateFragment.showError(fragment, fragment.getString(R.string.unknown_error));
                        fragment.setCancelable(true);
                    }

                } else {
                    // Error
                    DrugsUpdateFragment.markDrugsNotFetched(fragment);
                    // Reached when res.response is any value other than 1.
                    DrugsUpdateFragment.showError(fragment, fragment.getString(R.string.unknown_error));
                    fragment.setCancelable(true);
                }

            } else {
                // Error
                DrugsUpdateFragment.markDrugsNotFetched(fragment);
                // Reached when the 2xx response had a null body.
                DrugsUpdateFragment.showError(fragment, fragment.getString(R.string.unknown_error));
                fragment.setCancelable(true);
            }

        } else {
            // Server error
            DrugsUpdateFragment.markDrugsNotFetched(fragment);
            // Reached for any HTTP status outside the 2xx range; nothing in the database changes.
            DrugsUpdateFragment.showError(fragment, fragment.getString(R.string.unknown_error));
            fragment.setCancelable(true);
        }
    }

    @Override
    public final void onFailure(Call<ResponseDrug> call, Throwable t) {
        // Same guard as in onResponse: if the screen is gone, the flag is left as it was and
        // nothing is shown.
        if (!fragment.isAdded()) return;
        // Network or technical error
        DrugsUpdateFragment.markDrugsNotFetched(fragment);
        DrugsUpdateFragment.showError(fragment, fragment.getString(R.string.unknown_error));
        fragment.setCancelable(true);
    }
}
