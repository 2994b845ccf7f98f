/*
 * Runs a non-cancelable dialog that starts downloading pharmacy data with a config request.
 * onCreateView binds the progress, retry, error and success views, then calls fetchConfig.
 * fetchConfig shows the progress layout, builds a Retrofit service with three-minute connect and
 * read timeouts, and enqueues getConfig("v2") with a PharmacyConfigCallback that holds this
 * fragment. The retry button runs fetchConfig again. The static helpers take the fragment
 * explicitly: showError swaps the progress layout for the retry layout and shows a message, and
 * markPharmaciesNotFetched resets the fetched flag in the default shared preferences.
 */
package app.pharmacy;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import app.pharmacy.ui.PharmacyApi;

import com.telnolin.cinetcore.pharmacy.ci.R;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.concurrent.TimeUnit;

public class PharmaciesUpdateFragment extends AppCompatDialogFragment {

    public static final int INITIAL_VERSION = 0;
    // View holders
    public LinearLayout progressLayout;
    public LinearLayout retryLayout;
    public TextView successText;
    public TextView errorText;
    public Button retryButton;
    // API
    public PharmacyApi apiService;
    // Current data version
    public int pharmaciesVersion;

    /**
     * It only changes views, so it must run on the main thread.
     */
    public static void showError(final PharmaciesUpdateFragment fragment, final String errorMsg) {
        // The views are null until onCreateView() binds them; before that, the error is not shown.
        if (fragment.progressLayout != null && fragment.errorText != null && fragment.retryLayout != null) {
            fragment.progressLayout.setVisibility(View.GONE);
            fragment.errorText.setText(errorMsg);
            fragment.retryLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mark pharmacies as being NOT fetched.
     */
    public static void markPharmaciesNotFetched(final PharmaciesUpdateFragment fragment) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(fragment.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // This is the same key that PharmaciesUpdateOnCallCallback sets to 1 after a successful import.
        // The version key is left untouched.
        editor.putInt(fragment.getString(R.string.pref_key_pharmacies_on_call_fetched), 0);
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and taps outside the dialog do not dismiss it.
        setCancelable(false);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the same layout and view ids as the drugs update dialog.
        View view = inflater.inflate(R.layout.fragment_update, container, false);
        progressLayout = view.findViewById(R.id.progressbar_layout);
        retryLayout = view.findViewById(R.id.retry_layout);
        retryButton = view.findViewById(R.id.retry);
        errorText = view.findViewById(R.id.error);
        successText = view.findViewById(R.id.success);

        // Retry button listener
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchConfig();
            }
        });

        // Fetch API resources
        fetchConfig();

        return view;
    }

    /**
     * Fetch pharmacies config.
     */
    public final void fetchConfig() {
        // Requires onCreateView() to have bound the views; called earlier, this throws
        // NullPointerException.
        progressLayout.setVisibility(View.VISIBLE);
        retryLayout.setVisibility(View.GONE);

        // Fetch config
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // A call can wait up to three minutes to connect and another three minutes for each read.
        TimeUnit unit = TimeUnit.MINUTES;
        clientBuilder.connectTimeout(3, unit);
        clientBuilder.readTimeout(3, unit);
        OkHttpClient httpClient = clientBuilder.build();
        Retrofit.Builder apiBuilder = new Retrofit.Builder();
        apiBuilder.baseUrl(getString(R.string.base_url));
        apiBuilder.addConverterFactory(GsonConverterFactory.create());
        apiBuilder.client(httpClient);
        // apiService is replaced on every attempt, so after a retry it refers to the newest
        // service.
        apiService = apiBuilder.build().create(PharmacyApi.class);
        // enqueue sends the request asynchronously, and on Android Retrofit calls
        // PharmacyConfigCallback, which is given this fragment, on the main thread.
        apiService.getConfig("v2").enqueue(new PharmacyConfigCallback(this));
    }
}
