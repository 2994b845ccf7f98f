package app.pharmacy;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.data.PharmacyContract;
import com.telnolin.cinetcore.pharmacy.ci.models.Drug;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseDrug;

import java.util.List;
import java.util.Vector;

/**
 * Second step of the drugs update. It replaces the drug table with the response and marks drugs as
 * fetched only if every row was inserted.
 */
public final class DrugsCallback2 implements e9.d_2<ResponseDrug> {
    public final DrugsUpdateFragment fragment;

    public DrugsCallback2(DrugsUpdateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void b(e9.b_2<ResponseDrug> call, e9.a0_2<ResponseDrug> response) {
        if (response.a()) {
            ResponseDrug res = response.b;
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
                        new AsyncTask<Void, Void, Integer>() {
                            @Override
                            protected Integer doInBackground(Void... voids) {

                                // Clear db table
                                fragment.q().getContentResolver().delete(
                                        PharmacyContract.DrugTable.CONTENT_URI,
                                        null,
                                        null);

                                // Re-import data
                                ContentValues[] valuesArray = new ContentValues[valuesList.size()];
                                valuesList.toArray(valuesArray);
                                // The table is emptied first, so afterwards it holds only this
                                // response's drugs.
                                return fragment.q().getContentResolver().bulkInsert(
                                        PharmacyContract.DrugTable.CONTENT_URI,
                                        valuesArray);
                            }

                            @Override
                            protected void onPostExecute(Integer nb) {
                                // nb is the provider's inserted-row count. For example, 120 drugs
                                // sent and 118 inserted counts as a failure: the fetched flag is
                                // cleared, although the 118 rows stay.
                                if (nb == valuesList.size()) {
                                    // Save new data version and completion status.
                                    SharedPreferences sharedPreferences =
                                            PreferenceManager.getDefaultSharedPreferences(fragment.q());
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    // The flag and version are written together, so a version is
                                    // saved only alongside a complete table.
                                    editor.putInt(fragment.E(R.string.pref_key_drugs_fetched), 1);
                                    editor.putInt(fragment.E(R.string.pref_key_version_drugs), fragment.drugsVersion);
                                    editor.apply();

                                    // Show success
                                    if (fragment.progressLayout != null && fragment.successText != null) {
                                        fragment.progressLayout.setVisibility(View.GONE);
                                        fragment.successText.setVisibility(View.VISIBLE);
                                    }
                                    fragment.t0(true);

                                } else {
                                    // Error
                                    DrugsUpdateFragment.markDrugsNotFetched(fragment);
                                    DrugsUpdateFragment.showError(fragment, fragment.E(R.string.unknown_error));
                                    fragment.t0(true);
                                }
                            }

                        }.execute();

                    } else {
                        // Error
                        DrugsUpdateFragment.markDrugsNotFetched(fragment);
                        DrugsUpdateFragment.showError(fragment, fragment.E(R.string.unknown_error));
                        fragment.t0(true);
                    }

                } else {
                    // Error
                    DrugsUpdateFragment.markDrugsNotFetched(fragment);
                    DrugsUpdateFragment.showError(fragment, fragment.E(R.string.unknown_error));
                    fragment.t0(true);
                }

            } else {
                // Error
                DrugsUpdateFragment.markDrugsNotFetched(fragment);
                DrugsUpdateFragment.showError(fragment, fragment.E(R.string.unknown_error));
                fragment.t0(true);
            }

        } else {
            // Server error
            DrugsUpdateFragment.markDrugsNotFetched(fragment);
            DrugsUpdateFragment.showError(fragment, fragment.E(R.string.unknown_error));
            fragment.t0(true);
        }
    }

    @Override
    public final void a(e9.b_2<ResponseDrug> call, Throwable t) {
        // Network or technical error
        DrugsUpdateFragment.markDrugsNotFetched(fragment);
        DrugsUpdateFragment.showError(fragment, fragment.E(R.string.unknown_error));
        fragment.t0(true);
    }
}
