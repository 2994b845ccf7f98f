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

import app.pharmacy.ui.PharmacyApi;

import com.telnolin.cinetcore.pharmacy.ci.R;

import java.util.concurrent.TimeUnit;

/**
 * Downloads the drug list in two steps. ConfigCallback2 reads the version, and DrugsCallback2
 * imports the drugs and updates these views and preferences.
 */
public class DrugsUpdateFragment extends f.u_2 {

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
        // The views are null until M() binds them; before that, the error is not shown.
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
                PreferenceManager.getDefaultSharedPreferences(fragment.q());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(fragment.E(R.string.pref_key_drugs_fetched), 0);
        editor.apply();
    }

    @Override
    public final void L(Bundle savedInstanceState) {
        super.L(savedInstanceState);
        t0(false);
    }

    @Override
    public final View M(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
        // Requires M() to have bound the views; called earlier, this throws NullPointerException.
        progressLayout.setVisibility(View.VISIBLE);
        retryLayout.setVisibility(View.GONE);

        // Fetch config
        q8.v_2.a_2 clientBuilder = new q8.v_2.a_2();
        TimeUnit unit = TimeUnit.MINUTES;
        clientBuilder.a();
        clientBuilder.b();
        q8.v_2 httpClient = new q8.v_2(clientBuilder);
        e9.c0_2.a_2 apiBuilder = new e9.c0_2.a_2();
        apiBuilder.a();
        apiBuilder.d.add(f9.a_2.c());
        apiBuilder.b = httpClient;
        // A new client and service are built on every attempt and replace apiService, which
        // DrugsCallback2's request is sent through.
        apiService = (PharmacyApi) apiBuilder.b().b();
        apiService.getConfig("v2").B(new ConfigCallback2(this));
    }
}
