/*
 * Handles the server's answer to a drug-list download for a DownloadOptionsDialogFragment. On a
 * successful reply with response code 1 and a non-empty list, each drug becomes an id/name/price
 * row, and a background task swaps those rows into the drug content-provider table. The dialog's
 * progress, check mark and preferences are then updated. Every other outcome (HTTP error, empty
 * body, other response code, empty list, incomplete insert or network failure) stores a fetched
 * flag of 0 and shows the unknown-error message. In all cases drugsStatus becomes 1, and the close
 * and send buttons appear only once pharmaStatus and couponsStatus are also 1, so whichever
 * parallel download ends last unlocks them.
 */
package app.pharmacy;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.data.ProviderContract;
import com.telnolin.cinetcore.pharmacy.ci.models.Drug;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseDrug;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;
import java.util.Vector;

public final class DrugsCallback implements Callback<ResponseDrug> {
    /**
     * The dialog whose state this callback reads and writes: preferences, drugsCount, the three
     * status flags, drugsDone and the two buttons. It is also the target of hideProgress and
     * showDownloadError, always called here with the value 2.
     */
    public final DownloadOptionsDialogFragment fragment;

    public DrugsCallback(DownloadOptionsDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Call<ResponseDrug> apiCall, Response<ResponseDrug> apiResponse) {
        // An answer that reaches a screen the user has left is dropped: nothing is left to show it.
        if (!fragment.isAdded()) return;
        // A non-2xx HTTP reply skips all parsing and goes to the final else, which is handled the
        // same way as onFailure.
        if (apiResponse.isSuccessful()) {
            ResponseDrug drugs = apiResponse.body();
            if (drugs != null) {
                // Only response 1 counts as success. Any other code reaches the error branch
                // further down, even though the HTTP call itself succeeded.
                if (drugs.response == 1) {
                    List<Drug> drugsList = drugs.drugs;
                    // One ContentValues per drug, with its three fields written under the column
                    // names id, name and price; the Vector is presized to the list length.
                    final Vector<ContentValues> cVVector = new Vector<>(drugsList.size());
                    for (Drug drug : drugsList) {
                        ContentValues values = new ContentValues();
                        values.put("id", drug.id);
                        values.put("name", drug.name);
                        values.put("price", drug.price);
                        cVVector.add(values);
                    }
                    // An empty list is reported as an error rather than clearing the table. The
                    // else branch never touches the provider, so the stored drugs stay as they
                    // were.
                    if (cVVector.size() > 0) {
                        // Taken now: the task keeps it even if the screen is left meanwhile.
                        final Context context = fragment.getContext();
                        new AsyncTask<Void, Void, Integer>() {
                            @Override
                            protected Integer doInBackground(Void... voids) {
                                // Replace the whole drug table with the downloaded list
                                context.getContentResolver().delete(ProviderContract.DrugTable.CONTENT_URI, null, null);
                                ContentValues[] cvArray = new ContentValues[cVVector.size()];
                                cVVector.toArray(cvArray);
                                // bulkInsert returns the number of rows it inserted. That count
                                // becomes the argument of onPostExecute, which checks it against
                                // the number of downloaded drugs.
                                return context.getContentResolver().bulkInsert(ProviderContract.DrugTable.CONTENT_URI, cvArray);
                            }

                            @Override
                            protected void onPostExecute(Integer count) {
                                // onPostExecute runs on the main thread after the writes. If the
                                // dialog was detached meanwhile, the rows are already in the table
                                // but no preference or UI update happens.
                                if (!fragment.isAdded()) return;
                                // The progress is hidden before the outcome is known, so both the
                                // success and the error branch below start without it.
                                fragment.hideProgress(2);

                                // Success requires every row to go in. For example, 120 drugs
                                // downloaded and 120 inserted stores the fetched flag and version;
                                // 120 downloaded but 119 inserted takes the error branch.
                                if (count == cVVector.size()) {
                                    if (fragment.preferences != null) {
                                        SharedPreferences.Editor editor = fragment.preferences.edit();
                                        // The fetched flag 1 and the version taken from drugsCount
                                        // are stored together, and commit writes them
                                        // synchronously before the UI changes below.
                                        editor.putInt(fragment.getString(R.string.pref_key_drugs_fetched), 1);
                                        editor.putInt(fragment.getString(R.string.pref_key_version_drugs), fragment.drugsCount);
                                        editor.commit();
                                    }

                                    if (fragment.drugsDone != null) {
                                        fragment.drugsDone.setImageResource(R.drawable.check);
                                        fragment.drugsDone.setVisibility(View.VISIBLE);
                                    }

                                    // drugsStatus means finished, not succeeded: it is set to 1
                                    // here and on every error branch too.
                                    fragment.drugsStatus = 1;
                                    // Suppose the pharmacy download already set pharmaStatus and
                                    // couponsStatus to 1. This drug result then finishes last,
                                    // shows the close button and enables send. Otherwise the
                                    // pharmacy callback does this later, when it sees drugsStatus
                                    // at 1.
                                    if (fragment.pharmaStatus == 1 && fragment.couponsStatus == 1) {
                                        if (fragment.closeButton != null) fragment.closeButton.setVisibility(View.VISIBLE);
                                        if (fragment.sendButton != null) fragment.sendButton.setEnabled(true);
                                    }
                                } else {
                                    if (fragment.preferences != null) {
                                        SharedPreferences.Editor editor = fragment.preferences.edit();
                                        // A fetched flag of 0 is stored without touching the
                                        // version key, so the previously stored version stays.
                                        editor.putInt(fragment.getString(R.string.pref_key_drugs_fetched), 0);
                                        editor.commit();
                                    }

                                    fragment.showDownloadError(fragment.getString(R.string.unknown_error), false, 2);

                                    fragment.drugsStatus = 1;
                                    if (fragment.pharmaStatus == 1 && fragment.couponsStatus == 1) {
                                        if (fragment.closeButton != null) fragment.closeButton.setVisibility(View.VISIBLE);
                                        if (fragment.sendButton != null) fragment.sendButton.setEnabled(true);
                                    }
                                }
                            }
                        }.execute();
                    } else {
                        // Same error handling as every failure path in this class: fetched flag 0,
                        // unknown-error message, drugsStatus 1, then the shared unlock check.
                        if (fragment.preferences != null) {
                            SharedPreferences.Editor editor = fragment.preferences.edit();
                            editor.putInt(fragment.getString(R.string.pref_key_drugs_fetched), 0);
                            editor.commit();
                        }

                        fragment.showDownloadError(fragment.getString(R.string.unknown_error), false, 2);

                        fragment.drugsStatus = 1;
                        if (fragment.pharmaStatus == 1 && fragment.couponsStatus == 1) {
                            if (fragment.closeButton != null) fragment.closeButton.setVisibility(View.VISIBLE);
                            if (fragment.sendButton != null) fragment.sendButton.setEnabled(true);
                        }
                    }
                } else {
                    if (fragment.preferences != null) {
                        SharedPreferences.Editor editor = fragment.preferences.edit();
                        editor.putInt(fragment.getString(R.string.pref_key_drugs_fetched), 0);
                        editor.commit();
                    }

                    fragment.showDownloadError(fragment.getString(R.string.unknown_error), false, 2);

                    fragment.drugsStatus = 1;
                    if (fragment.pharmaStatus == 1 && fragment.couponsStatus == 1) {
                        if (fragment.closeButton != null) fragment.closeButton.setVisibility(View.VISIBLE);
                        if (fragment.sendButton != null) fragment.sendButton.setEnabled(true);
                    }
                }
            } else {
                if (fragment.preferences != null) {
                    SharedPreferences.Editor editor = fragment.preferences.edit();
                    editor.putInt(fragment.getString(R.string.pref_key_drugs_fetched), 0);
                    editor.commit();
                }

                fragment.showDownloadError(fragment.getString(R.string.unknown_error), false, 2);

                fragment.drugsStatus = 1;
                if (fragment.pharmaStatus == 1 && fragment.couponsStatus == 1) {
                    if (fragment.closeButton != null) fragment.closeButton.setVisibility(View.VISIBLE);
                    if (fragment.sendButton != null) fragment.sendButton.setEnabled(true);
                }
            }
        } else {
            // Non-2xx HTTP reply. Nothing from the body is read.
            if (fragment.preferences != null) {
                SharedPreferences.Editor editor = fragment.preferences.edit();
                editor.putInt(fragment.getString(R.string.pref_key_drugs_fetched), 0);
                editor.commit();
            }

            fragment.showDownloadError(fragment.getString(R.string.unknown_error), false, 2);

            fragment.drugsStatus = 1;
            if (fragment.pharmaStatus == 1 && fragment.couponsStatus == 1) {
                if (fragment.closeButton != null) fragment.closeButton.setVisibility(View.VISIBLE);
                if (fragment.sendButton != null) fragment.sendButton.setEnabled(true);
            }
        }
    }

    /**
     * The throwable is never inspected. Handling is identical to the failure branches of onResponse.
     */
    @Override
    public void onFailure(Call<ResponseDrug> apiCall, Throwable throwable) {
        if (!fragment.isAdded()) return;
        if (fragment.preferences != null) {
            SharedPreferences.Editor editor = fragment.preferences.edit();
            editor.putInt(fragment.getString(R.string.pref_key_drugs_fetched), 0);
            editor.commit();
        }

        fragment.showDownloadError(fragment.getString(R.string.unknown_error), false, 2);

        fragment.drugsStatus = 1;
        if (fragment.pharmaStatus == 1 && fragment.couponsStatus == 1) {
            if (fragment.closeButton != null) fragment.closeButton.setVisibility(View.VISIBLE);
            if (fragment.sendButton != null) fragment.sendButton.setEnabled(true);
        }
    }
}
