/*
 * Shows a progress layout while the config request runs and switches to an error text with a retry
 * button when ConfigCallback reports a failure. loadConfig builds a fresh Retrofit service into
 * apiService on each attempt, and the callbacks reuse it for the requests that follow. The static
 * helpers reset or store fetched-item counters in the default shared preferences. showFetchError
 * switches the layout to its error state.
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

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Non-dismissable dialog that loads the server config, then chains the coupon fetch.
 * pharmaciesVersion and couponsVersion hold the versions from that config.
 */
public class UpdateFragment extends AppCompatDialogFragment {
    /**
     * Package-visible so the callbacks can issue the follow-up requests on the same client.
     */
    PharmacyApi apiService;
    private static final int DEFAULT_CODE = 0;
    LinearLayout progressLayout;
    private LinearLayout retryLayout;
    private Button retryButton;
    private TextView errorView;
    TextView successView;
    int pharmaciesVersion;
    int couponsVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays non-cancelable while loading; the callbacks turn cancelation back on after an
        // error.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update, container, false);
        progressLayout = (LinearLayout) view.findViewById(R.id.progressbar_layout);
        retryLayout = (LinearLayout) view.findViewById(R.id.retry_layout);
        retryButton = (Button) view.findViewById(R.id.retry);
        errorView = (TextView) view.findViewById(R.id.error);
        successView = (TextView) view.findViewById(R.id.success);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadConfig();
            }
        });

        // The request starts each time the view is created, including when it is recreated after a
        // configuration change.
        loadConfig();
        return view;
    }

    private void loadConfig() {
        // Restores the loading state left by a failed attempt before the new request goes out.
        progressLayout.setVisibility(View.VISIBLE);
        retryLayout.setVisibility(View.GONE);

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.MINUTES;
        clientBuilder.connectTimeout(3, unit);
        clientBuilder.readTimeout(3, unit);
        OkHttpClient client = clientBuilder.build();
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(getString(R.string.base_url));
        builder.addConverterFactory(GsonConverterFactory.create());
        builder.client(client);
        apiService = builder.build().create(PharmacyApi.class);
        // The reply arrives in ConfigCallback, which drops it if the fragment is no longer added.
        apiService.getConfig("v2").enqueue(new ConfigCallback(this));
    }

    /**
     * Sets the coupon, pharmacy and on-call pharmacy counters to 0 in one asynchronous apply.
     */
    public static void resetFetchedCounters(UpdateFragment fragment) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(fragment.getString(R.string.pref_key_coupons_fetched), 0);
        editor.putInt(fragment.getString(R.string.pref_key_pharmacies_fetched), 0);
        editor.putInt(fragment.getString(R.string.pref_key_pharmacies_on_call_fetched), 0);
        editor.apply();
    }

    /**
     * Sets only the on-call pharmacy counter to 0.
     */
    public static void resetPharmaciesOnCallFetched(UpdateFragment fragment) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(fragment.getString(R.string.pref_key_pharmacies_on_call_fetched), 0);
        editor.putInt(fragment.getString(R.string.pref_key_pharmacies_on_call_fetched), 0);
        editor.apply();
    }

    /**
     * Stores count as the pharmacy counter, replacing any earlier value.
     */
    public static void savePharmaciesFetched(UpdateFragment fragment, int count) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(fragment.getString(R.string.pref_key_pharmacies_fetched), count);
        editor.apply();
    }

    /**
     * Does nothing when any of the three views is still null, which is the case before
     * onCreateView has run.
     */
    public static void showFetchError(UpdateFragment fragment, String error) {
        if (fragment.progressLayout != null && fragment.errorView != null && fragment.retryLayout != null) {
            fragment.progressLayout.setVisibility(View.GONE);
            fragment.errorView.setText(error);
            fragment.retryLayout.setVisibility(View.VISIBLE);
        }
    }
}
