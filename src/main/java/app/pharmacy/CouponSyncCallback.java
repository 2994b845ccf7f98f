/*
 * Handles the reply to the coupons download. A reply counts as good only when it is 2xx, has a
 * body with response == 1 and holds at least one coupon. A good reply replaces the coupon table on
 * a background thread. Only when every row is inserted are the fetched flag and the coupon version
 * saved and the townships request started. Every other outcome shows the error, sets pharmaStatus
 * and couponsStatus to 1 and, if drugsStatus is already 1, shows the close button and enables
 * send. All state read or written lives on the shared DownloadOptionsDialogFragment, which must
 * still be added for anything to run.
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
import com.telnolin.cinetcore.pharmacy.ci.models.Coupon;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseCoupon;

import java.util.List;
import java.util.Vector;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback for the coupons download request
 */
public final class CouponSyncCallback implements Callback<ResponseCoupon> {

    /**
     * There is no errorMode here. Errors always use mode 3, and a checked pharmacy box adds a
     * mode-1 error in every failure path.
     */
    public final DownloadOptionsDialogFragment fragment;

    /**
     * The fragment is held by reference, so each status field, checkbox and button is read from it
     * at the moment the reply arrives, not when the request was made.
     */
    public CouponSyncCallback(DownloadOptionsDialogFragment fragment) {
        this.fragment = fragment;
    }

    // request completed
    @Override
    public void onResponse(Call<ResponseCoupon> call, Response<ResponseCoupon> response) {
        // An answer that reaches a screen the user has left is dropped: nothing is left to show it.
        if (!fragment.isAdded()) return;
        // A non-2xx HTTP status never reaches the body and goes straight to the last error branch.
        if (response.isSuccessful()) {
            final ResponseCoupon data = response.body();

            // A 2xx reply can still arrive without a body; that case is handled as an error
            // further down.
            if (data != null) {

                // Success is signalled inside the body by response == 1. Any other value, e.g. 0,
                // is treated as a failure even though the HTTP call itself succeeded.
                if (data.response == 1) {
                    List<Coupon> coupons = data.coupons;

                    // Only id and name are kept for each coupon. The vector is sized to the list,
                    // so three coupons give three rows without regrowth.
                    final Vector<ContentValues> valuesList = new Vector<>(coupons.size());

                    for (Coupon coupon : coupons) {
                        ContentValues values = new ContentValues();

                        values.put("id", coupon.id);
                        values.put("name", coupon.name);

                        valuesList.add(values);
                    }

                    // An empty coupon list is handled as a failure, so the table is only ever
                    // cleared inside this branch, when replacement rows exist.
                    if (valuesList.size() > 0) {
                        // Taken now: the task keeps it even if the screen is left meanwhile.
                        final Context context = fragment.getContext();
                        new AsyncTask<Void, Void, Integer>() {

                            @Override
                            protected Integer doInBackground(Void... params) {
                                ContentResolver contentResolver = context.getContentResolver();
                                // The null selection matches every row, so all stored coupons are
                                // removed before the insert and the table ends up holding this
                                // download only.
                                contentResolver.delete(ProviderContract.CouponTable.CONTENT_URI, null, null);

                                ContentValues[] contentValues = new ContentValues[valuesList.size()];
                                valuesList.toArray(contentValues);

                                // bulkInsert returns how many rows the provider took in;
                                // onPostExecute compares that count with the number of rows sent.
                                return context.getContentResolver().bulkInsert(ProviderContract.CouponTable.CONTENT_URI, contentValues);
                            }

                            @Override
                            protected void onPostExecute(Integer result) {
                                // Checked again because the screen may have been left while the
                                // database work ran in the background.
                                if (!fragment.isAdded()) return;
                                // The Integer result is unboxed and compared with the int size: 5
                                // sent and 5 inserted succeed, 4 of 5 count as failure.
                                if (result == valuesList.size()) {
                                    SharedPreferences preferences = fragment.preferences;
                                    if (preferences != null) {
                                        SharedPreferences.Editor editor = preferences.edit();
                                        // commit() writes synchronously, so the fetched flag and
                                        // the version taken from couponsCount are stored before
                                        // the townships request is started.
                                        editor.putInt(fragment.getString(R.string.pref_key_coupons_fetched), 1);
                                        editor.putInt(fragment.getString(R.string.pref_key_version_coupons), fragment.couponsCount);
                                        editor.commit();
                                    }

                                    // Townships are only requested after a full insert; mode 3 is
                                    // handed on so that step reports its errors in the same mode
                                    // as this one.
                                    fragment.apiService.fetchTownships(
                                                    "v2",
                                                    fragment.getContext().getPackageName())
                                            .enqueue(new TownshipCallback(fragment, 3));
                                } else {
                                    SharedPreferences preferences = fragment.preferences;
                                    if (preferences != null) {
                                        SharedPreferences.Editor editor = preferences.edit();
                                        // A short insert resets the fetched flag to 0; the stored
                                        // version key is left as it was.
                                        editor.putInt(fragment.getString(R.string.pref_key_coupons_fetched), 0);
                                        editor.commit();
                                    }

                                    // The error text goes out in mode 3. When the pharmacy box is
                                    // checked, a second call with null text in mode 1 follows.
                                    DownloadOptionsDialogFragment.showDownloadError(fragment, fragment.getString(R.string.unknown_error), false, 3);
                                    if (fragment.pharmaCheckbox != null && fragment.pharmaCheckbox.isChecked()) {
                                        DownloadOptionsDialogFragment.showDownloadError(fragment, null, false, 1);
                                    }

                                    // Both pharmaStatus and couponsStatus become 1. The close
                                    // button and send button are only changed when drugsStatus is
                                    // 1 as well; otherwise they are left as they are.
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
                        // Reached when the server reported success but sent zero coupons; nothing
                        // is deleted and no preference is written.
                        DownloadOptionsDialogFragment.showDownloadError(fragment, fragment.getString(R.string.unknown_error), false, 3);
                        if (fragment.pharmaCheckbox != null && fragment.pharmaCheckbox.isChecked()) {
                            DownloadOptionsDialogFragment.showDownloadError(fragment, null, false, 1);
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
                    DownloadOptionsDialogFragment.showDownloadError(fragment, fragment.getString(R.string.unknown_error), false, 3);
                    if (fragment.pharmaCheckbox != null && fragment.pharmaCheckbox.isChecked()) {
                        DownloadOptionsDialogFragment.showDownloadError(fragment, null, false, 1);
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
                DownloadOptionsDialogFragment.showDownloadError(fragment, fragment.getString(R.string.unknown_error), false, 3);
                if (fragment.pharmaCheckbox != null && fragment.pharmaCheckbox.isChecked()) {
                    DownloadOptionsDialogFragment.showDownloadError(fragment, null, false, 1);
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
            // A non-2xx HTTP status, e.g. 404 or 500; the coupon table and preferences are not
            // touched.
            DownloadOptionsDialogFragment.showDownloadError(fragment, fragment.getString(R.string.unknown_error), false, 3);
            if (fragment.pharmaCheckbox != null && fragment.pharmaCheckbox.isChecked()) {
                DownloadOptionsDialogFragment.showDownloadError(fragment, null, false, 1);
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
    public void onFailure(Call<ResponseCoupon> call, Throwable t) {
        // Called when no usable reply arrived, such as a network error or a body that could not be
        // converted. Like the other error paths, it leaves the table and preferences untouched.
        if (!fragment.isAdded()) return;
        DownloadOptionsDialogFragment.showDownloadError(fragment, fragment.getString(R.string.unknown_error), false, 3);
        if (fragment.pharmaCheckbox != null && fragment.pharmaCheckbox.isChecked()) {
            DownloadOptionsDialogFragment.showDownloadError(fragment, null, false, 1);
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
