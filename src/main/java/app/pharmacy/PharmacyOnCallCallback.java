/*
 * Handles the server's answer listing the pharmacies currently on call, for a
 * DownloadOptionsDialogFragment. A successful reply with response 1 and a non-empty list triggers
 * a background task. That task resets the status column of every pharmacy row to 0 and sets it to
 * 1 for each returned id. It also stores the period, begin and end strings, a fetched flag of 1
 * and the pharmaCount version. Every other outcome records a fetched flag of 0 and shows the
 * unknown-error message. Whatever happens, pharmaStatus and couponsStatus both become 1, and the
 * close and send buttons are unlocked only if drugsStatus is already 1.
 */
package app.pharmacy;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.data.ProviderContract;
import com.telnolin.cinetcore.pharmacy.ci.models.Pharmacy;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponsePharmacyOnCall;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;

public final class PharmacyOnCallCallback implements Callback<ResponsePharmacyOnCall> {
    public final DownloadOptionsDialogFragment fragment;
    /**
     * The value handed to hideProgress and showDownloadError for this download. The code treats 3
     * and 1 specially: with 3, couponsDone is marked too, and a ticked pharmaCheckbox also updates
     * 1; with 1, that extra update is skipped.
     */
    public final int mode;

    public PharmacyOnCallCallback(DownloadOptionsDialogFragment fragment, int mode) {
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public void onResponse(Call<ResponsePharmacyOnCall> apiCall, Response<ResponsePharmacyOnCall> apiResponse) {
        // An answer that reaches a screen the user has left is dropped: nothing is left to show it.
        if (!fragment.isAdded()) return;
        // A non-2xx HTTP reply goes to the final else, which is handled like onFailure.
        if (apiResponse.isSuccessful()) {
            final ResponsePharmacyOnCall pharmacyOnCall = apiResponse.body();
            if (pharmacyOnCall != null) {
                // Only response 1 is success; any other code takes the error branch below.
                if (pharmacyOnCall.response == 1) {
                    final List<Pharmacy> pharmacies = pharmacyOnCall.pharmacies;
                    // An empty list is reported as an error. The provider is not touched, so the
                    // status values already stored remain as they were.
                    if (pharmacies.size() > 0) {
                        // Taken now: the task keeps it even if the screen is left meanwhile.
                        final Context context = fragment.getContext();
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                // The context was taken when the answer arrived, so the writes
                                // finish even if the dialog is closed meanwhile.
                                if (context != null) {
                                    // Reset the status of all pharmacies, then set it for the returned ones
                                    ContentValues values = new ContentValues();
                                    // The reset must come before the per-id updates, or pharmacies
                                    // from an earlier period would keep status 1. For example,
                                    // stored rows 4, 5 and 9 and a reply with 5 and 9: all three
                                    // go to 0, then 5 and 9 go back to 1.
                                    values.put("status", 0);
                                    context.getContentResolver().update(
                                            ProviderContract.PharmacyTable.CONTENT_URI, values, null, null);

                                    values = new ContentValues();
                                    values.put("status", 1);
                                    // One update per returned pharmacy, matched on id passed as a
                                    // string selection argument. An id with no row in the table
                                    // updates nothing and raises no error.
                                    for (Pharmacy pharmacy : pharmacies) {
                                        context.getContentResolver().update(
                                                ProviderContract.PharmacyTable.CONTENT_URI,
                                                values,
                                                "id = ?",
                                                new String[]{String.valueOf(pharmacy.id)});
                                    }

                                    // On this path the preferences are written from the background
                                    // task with apply, while the error branches commit on the main
                                    // thread.
                                    if (fragment.preferences != null) {
                                        SharedPreferences.Editor editor = fragment.preferences.edit();
                                        editor.putString(context.getString(R.string.pref_key_period), pharmacyOnCall.period);
                                        editor.putString(context.getString(R.string.pref_key_begin), pharmacyOnCall.begin);
                                        editor.putString(context.getString(R.string.pref_key_end), pharmacyOnCall.end);
                                        editor.putInt(context.getString(R.string.pref_key_pharmacies_on_call_fetched), 1);
                                        // The version stored is fragment.pharmaCount, read when
                                        // the task runs.
                                        editor.putInt(context.getString(R.string.pref_key_version_pharmacies), fragment.pharmaCount);
                                        editor.apply();
                                    }
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                // The progress for mode is hidden first, then the check marks are
                                // set according to mode.
                                fragment.hideProgress(mode);

                                // With mode 3, couponsDone gets the check mark. If the pharmacy
                                // checkbox is also ticked, progress 1 is hidden and pharmaDone is
                                // checked as well, so this one reply completes both marks.
                                if (mode == 3) {
                                    ImageView done = fragment.couponsDone;
                                    if (done != null) {
                                        done.setImageResource(R.drawable.check);
                                        done.setVisibility(View.VISIBLE);
                                    }
                                    CompoundButton pharmaCheckbox = fragment.pharmaCheckbox;
                                    if (pharmaCheckbox != null && pharmaCheckbox.isChecked()) {
                                        fragment.hideProgress(1);
                                        done = fragment.pharmaDone;
                                        if (done != null) {
                                            done.setImageResource(R.drawable.check);
                                            done.setVisibility(View.VISIBLE);
                                        }
                                    }
                                } else {
                                    // Any other mode, for example 1, marks only pharmaDone.
                                    ImageView done = fragment.pharmaDone;
                                    if (done != null) {
                                        done.setImageResource(R.drawable.check);
                                        done.setVisibility(View.VISIBLE);
                                    }
                                }
                                // Both flags are set whatever the mode, so the drug callback's
                                // check of pharmaStatus and couponsStatus passes after this single
                                // reply.
                                fragment.pharmaStatus = fragment.couponsStatus = 1;
                                // If the drug download is already done, this callback finishes
                                // last and unlocks close and send. Otherwise the drug callback
                                // does so when it ends.
                                if (fragment.drugsStatus == 1) {
                                    if (fragment.closeButton != null) fragment.closeButton.setVisibility(View.VISIBLE);
                                    if (fragment.sendButton != null) fragment.sendButton.setEnabled(true);
                                }
                            }
                        }.execute();
                    } else {
                        // The fetched flag 0 is committed on the main thread, and the stored
                        // period, begin, end and version keys are left unchanged.
                        if (fragment.preferences != null) {
                            SharedPreferences.Editor editor = fragment.preferences.edit();
                            editor.putInt(fragment.getString(R.string.pref_key_pharmacies_on_call_fetched), 0);
                            editor.commit();
                        }
                        fragment.showDownloadError(fragment.getString(R.string.unknown_error), false, mode);
                        // The error for mode itself is shown just above. For any mode other than
                        // 1, a ticked pharmacy checkbox also gets an error on 1, with null passed
                        // in place of a message.
                        if (mode != 1) {
                            CompoundButton pharmaCheckbox = fragment.pharmaCheckbox;
                            if (pharmaCheckbox != null && pharmaCheckbox.isChecked()) {
                                fragment.showDownloadError(null, false, 1);
                            }
                        }
                        // Set to 1 on failure too, so a failed pharmacy download does not keep the
                        // buttons hidden once the drugs are done.
                        fragment.pharmaStatus = fragment.couponsStatus = 1;
                        if (fragment.drugsStatus == 1) {
                            if (fragment.closeButton != null) fragment.closeButton.setVisibility(View.VISIBLE);
                            if (fragment.sendButton != null) fragment.sendButton.setEnabled(true);
                        }
                    }
                } else {
                    if (fragment.preferences != null) {
                        SharedPreferences.Editor editor = fragment.preferences.edit();
                        editor.putInt(fragment.getString(R.string.pref_key_pharmacies_on_call_fetched), 0);
                        editor.commit();
                    }
                    fragment.showDownloadError(fragment.getString(R.string.unknown_error), false, mode);
                    if (mode != 1) {
                        CompoundButton pharmaCheckbox = fragment.pharmaCheckbox;
                        if (pharmaCheckbox != null && pharmaCheckbox.isChecked()) {
                            fragment.showDownloadError(null, false, 1);
                        }
                    }
                    fragment.pharmaStatus = fragment.couponsStatus = 1;
                    if (fragment.drugsStatus == 1) {
                        if (fragment.closeButton != null) fragment.closeButton.setVisibility(View.VISIBLE);
                        if (fragment.sendButton != null) fragment.sendButton.setEnabled(true);
                    }
                }
            } else {
                if (fragment.preferences != null) {
                    SharedPreferences.Editor editor = fragment.preferences.edit();
                    editor.putInt(fragment.getString(R.string.pref_key_pharmacies_on_call_fetched), 0);
                    editor.commit();
                }
                fragment.showDownloadError(fragment.getString(R.string.unknown_error), false, mode);
                if (mode != 1) {
                    CompoundButton pharmaCheckbox = fragment.pharmaCheckbox;
                    if (pharmaCheckbox != null && pharmaCheckbox.isChecked()) {
                        fragment.showDownloadError(null, false, 1);
                    }
                }
                fragment.pharmaStatus = fragment.couponsStatus = 1;
                if (fragment.drugsStatus == 1) {
                    if (fragment.closeButton != null) fragment.closeButton.setVisibility(View.VISIBLE);
                    if (fragment.sendButton != null) fragment.sendButton.setEnabled(true);
                }
            }
        } else {
            // Non-2xx HTTP reply. The body is not read.
            if (fragment.preferences != null) {
                SharedPreferences.Editor editor = fragment.preferences.edit();
                editor.putInt(fragment.getString(R.string.pref_key_pharmacies_on_call_fetched), 0);
                editor.commit();
            }
            fragment.showDownloadError(fragment.getString(R.string.unknown_error), false, mode);
            if (mode != 1) {
                CompoundButton pharmaCheckbox = fragment.pharmaCheckbox;
                if (pharmaCheckbox != null && pharmaCheckbox.isChecked()) {
                    fragment.showDownloadError(null, false, 1);
                }
            }
            fragment.pharmaStatus = fragment.couponsStatus = 1;
            if (fragment.drugsStatus == 1) {
                if (fragment.closeButton != null) fragment.closeButton.setVisibility(View.VISIBLE);
                if (fragment.sendButton != null) fragment.sendButton.setEnabled(true);
            }
        }
    }

    /**
     * The throwable is never inspected. Handling is identical to the failure branches of onResponse.
     */
    @Override
    public void onFailure(Call<ResponsePharmacyOnCall> apiCall, Throwable throwable) {
        if (!fragment.isAdded()) return;
        if (fragment.preferences != null) {
            SharedPreferences.Editor editor = fragment.preferences.edit();
            editor.putInt(fragment.getString(R.string.pref_key_pharmacies_on_call_fetched), 0);
            editor.commit();
        }
        fragment.showDownloadError(fragment.getString(R.string.unknown_error), false, mode);
        // Same extra error for 1 as in the onResponse failure branches, only when mode is not 1
        // and the pharmacy checkbox is ticked.
        if (mode != 1) {
            CompoundButton pharmaCheckbox = fragment.pharmaCheckbox;
            if (pharmaCheckbox != null && pharmaCheckbox.isChecked()) {
                fragment.showDownloadError(null, false, 1);
            }
        }
        fragment.pharmaStatus = fragment.couponsStatus = 1;
        if (fragment.drugsStatus == 1) {
            if (fragment.closeButton != null) fragment.closeButton.setVisibility(View.VISIBLE);
            if (fragment.sendButton != null) fragment.sendButton.setEnabled(true);
        }
    }
}
