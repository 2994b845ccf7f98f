/*
 * Decides at launch which remote data must be downloaded before MainActivity opens, using integer
 * flags stored in the default SharedPreferences. loadData reads the saved period and the
 * subscription state. An empty period starts the township, pharmacy and on-call sequence in
 * startInitialFetch. A subscriber with an unfetched coupons or drugs flag starts a config request
 * or the drugs download instead. Each network path first calls createApiService, which shows the
 * progress bar, hides the retry layout and rebuilds the Retrofit service. fetchDrugs replaces the
 * drug table through the content provider, and the static helpers each write one flag.
 */
package com.telnolin.cinetcore.pharmacy.ci;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnolin.cinetcore.pharmacy.ci.data.ProviderContract;
import com.telnolin.cinetcore.pharmacy.ci.models.Drug;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseConfig;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseDrug;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.OkHttpClient;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import app.pharmacy.ui.CouponSyncCallback;
import app.pharmacy.ui.CouponSyncMainCallback;
import app.pharmacy.ui.PharmacyApi;
import app.pharmacy.ui.PharmacyLoadCallback;
import app.pharmacy.ui.PharmacyOnCallLoader;
import app.pharmacy.ui.RetryClickListener;
import app.pharmacy.ui.TownshipLoadCallback;

/**
 * Shows a progress bar or a retry layout while the start-up requests run, then opens MainActivity;
 * its views, preferences and service are public fields, and the activity itself is handed to every
 * callback and to the retry listener.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * progressBarLayout is made visible by createApiService and hidden on success or failure;
     * retryLayout takes its place whenever a drugs request fails.
     */
    public LinearLayout progressBarLayout, retryLayout;
    /**
     * Receives the unknown_error string on every failure path in fetchDrugs.
     */
    public TextView errorText;
    public Button retryButton;
    /**
     * Assigned in onCreate before loadData runs; loadData and startInitialFetch read the period,
     * the subscription state and every fetched flag from it.
     */
    public SharedPreferences preferences;
    /**
     * Set by the config response inside fetchDrugs(true) or CouponSyncCallback. It is held in a
     * field so the nested drugs callback can save it later.
     */
    public int drugsVersion;
    /**
     * Both versions start at INITIAL_VERSION, which is 0.
     */
    public int couponsVersion = INITIAL_VERSION;
    public int pharmaciesVersion = INITIAL_VERSION;
    public static final int INITIAL_VERSION = 0;

    /**
     * Re-read from preferences on each loadData call, so a retry uses the latest stored value.
     */
    public boolean subscribed;

    /**
     * Rebuilt by createApiService; fetchDrugs uses it without checking, so createApiService must
     * have run before fetchDrugs is called.
     */
    public PharmacyApi apiService;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Orientation and theme are set before super.onCreate and setContentView so that the
        // layout is inflated with this theme.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTheme(R.style.AppThemeWithColor_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Mobile Ads SDK initialization, done only once
        MobileAds.initialize(this);

        // The views are looked up only after setContentView, because the layout is not attached
        // before that call.
        progressBarLayout = findViewById(R.id.progressbar_layout);
        retryLayout = findViewById(R.id.retry_layout);
        retryButton = findViewById(R.id.retry);
        errorText = findViewById(R.id.error);
        retryButton.setOnClickListener(new RetryClickListener(SplashActivity.this));

        // Must be assigned before loadData, which reads from it straight away.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        loadData();
    }

    /**
     * The start-up decision: first run, subscriber sync or straight to MainActivity. The retry
     * button calls it again, so the step that failed is the one repeated.
     */
    public final void loadData() {
        // The empty default also covers a missing key, so a first install always takes the
        // initial-fetch branch; any stored period skips it.
        String period = preferences.getString(getString(R.string.pref_key_period), "");
        subscribed = preferences.getBoolean(getString(R.string.pref_key_subscribed), false);

        if (period.isEmpty()) {

            startInitialFetch();

        } else {
            if (subscribed) {

                // Missing flags read as 0. For example, drugs 1 and coupons 0 leads to
                // CouponSyncMainCallback, drugs 0 and coupons 1 leads to fetchDrugs(true), and
                // both 1 opens MainActivity.
                int drugsFetched = preferences.getInt(getString(R.string.pref_key_drugs_fetched), 0);
                int couponsFetched = preferences.getInt(getString(R.string.pref_key_coupons_fetched), 0);

                // The both-zero case has to be tested first, otherwise the coupons-only branch
                // below would catch it and the drugs would not be synced by CouponSyncCallback.
                if (couponsFetched == 0 && drugsFetched == 0) {

                    //coupons and drugs need sync
                    createApiService();
                    //call configs first
                    apiService.getConfig("v2").enqueue(new CouponSyncCallback(SplashActivity.this));
                } else if (couponsFetched == 0) {
                    //coupons need sync
                    createApiService();
                    // Only the config request starts here; the coupon step is left to
                    // CouponSyncMainCallback, which receives the activity.
                    apiService.getConfig("v2").enqueue(new CouponSyncMainCallback(SplashActivity.this));
                } else if (drugsFetched == 0) {
                    //drugs need sync
                    createApiService();

                    // True makes fetchDrugs read the config first, because nothing earlier on this
                    // path has set drugsVersion.
                    fetchDrugs(true);
                } else {
                    //coupons and drugs are up to date
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    // Both flags are 1, so no request is made and createApiService is not called.
                    startActivity(intent);
                }
            } else {
                //non subscribed
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                // Unsubscribed users skip coupon and drug sync whatever their flags hold.
                startActivity(intent);
            }
        }
    }

    /**
     * Starts exactly one request per call, at the first step whose flag is 0: townships, then
     * pharmacies, then the config handled by PharmacyOnCallLoader. For example, townships 1 and
     * pharmacies 0 sends only the pharmacies request, so a retry resumes at the step that failed.
     */
    public final void startInitialFetch() {
        createApiService();

        int townshipsFetched = preferences.getInt(getString(R.string.pref_key_townships_fetched), 0);
        int pharmaciesFetched = preferences.getInt(getString(R.string.pref_key_pharmacies_fetched), 0);

        if (townshipsFetched == 0) {
            apiService.fetchTownships("v2", "com.telnolin.cinetcore.pharmacy.ci").enqueue(new TownshipLoadCallback(SplashActivity.this));
        } else if (pharmaciesFetched == 0) {
            apiService.fetchPharmacies("v2", "com.telnolin.cinetcore.pharmacy.ci").enqueue(new PharmacyLoadCallback(SplashActivity.this));
        } else {
            // Both earlier steps are recorded as done, so only the config request remains.
            apiService.getConfig("v2").enqueue(new PharmacyOnCallLoader(SplashActivity.this));

        }

    }

    /**
     * With syncConfig true, the config is read first, and on success both the drugs-fetched flag
     * and the drugs version are saved. With syncConfig false, only the drugs list is fetched and
     * the drugs version set by CouponSyncCallback is saved with the flag. Every failure path sets the drugs flag back to
     * 0, hides the progress bar and shows the retry layout with the generic error.
     */
    public final void fetchDrugs(boolean syncConfig) {
        // In both branches the Retrofit callbacks run on the Android main thread, so they can
        // change views directly.
        if (syncConfig) {
            apiService.getConfig("v2").enqueue(new Callback<ResponseConfig>() {
                @Override
                public void onResponse(Call<ResponseConfig> apiCall, Response<ResponseConfig> apiResponse) {
                    if (apiResponse.isSuccessful()) {
                        ResponseConfig resp = apiResponse.body();
                        if (resp != null) {
                            // Only a non-null body of a 2xx response whose response field is 1
                            // counts as success; every other case resets the drugs flag and shows
                            // the retry layout.
                            if (resp.response == 1) {
                                // The version is held in the field here but written to preferences
                                // only after the insert count matches, so a failed download leaves
                                // the stored version unchanged.
                                drugsVersion = Integer.valueOf(resp.drugs);

                                // The drugs request is chained inside the config success branch,
                                // so it starts only after a usable config has arrived.
                                apiService.fetchDrugs("v2", "com.telnolin.cinetcore.pharmacy.ci").enqueue(new Callback<ResponseDrug>() {
                                    @Override
                                    public void onResponse(Call<ResponseDrug> apiCall, Response<ResponseDrug> apiResponse) {
                                        if (apiResponse.isSuccessful()) {
                                            ResponseDrug resp = apiResponse.body();
                                            if (resp != null) {
                                                if (resp.response == 1) {

                                                    List<Drug> drugs = resp.drugs;

                                                    // Each Drug becomes one ContentValues row with id,
                                                    // name and price. The vector is sized to the list
                                                    // and is final so that the AsyncTask below can read
                                                    // it.
                                                    final Vector<ContentValues> drugValueVector = new Vector<ContentValues>(drugs.size());
                                                    ContentValues drugValues = null;

                                                    for (Drug drug : drugs) {

                                                        drugValues = new ContentValues();

                                                        drugValues.put("id", drug.id);
                                                        drugValues.put("name", drug.name);
                                                        drugValues.put("price", drug.price);

                                                        drugValueVector.add(drugValues);
                                                    }


                                                    // An empty list is treated as a failure, so the
                                                    // existing drug table is never cleared when the
                                                    // server sends no drugs.
                                                    if (drugValueVector.size() > 0) {

                                                        // The provider work runs in doInBackground, off the
                                                        // main thread, and onPostExecute returns to the main
                                                        // thread to update views and preferences.
                                                        new AsyncTask() {
                                                            @Override
                                                            public Object doInBackground(Object[] objects) {

                                                                int result = 0;

                                                                // The delete runs before the insert and passes no
                                                                // selection, so the table is replaced rather than
                                                                // merged, and rows missing from the new list
                                                                // disappear.
                                                                getContentResolver().delete(ProviderContract.DrugTable.CONTENT_URI, null, null);

                                                                ContentValues[] insertValuesArray = new ContentValues[drugValueVector.size()];
                                                                drugValueVector.toArray(insertValuesArray);

                                                                // Because result starts at 0, it ends up equal to
                                                                // the row count returned by bulkInsert.
                                                                result += getContentResolver().bulkInsert(ProviderContract.DrugTable.CONTENT_URI, insertValuesArray);

                                                                return result;
                                                            }

                                                            @Override
                                                            public void onPostExecute(Object o) {
                                                                // Unboxes the Integer returned by doInBackground.
                                                                // With 250 rows sent, 250 inserted counts as
                                                                // success; 249 resets the flag and shows retry, and
                                                                // the 249 rows stay until the next attempt deletes
                                                                // them.
                                                                int fetched = (int) o;
                                                                if (fetched == drugValueVector.size()) {

                                                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this).edit();

                                                                    // The flag and the version go through one editor and
                                                                    // one apply, so both are written together.
                                                                    editor.putInt(getString(R.string.pref_key_drugs_fetched), 1);
                                                                    editor.putInt(getString(R.string.pref_key_version_drugs), drugsVersion);

                                                                    editor.apply();

                                                                    // The progress bar is hidden before MainActivity
                                                                    // starts.
                                                                    progressBarLayout.setVisibility(View.GONE);
                                                                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                                                                    startActivity(intent);
                                                                } else {
                                                                    // Flag 0 means the next loadData sees the drugs as
                                                                    // unsynced and repeats this download.
                                                                    setDrugsFetched(SplashActivity.this, 0);
                                                                    progressBarLayout.setVisibility(View.GONE);
                                                                    errorText.setText(getString(R.string.unknown_error));
                                                                    retryLayout.setVisibility(View.VISIBLE);
                                                                }
                                                            }
                                                        }.execute();
                                                    } else {
                                                        // No rows were built, so nothing was deleted; only
                                                        // the flag and the views change.
                                                        setDrugsFetched(SplashActivity.this, 0);
                                                        progressBarLayout.setVisibility(View.GONE);
                                                        errorText.setText(getString(R.string.unknown_error));
                                                        retryLayout.setVisibility(View.VISIBLE);
                                                    }
                                                } else {
                                                    setDrugsFetched(SplashActivity.this, 0);
                                                    progressBarLayout.setVisibility(View.GONE);
                                                    errorText.setText(getString(R.string.unknown_error));
                                                    retryLayout.setVisibility(View.VISIBLE);
                                                }
                                            } else {
                                                setDrugsFetched(SplashActivity.this, 0);
                                                progressBarLayout.setVisibility(View.GONE);
                                                errorText.setText(getString(R.string.unknown_error));
                                                retryLayout.setVisibility(View.VISIBLE);
                                            }
                                        } else {
                                            setDrugsFetched(SplashActivity.this, 0);
                                            progressBarLayout.setVisibility(View.GONE);
                                            errorText.setText(getString(R.string.unknown_error));
                                            retryLayout.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ResponseDrug> apiCall, Throwable throwable) {
                                        setDrugsFetched(SplashActivity.this, 0);
                                        progressBarLayout.setVisibility(View.GONE);
                                        errorText.setText(getString(R.string.unknown_error));
                                        retryLayout.setVisibility(View.VISIBLE);
                                    }
                                });

                            } else {
                                // The config arrived but its response field is not 1, so the drugs
                                // request is never sent.
                                setDrugsFetched(SplashActivity.this, 0);
                                progressBarLayout.setVisibility(View.GONE);
                                errorText.setText(getString(R.string.unknown_error));
                                retryLayout.setVisibility(View.VISIBLE);
                            }

                        } else {
                            setDrugsFetched(SplashActivity.this, 0);
                            progressBarLayout.setVisibility(View.GONE);
                            errorText.setText(getString(R.string.unknown_error));
                            retryLayout.setVisibility(View.VISIBLE);
                        }

                    } else {
                        setDrugsFetched(SplashActivity.this, 0);
                        progressBarLayout.setVisibility(View.GONE);
                        errorText.setText(getString(R.string.unknown_error));
                        retryLayout.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailure(Call<ResponseConfig> apiCall, Throwable throwable) {
                    // Transport failures such as a timeout or no network end here, with the same
                    // reset as the response-level failures.
                    setDrugsFetched(SplashActivity.this, 0);
                    progressBarLayout.setVisibility(View.GONE);
                    errorText.setText(getString(R.string.unknown_error));
                    retryLayout.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // drugsVersion was set by CouponSyncCallback from the config it just read.
            apiService.fetchDrugs("v2", "com.telnolin.cinetcore.pharmacy.ci").enqueue(new Callback<ResponseDrug>() {
                @Override
                public void onResponse(Call<ResponseDrug> apiCall, Response<ResponseDrug> apiResponse) {
                    // Same checks and row building as the nested drugs callback above, without the
                    // config request in front of it.
                    if (apiResponse.isSuccessful()) {
                        ResponseDrug resp = apiResponse.body();
                        if (resp != null) {
                            if (resp.response == 1) {

                                List<Drug> drugs = resp.drugs;

                                final Vector<ContentValues> drugValueVector = new Vector<ContentValues>(drugs.size());
                                ContentValues drugValues = null;

                                for (Drug drug : drugs) {

                                    drugValues = new ContentValues();

                                    drugValues.put("id", drug.id);
                                    drugValues.put("name", drug.name);
                                    drugValues.put("price", drug.price);

                                    drugValueVector.add(drugValues);
                                }


                                // As above, an empty list goes to the failure path and leaves the
                                // table untouched.
                                if (drugValueVector.size() > 0) {

                                    new AsyncTask() {
                                        @Override
                                        public Object doInBackground(Object[] objects) {

                                            int result = 0;

                                            // Clears the drug table before the insert, exactly as
                                            // in the syncConfig branch.
                                            getContentResolver().delete(ProviderContract.DrugTable.CONTENT_URI, null, null);

                                            ContentValues[] insertValuesArray = new ContentValues[drugValueVector.size()];
                                            drugValueVector.toArray(insertValuesArray);

                                            result += getContentResolver().bulkInsert(ProviderContract.DrugTable.CONTENT_URI, insertValuesArray);

                                            return result;
                                        }

                                        @Override
                                        public void onPostExecute(Object o) {
                                            int fetched = (int) o;
                                            if (fetched == drugValueVector.size()) {

                                                // The flag and the version are written by two
                                                // separate apply calls to the same default
                                                // preferences file that the preferences field refers
                                                // to.
                                                setDrugsFetched(SplashActivity.this, 1);
                                                preferences.edit().putInt(getString(R.string.pref_key_version_drugs), drugsVersion).apply();

                                                progressBarLayout.setVisibility(View.GONE);
                                                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                                                startActivity(intent);

                                            } else {
                                                // A count mismatch resets the flag so that a retry
                                                // downloads the drugs again.
                                                setDrugsFetched(SplashActivity.this, 0);
                                                progressBarLayout.setVisibility(View.GONE);
                                                errorText.setText(getString(R.string.unknown_error));
                                                retryLayout.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }.execute();
                                } else {
                                    setDrugsFetched(SplashActivity.this, 0);
                                    progressBarLayout.setVisibility(View.GONE);
                                    errorText.setText(getString(R.string.unknown_error));
                                    retryLayout.setVisibility(View.VISIBLE);
                                }
                            } else {
                                setDrugsFetched(SplashActivity.this, 0);
                                progressBarLayout.setVisibility(View.GONE);
                                errorText.setText(getString(R.string.unknown_error));
                                retryLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            setDrugsFetched(SplashActivity.this, 0);
                            progressBarLayout.setVisibility(View.GONE);
                            errorText.setText(getString(R.string.unknown_error));
                            retryLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        setDrugsFetched(SplashActivity.this, 0);
                        progressBarLayout.setVisibility(View.GONE);
                        errorText.setText(getString(R.string.unknown_error));
                        retryLayout.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailure(Call<ResponseDrug> apiCall, Throwable throwable) {
                    // Reached on transport errors, including a timeout after the three-minute
                    // limits set in createApiService.
                    setDrugsFetched(SplashActivity.this, 0);
                    progressBarLayout.setVisibility(View.GONE);
                    errorText.setText(getString(R.string.unknown_error));
                    retryLayout.setVisibility(View.VISIBLE);

                }
            });
        }
    }

    public final void createApiService() {
        // Every network path starts here, so the spinner is shown and a retry layout left over
        // from an earlier failure is hidden before the new request starts.
        progressBarLayout.setVisibility(View.VISIBLE);
        retryLayout.setVisibility(View.GONE);

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.MINUTES;
        // Three-minute connect and read timeouts mean a stalled server keeps the spinner up for
        // that long before onFailure runs.
        clientBuilder.connectTimeout(3, unit);
        clientBuilder.readTimeout(3, unit);
        OkHttpClient client = clientBuilder.build();

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        // The base URL comes from a string resource; Retrofit's builder needs one before build.
        retrofitBuilder.baseUrl(getString(R.string.base_url));
        // The converter is added before the client is attached, and both must be in place before
        // retrofitBuilder.build() builds the instance.
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
        retrofitBuilder.client(client);

        Retrofit retrofit = retrofitBuilder.build();
        // A new service replaces the field on each call, and all later requests go through it.
        apiService = retrofit.create(PharmacyApi.class);
    }

    /**
     * Each static helper writes one int flag to the default preferences with apply, which updates
     * the in-memory values at once and writes to disk in the background.
     */
    public static void setTownshipsFetched(SplashActivity context, int isFetched) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.putInt(context.getString(R.string.pref_key_townships_fetched), isFetched);

        editor.apply();
    }

    public static void setPharmaciesFetched(SplashActivity context, int isFetched) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.putInt(context.getString(R.string.pref_key_pharmacies_fetched), isFetched);

        editor.apply();
    }

    /**
     * Always writes 0 to the on-call flag; there is no parameter for 1.
     */
    public static void resetPharmaciesOnCallFetched(SplashActivity context) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.putInt(context.getString(R.string.pref_key_pharmacies_on_call_fetched), 0);

        editor.apply();
    }

    /**
     * fetchDrugs calls this with 0 on every failure path and with 1 on success in the syncConfig
     * false branch.
     */
    public static void setDrugsFetched(SplashActivity context, int isFetched) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.putInt(context.getString(R.string.pref_key_drugs_fetched), isFetched);

        editor.apply();
    }

    /**
     * Writes 0 to the coupons flag, the value loadData checks when deciding whether coupons need a
     * sync.
     */
    public static void resetCouponsFetched(SplashActivity context) {
        SharedPreferences preferences = null;
        SharedPreferences.Editor editor = null;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();

        editor.putInt(context.getString(R.string.pref_key_coupons_fetched), 0);

        editor.apply();
    }
}
