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

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Downloads the drug list in two steps. DrugsUpdateConfigCallback reads the version, and DrugsUpdateCallback
 * imports the drugs and updates these views and preferences.
 */
public class DrugsUpdateFragment extends AppCompatDialogFragment {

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
    public int drugsVersion;

    public static void showError(final DrugsUpdateFragment fragment, final String errorMsg) {
        // The views are null until onCreateView() binds them; before that, the error is not shown.
        if (fragment.progressLayout != null && fragment.errorText != null && fragment.retryLayout != null) {
            fragment.progressLayout.setVisibility(View.GONE);
            fragment.errorText.setText(errorMsg);
            fragment.retryLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mark drugs as being NOT fetched.
     */
    public static void markDrugsNotFetched(final DrugsUpdateFragment fragment) {
        // Only the fetched flag is reset; the stored drugs version is left as it was.
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(fragment.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(fragment.getString(R.string.pref_key_drugs_fetched), 0);
        editor.apply();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
                // A retry restarts from the config, so drugsVersion is refreshed before the drugs
                // request.
                fetchConfig();
            }

        });

        // Fetch API resources
        fetchConfig();

        return view;
    }

    /**
     * Fetch drugs config.
     */
    public final void fetchConfig() {
        // Requires onCreateView() to have bound the views; called earlier, this throws NullPointerException.
        progressLayout.setVisibility(View.VISIBLE);
        retryLayout.setVisibility(View.GONE);

        // Fetch config
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.MINUTES;
        clientBuilder.connectTimeout(3, unit);
        clientBuilder.readTimeout(3, unit);
        OkHttpClient httpClient = clientBuilder.build();
        Retrofit.Builder apiBuilder = new Retrofit.Builder();
        apiBuilder.baseUrl(getString(R.string.base_url));
        apiBuilder.addConverterFactory(GsonConverterFactory.create());
        apiBuilder.client(httpClient);
        // A new client and service are built on every attempt and replace apiService, which
        // DrugsUpdateCallback's request is sent through.
        apiService = apiBuilder.build().create(PharmacyApi.class);
        apiService.getConfig("v2").enqueue(new DrugsUpdateConfigCallback(this));
    }
}
