/*
 * Runs a dialog where the user picks which content sections (pharmacies, drugs, coupons) to
 * download, then drives the download from a config request. Pressing send locks the dialog, shows
 * a spinner for each checked section, builds a Retrofit client and calls getConfig first. Only a
 * config answer whose response equals 1 stores the three counts and starts the section fetches,
 * each handed to a callback class that receives this fragment. Those callbacks and the error path
 * share the public view, count and status fields. hideProgress and showDownloadError reset the
 * spinners, icons and buttons for one section or for all.
 */
package app.pharmacy;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialogFragment;

import app.pharmacy.ui.PharmacyApi;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DownloadOptionsDialogFragment extends AppCompatDialogFragment {
    /**
     * Assigned 0 in the static initializer rather than inline, so by the language rules it is not
     * a compile-time constant and reads of it are not inlined into other classes.
     */
    public static final int STATE_IDLE;

    public CheckBox pharmaCheckbox;
    public CheckBox drugsCheckbox;
    public CheckBox couponsCheckbox;
    public Button sendButton;
    public ProgressBar pharmaProgress;
    public ProgressBar drugsProgress;
    public ProgressBar couponsProgress;
    public ImageView pharmaDone;
    public ImageView drugsDone;
    public ImageView couponsDone;
    public ImageButton closeButton;

    /**
     * Built anew on each send click; apiService is kept in a field so the config response handler
     * can send the section fetches with the same client.
     */
    public Retrofit retrofit;
    public PharmacyApi apiService;
    public SharedPreferences preferences;
    /**
     * Counts are filled from the config response. Each status is 0 for a section requested in the
     * current send and 1 for one not requested; drugs and coupons start at 1 when the user is not
     * subscribed.
     */
    public int pharmaCount;
    public int pharmaStatus;
    public int drugsCount;
    public int drugsStatus;
    public int couponsCount;
    public int couponsStatus;

    static{
        STATE_IDLE =
        0;
    }

    /**
     * Marks one section as failed: it hides the spinner through hideProgress, puts the error
     * drawable on the done icon, toasts msg when there is a context and msg is non-empty, and with
     * showCloseBtn true hands the close and send buttons back. Type 1 is pharmacies, 2 drugs and 3
     * coupons. Type 0 hides all three spinners but sets no icon, since no branch matches it.
     * Example: progressType 2 hides drugsProgress and shows download_error on drugsDone.
     */
    public static void showDownloadError(DownloadOptionsDialogFragment dialog, String msg, boolean showCloseBtn, int progressType) {
        dialog.hideProgress(progressType);
        if (progressType == 1) {
            if (dialog.pharmaDone != null) {
                dialog.pharmaDone.setImageResource(R.drawable.download_error);
                dialog.pharmaDone.setVisibility(View.VISIBLE);
            }
        }

        if (progressType == 2) {
            if (dialog.drugsDone != null) {
                dialog.drugsDone.setImageResource(R.drawable.download_error);
                dialog.drugsDone.setVisibility(View.VISIBLE);
            }
        }

        if (progressType == 3) {
            if (dialog.couponsDone != null) {
                dialog.couponsDone.setImageResource(R.drawable.download_error);
                dialog.couponsDone.setVisibility(View.VISIBLE);
            }
        }

        if (dialog.getContext() != null && msg != null && !msg.isEmpty())
            Toast.makeText(dialog.getContext(), msg, Toast.LENGTH_SHORT).show();

        // With false, close stays hidden and send stays disabled, as the send click left them.
        if (showCloseBtn) {
            if (dialog.closeButton != null)
                dialog.closeButton.setVisibility(View.VISIBLE);
            if (dialog.sendButton != null)
                dialog.sendButton.setEnabled(true);
        }
    }

    /**
     * Instance form of the static method above, for callers that already hold this fragment.
     */
    public final void showDownloadError(String msg, boolean showCloseBtn, int progressType) {
        showDownloadError(this, msg, showCloseBtn, progressType);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // dialog style 1 with the default theme
        setStyle(STYLE_NO_TITLE, 0);
        // Back presses and outside touches no longer dismiss the dialog, which leaves the close
        // button as the user's way out.
        setCancelable(false);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        View view =
        inflater.inflate(R.layout.fragment_update_all, container, false);

        // Views are bound only here, so these fields stay null until the view exists; both helpers
        // null-check them.
        pharmaCheckbox = (CheckBox)view.findViewById(R.id.checkbox_pharma);
        drugsCheckbox = (CheckBox)view.findViewById(R.id.checkbox_drugs);
        couponsCheckbox = (CheckBox)view.findViewById(R.id.checkbox_coupons);
        sendButton = (Button) view.findViewById(R.id.send);
        pharmaProgress = (ProgressBar) view.findViewById(R.id.progressbar_pharma);
        drugsProgress = (ProgressBar) view.findViewById(R.id.progressbar_drugs);
        couponsProgress = (ProgressBar) view.findViewById(R.id.progressbar_coupons);
        pharmaDone = (ImageView) view.findViewById(R.id.done_pharma);
        drugsDone = (ImageView) view.findViewById(R.id.done_drugs);
        couponsDone = (ImageView) view.findViewById(R.id.done_coupons);
        closeButton = (ImageButton) view.findViewById(R.id.close);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // cancel() still closes the dialog in code; setCancelable(false) only blocks the
                // back press and outside touches.
                DownloadOptionsDialogFragment.this.getDialog().cancel();
            }
        });

        preferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        // Without a subscription only pharmacies can be chosen: the drugs and coupons boxes are
        // disabled and their statuses set to 1, meaning not requested.
        boolean subscribed = preferences.getBoolean(getString(R.string.pref_key_subscribed), false);
        if (!subscribed) {
            couponsCheckbox.setEnabled(false);
            drugsCheckbox.setEnabled(false);
            drugsStatus = 1;
            couponsStatus = 1;
        }

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Locks the dialog first so a second run cannot start while requests are pending,
                // and clears the done icons left by an earlier run.
                closeButton.setVisibility(View.GONE);
                sendButton.setEnabled(false);
                pharmaDone.setVisibility(View.GONE);
                drugsDone.setVisibility(View.GONE);
                couponsDone.setVisibility(View.GONE);

                // Each checked section shows its spinner and gets status 0, and each unchecked one
                // gets 1. Example: with only drugs checked, pharmaStatus is 1, drugsStatus 0 and
                // couponsStatus 1.
                if (pharmaCheckbox.isChecked() || drugsCheckbox.isChecked() || couponsCheckbox.isChecked()) {
                    if (pharmaCheckbox.isChecked()) {
                        pharmaProgress.setVisibility(View.VISIBLE);
                        pharmaStatus = 0;
                    } else {
                        pharmaStatus = 1;
                    }
                    if (drugsCheckbox.isChecked()) {
                        drugsProgress.setVisibility(View.VISIBLE);
                        drugsStatus = 0;
                    } else {
                        drugsStatus = 1;
                    }
                    if (couponsCheckbox.isChecked()) {
                        couponsProgress.setVisibility(View.VISIBLE);
                        couponsStatus = 0;
                    } else {
                        couponsStatus = 1;
                    }
                    // Three-minute connect and read timeouts; a request that runs past them ends
                    // in onFailure.
                    OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
                    TimeUnit unit = TimeUnit.MINUTES;
                    httpClientBuilder.connectTimeout(3, unit);
                    httpClientBuilder.readTimeout(3, unit);
                    OkHttpClient httpClient = httpClientBuilder.build();

                    Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
                    // The base URL comes from a string resource, and Gson maps the response bodies
                    // onto the model classes.
                    retrofitBuilder.baseUrl(getString(R.string.base_url));
                    retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
                    retrofitBuilder.client(httpClient);
                    retrofit = retrofitBuilder.build();
                    apiService = retrofit.create(PharmacyApi.class);
                    // The config request runs first, and the section downloads start only from its
                    // success branch, so a failed config fetches nothing.
                    apiService.getConfig("v2").enqueue(new Callback<ResponseConfig>() {
                        @Override
                        public final void onResponse(Call<ResponseConfig> call, Response<ResponseConfig> response) {
                            // An answer that reaches a dialog the user has left is dropped.
                            if (!isAdded()) return;
                            // A non-2xx status, an empty body or a response other than 1 all lead
                            // to the same error path: every spinner hidden (type 0), a generic
                            // error toast, and close and send handed back.
                            if (response.isSuccessful()) {
                                ResponseConfig mresponse = response.body();
                                if (mresponse != null) {
                                    // Si la réponse est OK
                                    if (mresponse.response == 1) {
                                        // The server's counts are stored on the fragment before
                                        // any section fetch starts.
                                        pharmaCount = Integer.valueOf(mresponse.pharma);
                                        couponsCount = Integer.valueOf(mresponse.coupons);
                                        drugsCount = Integer.valueOf(mresponse.drugs);
                                        if (preferences != null) {
                                            if (pharmaCheckbox != null && couponsCheckbox != null) {
                                                // Coupons come first: with coupons checked only
                                                // fetchCoupons is sent here. fetchTownships starts
                                                // here only when coupons is unchecked and pharmacies
                                                // is checked, and its callback gets type 1, the
                                                // pharmacy section.
                                                if (couponsCheckbox.isChecked()) {
                                                    apiService.fetchCoupons("v2", getContext().getPackageName()).enqueue(new CouponSyncCallback(DownloadOptionsDialogFragment.this));
                                                } else if (pharmaCheckbox.isChecked()) {
                                                    apiService.fetchTownships("v2", getContext().getPackageName()).enqueue(new TownshipCallback(DownloadOptionsDialogFragment.this, 1));
                                                }
                                            }

                                            // Drugs are requested on their own, alongside
                                            // whichever of the other two started above.
                                            if (drugsCheckbox != null && drugsCheckbox.isChecked())
                                                apiService.fetchDrugs("v2", getContext().getPackageName()).enqueue(new DrugsCallback(DownloadOptionsDialogFragment.this));
                                        }
                                    } else {
                                        // Si la réponse est KO
                                        showDownloadError(DownloadOptionsDialogFragment.this, getString(R.string.unknown_error),
                                                true /* show close button */, 0 /* hide progress for all */);
                                    }
                                } else {
                                    // Si la réponse est KO
                                    showDownloadError(DownloadOptionsDialogFragment.this, getString(R.string.unknown_error),
                                            true /* show close button */, 0 /* hide progress for all */);
                                }
                            } else {
                                // Si la réponse est KO
                                showDownloadError(DownloadOptionsDialogFragment.this, getString(R.string.unknown_error),
                                        true /* show close button */, 0 /* hide progress for all */);
                            }
                        }

                        @Override
                        public final void onFailure(Call<ResponseConfig> call, Throwable mThrowable) {
                            // Network errors and timeouts take the same error path as a bad
                            // answer, after the same detached-fragment check.
                            if (!isAdded()) return;
                            // KO
                            showDownloadError(DownloadOptionsDialogFragment.this, getString(R.string.unknown_error),
                                    true /* show close button */, 0 /* hide progress for all */);
                        }
                    });
                } else {
                    // Nothing was checked, so the lock taken above is undone and a toast asks for
                    // at least one section.
                    if (getContext() != null)
                        Toast.makeText(getContext(), "Vous devez sélectionner au moins un contenu à télécharger.", Toast.LENGTH_SHORT).show();
                    if (closeButton != null)
                        closeButton.setVisibility(View.VISIBLE);
                    if (sendButton != null)
                        sendButton.setEnabled(true);
                }
            }
        });

        return (view);
    }

    /**
     * Hides the spinner of one section (1 pharmacies, 2 drugs, 3 coupons), or of all three for 0;
     * any other value does nothing. Each view is null-checked because the fields are set only in
     * onCreateView.
     */
    public final void hideProgress( int type) {
        if (type == 0) {
            if (pharmaProgress != null)
                pharmaProgress.setVisibility(View.GONE);
            if (drugsProgress != null)
                drugsProgress.setVisibility(View.GONE);
            if (couponsProgress != null)
                couponsProgress.setVisibility(View.GONE);
        } else if (type == 1) {
            if (pharmaProgress != null)
                pharmaProgress.setVisibility(View.GONE);
        } else if (type == 2) {
            if (drugsProgress != null)
                drugsProgress.setVisibility(View.GONE);
        } else if (type == 3) {
            if (couponsProgress != null)
                couponsProgress.setVisibility(View.GONE);
        }
    }
}
