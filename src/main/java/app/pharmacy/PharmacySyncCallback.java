/*
 * Handles the reply to the pharmacies download. A 2xx reply whose body has response == 1 and at
 * least one pharmacy replaces the pharmacy table on a background thread. When every row is
 * inserted, the fetched flag is set to 1 and the on-call pharmacies request is chained, carrying
 * the same errorMode. Every other outcome reports the error in errorMode, sets pharmaStatus and
 * couponsStatus to 1 and, once drugsStatus is 1, shows the close button and enables send. The
 * shared DownloadOptionsDialogFragment holds all of this state and must still be added for
 * anything to run.
 */
package app.pharmacy;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.data.ProviderContract;
import com.telnolin.cinetcore.pharmacy.ci.models.Pharmacy;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponsePharmacy;

import java.util.List;
import java.util.Vector;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback for the pharmacies download request
 */
public final class PharmacySyncCallback implements Callback<ResponsePharmacy> {

    public final DownloadOptionsDialogFragment fragment;
    /**
     * Used in every showDownloadError call here and handed on to PharmacyOnCallCallback. When it
     * is 1, no extra mode-1 error is added.
     */
    public final int errorMode;

    public PharmacySyncCallback(DownloadOptionsDialogFragment fragment, int errorMode) {
        this.fragment = fragment;
        this.errorMode = errorMode;
    }

    // request completed
    @Override
    public void onResponse(Call<ResponsePharmacy> call, Response<ResponsePharmacy> response) {
        // An answer that reaches a screen the user has left is dropped: nothing is left to show it.
        if (!fragment.isAdded()) return;
        // A non-2xx status goes straight to the last error branch without reading the body.
        if (response.isSuccessful()) {

            final ResponsePharmacy data = response.body();

            if (data != null) {

                // Success is signalled inside the body by response == 1; any other value counts as
                // a failure despite the 2xx status.
                if (data.response == 1) {

                    List<Pharmacy> pharmacies = data.pharmacies;

                    // Ten columns are copied for each pharmacy; the vector is sized to the list,
                    // so 40 pharmacies give 40 rows.
                    final Vector<ContentValues> valuesList = new Vector<>(pharmacies.size());

                    for (Pharmacy pharmacy : pharmacies) {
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

                    // An empty list is treated as a failure, so the table is only cleared when
                    // replacement rows exist.
                    if (valuesList.size() > 0) {
                        // Taken now: the task keeps it even if the screen is left meanwhile.
                        final Context context = fragment.getContext();
                        new AsyncTask<Void, Void, Integer>() {

                            @Override
                            protected Integer doInBackground(Void... params) {
                                ContentResolver contentResolver = context.getContentResolver();
                                // The null selection removes every stored pharmacy, so after the
                                // insert the table holds this download only.
                                contentResolver.delete(ProviderContract.PharmacyTable.CONTENT_URI, null, null);

                                ContentValues[] contentValues = new ContentValues[valuesList.size()];
                                valuesList.toArray(contentValues);

                                // bulkInsert returns how many rows were inserted; that count
                                // decides between the success and error paths below.
                                return context.getContentResolver().bulkInsert(ProviderContract.PharmacyTable.CONTENT_URI, contentValues);
                            }

                            @Override
                            protected void onPostExecute(Integer result) {
                                // Checked again because the screen may have been left while the
                                // background work ran.
                                if (!fragment.isAdded()) return;
                                // The Integer result is unboxed and compared with the row count:
                                // 40 of 40 succeed, 39 of 40 count as failure.
                                if (result == valuesList.size()) {
                                    SharedPreferences preferences = fragment.preferences;
                                    if (preferences != null) {
                                        SharedPreferences.Editor editor = preferences.edit();
                                        // Only the fetched flag is written on success; this step
                                        // stores no version key. commit() is synchronous, so the
                                        // flag is saved before the next request goes out.
                                        editor.putInt(fragment.getString(R.string.pref_key_pharmacies_fetched), 1);
                                        editor.commit();
                                    }

                                    // The on-call pharmacies request is chained only after a full
                                    // insert, and errorMode is handed on unchanged.
                                    fragment.apiService.fetchPharmaciesOnCall(
                                            "v2",
                                            fragment.getContext().getPackageName()).enqueue(new PharmacyOnCallCallback(fragment, errorMode));

                                } else {
                                    SharedPreferences preferences = fragment.preferences;
                                    if (preferences != null) {
                                        SharedPreferences.Editor editor = preferences.edit();
                                        // A short insert resets the fetched flag to 0.
                                        editor.putInt(fragment.getString(R.string.pref_key_pharmacies_fetched), 0);
                                        editor.commit();
                                    }

                                    DownloadOptionsDialogFragment.showDownloadError(fragment, fragment.getString(R.string.unknown_error), false, errorMode);
                                    // The extra mode-1 error is skipped when errorMode is already
                                    // 1, so one failure does not raise mode 1 twice; otherwise it
                                    // is added when the pharmacy box is checked.
                                    if (errorMode != 1) {
                                        if (fragment.pharmaCheckbox != null && fragment.pharmaCheckbox.isChecked()) {
                                            DownloadOptionsDialogFragment.showDownloadError(fragment, null, false, 1);
                                        }
                                    }

                                    // Both statuses become 1 even though this step concerns
                                    // pharmacies. The close and send buttons change only when
                                    // drugsStatus is also 1.
                                    fragment.pharmaStatus = 1;
                                    fragment.couponsStatus = 1;

                                    if (fragment.drugsStatus == 1) {
                                        if (fragment.closeButton != null) {
                                            fragment.closeButton.setVisibility(View.VISIBLE);
                                        }

                                        // activate send button
                                        if (fragment.sendButton != null) {
                                            fragment.sendButton.setEnabled(true);
                                        }
                                    }
                                }
                            }
                        }.execute();
                    } else {
                        // The server reported success but sent zero pharmacies; nothing is deleted
                        // and no preference is written.
                        DownloadOptionsDialogFragment.showDownloadError(fragment, fragment.getString(R.string.unknown_error), false, errorMode);
                        if (errorMode != 1) {
                            if (fragment.pharmaCheckbox != null && fragment.pharmaCheckbox.isChecked()) {
                                DownloadOptionsDialogFragment.showDownloadError(fragment, null, false, 1);
                            }
                        }

                        fragment.pharmaStatus = 1;
                        fragment.couponsStatus = 1;

                        if (fragment.drugsStatus == 1) {
                            if (fragment.closeButton != null) {
                                fragment.closeButton.setVisibility(View.VISIBLE);
                            }

                            // activate send button
                            if (fragment.sendButton != null) {
                                fragment.sendButton.setEnabled(true);
                            }
                        }
                    }

                } else {
                    // A body whose response code is anything other than 1.
                    DownloadOptionsDialogFragment.showDownloadError(fragment, fragment.getString(R.string.unknown_error), false, errorMode);
                    if (errorMode != 1) {
                        if (fragment.pharmaCheckbox != null && fragment.pharmaCheckbox.isChecked()) {
                            DownloadOptionsDialogFragment.showDownloadError(fragment, null, false, 1);
                        }
                    }

                    fragment.pharmaStatus = 1;
                    fragment.couponsStatus = 1;

                    if (fragment.drugsStatus == 1) {
                        if (fragment.closeButton != null) {
                            fragment.closeButton.setVisibility(View.VISIBLE);
                        }

                        // activate send button
                        if (fragment.sendButton != null) {
                            fragment.sendButton.setEnabled(true);
                        }
                    }
                }

            } else {
                // A 2xx reply whose body is null.
                DownloadOptionsDialogFragment.showDownloadError(fragment, fragment.getString(R.string.unknown_error), false, errorMode);
                if (errorMode != 1) {
                    if (fragment.pharmaCheckbox != null && fragment.pharmaCheckbox.isChecked()) {
                        DownloadOptionsDialogFragment.showDownloadError(fragment, null, false, 1);
                    }
                }

                fragment.pharmaStatus = 1;
                fragment.couponsStatus = 1;

                if (fragment.drugsStatus == 1) {
                    if (fragment.closeButton != null) {
                        fragment.closeButton.setVisibility(View.VISIBLE);
                    }

                    // activate send button
                    if (fragment.sendButton != null) {
                        fragment.sendButton.setEnabled(true);
                    }
                }
            }

        } else {
            // A non-2xx HTTP status, e.g. 404 or 500; the pharmacy table and preferences stay as
            // they were.
            DownloadOptionsDialogFragment.showDownloadError(fragment, fragment.getString(R.string.unknown_error), false, errorMode);
            if (errorMode != 1) {
                if (fragment.pharmaCheckbox != null && fragment.pharmaCheckbox.isChecked()) {
                    DownloadOptionsDialogFragment.showDownloadError(fragment, null, false, 1);
                }
            }

            fragment.pharmaStatus = 1;
            fragment.couponsStatus = 1;

            if (fragment.drugsStatus == 1) {
                if (fragment.closeButton != null) {
                    fragment.closeButton.setVisibility(View.VISIBLE);
                }

                // activate send button
                if (fragment.sendButton != null) {
                    fragment.sendButton.setEnabled(true);
                }
            }
        }
    }

    // request failed
    @Override
    public void onFailure(Call<ResponsePharmacy> call, Throwable t) {
        // Called when no usable reply arrived, such as a network error or a body that could not be
        // converted. The same error handling as the other failure paths follows.
        if (!fragment.isAdded()) return;
        DownloadOptionsDialogFragment.showDownloadError(fragment, fragment.getString(R.string.unknown_error), false, errorMode);
        if (errorMode != 1) {
            if (fragment.pharmaCheckbox != null && fragment.pharmaCheckbox.isChecked()) {
                DownloadOptionsDialogFragment.showDownloadError(fragment, null, false, 1);
            }
        }

        fragment.pharmaStatus = 1;
        fragment.couponsStatus = 1;
        if (fragment.drugsStatus == 1) {
            if (fragment.closeButton != null) {
                fragment.closeButton.setVisibility(View.VISIBLE);
            }

            // activate send button
            if (fragment.sendButton != null) {
                fragment.sendButton.setEnabled(true);
            }
        }
    }
}
