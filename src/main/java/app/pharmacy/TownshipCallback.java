package app.pharmacy;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.data.ProviderContract;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseTownship;
import com.telnolin.cinetcore.pharmacy.ci.models.Township;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;
import java.util.Vector;

/**
 * Handles the township download. On success it replaces the local township table and then starts
 * the pharmacy download. Every failure path shows an error, marks the pharmacy and coupon statuses
 * 1, and re-enables the dialog only once drugsStatus is also 1.
 */
public final class TownshipCallback implements Callback<ResponseTownship>{
    public final DownloadOptionsDialogFragment fragment;

    /**
     * Passed unchanged to showDownloadError and to PharmacySyncCallback. When it is not 1, an
     * error is also shown in section 1 if pharmaCheckbox is checked.
     */
    public final int mode;

    public TownshipCallback (DownloadOptionsDialogFragment fragment, final int mode) {
        this.fragment = fragment;
        this.mode = mode;
    }

    /**
     * Five outcomes lead to the same error handling: unsuccessful response, null body, response
     * code other than 1, empty list, and incomplete insert. Only the last one writes the fetched
     * flag.
     */
    @Override
    public void onResponse(final Call<ResponseTownship> call, final Response<ResponseTownship> response) {
        // An answer that reaches a screen the user has left is dropped: nothing is left to show it.
        if (!fragment.isAdded()) return;
        if (response.isSuccessful()) {
            if (response.body() != null) {
                final ResponseTownship response_data = response.body();
                // A response code of 1 is the only value treated as success.
                if (response_data.response == 1) {

                    final List<Township> townships = response_data.townships;
                    // Sized to the list. The vector is read again in doInBackground and in
                    // onPostExecute.
                    final Vector<ContentValues> cv_vector = new Vector<>(townships.size());
                    ContentValues township_value;

                    // convert the townships to ContentValues to use in bulk operations
                    for (Township township: townships) {
                        // A fresh ContentValues for each row, because the vector keeps references.
                        // Reusing one instance would make every row a copy of the last township.
                        township_value = new ContentValues();
                        township_value.put("id", township.id);
                        township_value.put("name", township.name);
                        township_value.put("city_id", township.city_id);
                        cv_vector.add(township_value);
                    }

                    // An empty list counts as a failure. Nothing is deleted then, so the existing
                    // township rows stay.
                    if (cv_vector.size() > 0) {
                        /*
                            delete the older data and insert the new data into the database on a background thread
                         */
                        // Taken now: the task keeps it even if the screen is left meanwhile.
                        final Context context = fragment.getContext();
                        AsyncTask<Void, Void, Integer> data_insertion = new AsyncTask<Void, Void, Integer>() {
                            // Delete runs before insert, so the table ends up holding only this
                            // response's townships. Both calls happen off the main thread.
                            @Override
                            protected Integer doInBackground(final Void... params) {
                                //first delete the older contents from database if any.
                                context.getContentResolver().delete (
                                    ProviderContract.TownshipTable.CONTENT_URI, null, null
                                );
                                final ContentValues[] cv_array = new ContentValues[cv_vector.size()];
                                cv_vector.toArray(cv_array);
                                // Returns the row count reported by the provider, and
                                // onPostExecute compares it with the number of townships sent.
                                return context.getContentResolver().bulkInsert (
                                        ProviderContract.TownshipTable.CONTENT_URI, cv_array
                                );
                            }

                            // Runs on the main thread, so the views below can be touched. Success
                            // means every row was inserted. For example, 40 sent and 38 inserted
                            // is treated as a failure.
                            @Override
                            protected void onPostExecute (final Integer rows_inserted){
                                if (!fragment.isAdded()) return;
                                // if bulkInsert successful then proceed to pharmacies sync
                                if (rows_inserted == cv_vector.size()) {
                                    if (fragment.preferences != null) {
                                        // save the fetch status to Shared Preferences
                                        final SharedPreferences.Editor prefs_editor = fragment.preferences.edit();
                                        // The flag is set to 1 only after a complete insert.
                                        // commit() writes synchronously, so the flag is stored
                                        // before the pharmacy request below is sent with the same
                                        // mode.
                                        prefs_editor.putInt(fragment.getString(R.string.pref_key_townships_fetched), 1);
                                        prefs_editor.commit();
                                    }

                                    // proceed to pharmacies download
                                    fragment.apiService.fetchPharmacies("v2", fragment.getContext().getPackageName())
                                            .enqueue(new PharmacySyncCallback(fragment, mode));

                                } else {
                                    if (fragment.preferences != null) {
                                        // save the fetch status to Shared Preferences
                                        final SharedPreferences.Editor prefs_editor = fragment.preferences.edit();
                                        // Reset to 0 so a partly filled table is not recorded as
                                        // fetched.
                                        prefs_editor.putInt(fragment.getString(R.string.pref_key_townships_fetched), 0);
                                        prefs_editor.commit();
                                    }
                                    // something went wrong during data insertion.
                                    // show the error message
                                    DownloadOptionsDialogFragment.showDownloadError (
                                        fragment, fragment.getString(R.string.unknown_error), false, mode
                                    );

                                    /*
                                        if mode is not 1 then show the message in the
                                        pharmacies section too if pharmaCheckbox is checked
                                    */
                                    if (mode != 1) {
                                        if (fragment.pharmaCheckbox != null && fragment.pharmaCheckbox.isChecked()) {
                                            // A null message is passed for section 1, whatever
                                            // mode this callback was created with.
                                            DownloadOptionsDialogFragment.showDownloadError (
                                                fragment, null, false, 1
                                            );
                                        }
                                    }

                                    /*
                                        set the pharma and coupons statuses to 1 and if the
                                        drugs status is already 1 then show the close button
                                        and re-enable the send button.
                                    */
                                    fragment.pharmaStatus = 1;
                                    // The pharmacy request is never sent on these paths, so both
                                    // statuses are set to 1 here.
                                    fragment.couponsStatus = 1;
                                    // The close and send buttons come back only when the drugs
                                    // section has also reached status 1. Otherwise that section's
                                    // own handling does it later.
                                    if (fragment.drugsStatus == 1) {
                                        if (fragment.closeButton != null) {
                                            fragment.closeButton.setVisibility(View.VISIBLE);
                                        }
                                        if (fragment.sendButton != null) {
                                            fragment.sendButton.setEnabled(true);
                                        }
                                    }
                                }
                            }
                        };

                        data_insertion.execute();

                    } else {
                        // no townships were received.
                        // show the error message
                        DownloadOptionsDialogFragment.showDownloadError (
                            fragment, fragment.getString(R.string.unknown_error), false, mode
                        );

                        /*
                            if mode is not 1 then show the message in the
                            pharmacies section too if pharmaCheckbox is checked
                        */
                        if (mode != 1) {
                            if (fragment.pharmaCheckbox != null && fragment.pharmaCheckbox.isChecked()) {
                                DownloadOptionsDialogFragment.showDownloadError (
                                    fragment, null, false, 1
                                );
                            }
                        }

                        /*
                            set the pharma and coupons statuses to 1 and if the
                            drugs status is already 1 then show the close button
                            and re-enable the send button.
                        */
                        fragment.pharmaStatus = 1;
                        fragment.couponsStatus = 1;
                        if (fragment.drugsStatus == 1) {
                            if (fragment.closeButton != null) {
                                fragment.closeButton.setVisibility(View.VISIBLE);
                            }
                            if (fragment.sendButton != null) {
                                fragment.sendButton.setEnabled(true);
                            }
                        }
                    }

                } else {
                    // the response data doesn't have success response.
                    // show the error message
                    DownloadOptionsDialogFragment.showDownloadError(
                        fragment, fragment.getString(R.string.unknown_error), false, mode
                    );

                    /*
                        if mode is not 1 then show the message in the
                        pharmacies section too if pharmaCheckbox is checked
                    */
                    if (mode != 1) {
                        // Same handling as the other failure branches. The townships fetched flag
                        // is left as it was.
                        if (fragment.pharmaCheckbox != null && fragment.pharmaCheckbox.isChecked()) {
                            DownloadOptionsDialogFragment.showDownloadError (
                                fragment, null, false, 1
                            );
                        }
                    }

                    /*
                        set the pharma and coupons statuses to 1 and if the
                        drugs status is already 1 then show the close button
                        and re-enable the send button to let the user
                        retry the download.
                    */
                    fragment.pharmaStatus = 1;
                    fragment.couponsStatus = 1;
                    if (fragment.drugsStatus == 1) {
                        if (fragment.closeButton != null) {
                            fragment.closeButton.setVisibility(View.VISIBLE);
                        }
                        if (fragment.sendButton != null) {
                            fragment.sendButton.setEnabled(true);
                        }
                    }
                }

            } else {
                // the response data is null.
                // show the error message
                DownloadOptionsDialogFragment.showDownloadError(
                    fragment, fragment.getString(R.string.unknown_error), false, mode
                );

                /*
                    if mode is not 1 then show the message in the
                    pharmacies section too if pharmaCheckbox is checked
                */
                if (mode != 1) {
                    // A successful response with no body is handled the same way.
                    if (fragment.pharmaCheckbox != null && fragment.pharmaCheckbox.isChecked()) {
                        DownloadOptionsDialogFragment.showDownloadError (
                            fragment, null, false, 1
                        );
                    }
                }

                /*
                    set the pharma and coupons statuses to 1 and if the
                    drugs status is already 1 then show the close button
                    and re-enable the send button to let the user
                    retry the download.
                */
                fragment.pharmaStatus = 1;
                fragment.couponsStatus = 1;
                if (fragment.drugsStatus == 1) {
                    if (fragment.closeButton != null) {
                        fragment.closeButton.setVisibility(View.VISIBLE);
                    }
                    if (fragment.sendButton != null) {
                        fragment.sendButton.setEnabled(true);
                    }
                }
            }

        } else {
            // unsuccessful response received.
            // show the error message
            DownloadOptionsDialogFragment.showDownloadError(
                fragment, fragment.getString(R.string.unknown_error), false, mode
            );

            /*
                if mode is not 1 then show the message in the
                pharmacies section too if pharmaCheckbox is checked
            */
            if (mode != 1) {
                // An unsuccessful response is handled like every other failure.
                if (fragment.pharmaCheckbox != null && fragment.pharmaCheckbox.isChecked()) {
                    DownloadOptionsDialogFragment.showDownloadError (
                        fragment, null, false, 1
                    );
                }
            }

            /*
                set the pharma and coupons statuses to 1 and if the
                drugs status is already 1 then show the close button
                and re-enable the send button to let the user
                retry the download.
            */
            fragment.pharmaStatus = 1;
            fragment.couponsStatus = 1;
            if (fragment.drugsStatus == 1) {
                if (fragment.closeButton != null) {
                    fragment.closeButton.setVisibility(View.VISIBLE);
                }
                if (fragment.sendButton != null) {
                    fragment.sendButton.setEnabled(true);
                }
            }
        }
    }

    /**
     * A failed call never reaches onResponse, so it repeats the same error handling and status
     * updates.
     */
    @Override
    public void onFailure(final Call<ResponseTownship> call, final Throwable e) {
        if (!fragment.isAdded()) return;
        // Error occurred, show the error message
        DownloadOptionsDialogFragment.showDownloadError(
            fragment, fragment.getString(R.string.unknown_error), false, mode
        );

        /*
            if mode is not 1 then show the message in the
            pharmacies section too if pharmaCheckbox is checked
        */
        if (mode != 1) {
            if (fragment.pharmaCheckbox != null && fragment.pharmaCheckbox.isChecked()) {
                DownloadOptionsDialogFragment.showDownloadError (
                    fragment, null, false, 1
                );
            }
        }

        /*
            set the pharma and coupons statuses to 1 and if the
            drugs status is already 1 then show the close button
            and re-enable the send button to let the user
            retry the download.
        */
        fragment.pharmaStatus = 1;
        fragment.couponsStatus = 1;
        if (fragment.drugsStatus == 1) {
            if (fragment.closeButton != null) {
                fragment.closeButton.setVisibility(View.VISIBLE);
            }
            if (fragment.sendButton != null) {
                fragment.sendButton.setEnabled(true);
            }
        }
    }
}
