/*
 * Registers the device with the server by reading the saved FCM token and other stored
 * preferences, then sending them in one blocking addDevice call through a Retrofit client built on
 * each run. A token shorter than 152 characters ends the work as a failure before any network
 * call. The email, the five per-category fetched counters and the on-call begin and end dates come
 * from default shared preferences. Only a 2xx HTTP status counts as success; any other status or
 * an IOException returns Result.failure, so WorkManager does not retry this run.
 */
package com.telnolin.cinetcore.pharmacy.ci.workers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telnolin.cinetcore.pharmacy.ci.R;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.pharmacy.ui.PharmacyApi;

import okhttp3.OkHttpClient;

/**
 * Registers this device with the API
 */

public class AddDeviceWorker extends Worker {

    public PharmacyApi api;
    public Context context;
    public SharedPreferences preferences;

    public AddDeviceWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        // Preferences are loaded once here and read again in doWork.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public final Result doWork() {
        // A token that was never saved comes back as "" and fails the check below.
        String token = preferences.getString(context.getString(R.string.pref_key_fcm_token), "");
        // Only proceed with a full-length FCM token
        if (TextUtils.isEmpty(token) || token.length() < 152) return Result.failure();

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // Connect and read each wait up to three minutes, so a stalled network can hold the worker
        // that long.
        clientBuilder.connectTimeout(3, TimeUnit.MINUTES);
        clientBuilder.readTimeout(3, TimeUnit.MINUTES);
        OkHttpClient client = clientBuilder.build();

        Retrofit.Builder apiBuilder = new Retrofit.Builder();
        apiBuilder.baseUrl(context.getString(R.string.base_url));
        apiBuilder.addConverterFactory(GsonConverterFactory.create());
        apiBuilder.client(client);

        // The API is rebuilt on every run from the base_url string resource.
        api = apiBuilder.build().create(PharmacyApi.class);

        // Used only for the operator name sent with the device details.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            // execute() blocks, which is allowed because doWork runs on a WorkManager background
            // thread; counters that were never saved are sent as 0 and missing dates as "".
            Response response = api.addDevice(
                    "v2",
                    token,
                    74,
                    telephonyManager.getNetworkOperatorName(),
                    Build.BRAND + " " + Build.MODEL,
                    Build.VERSION.RELEASE,
                    preferences.getString(context.getString(R.string.pref_key_email), ""),
                    preferences.getInt(context.getString(R.string.pref_key_townships_fetched), 0),
                    preferences.getInt(context.getString(R.string.pref_key_pharmacies_fetched), 0),
                    preferences.getInt(context.getString(R.string.pref_key_pharmacies_on_call_fetched), 0),
                    preferences.getInt(context.getString(R.string.pref_key_drugs_fetched), 0),
                    preferences.getInt(context.getString(R.string.pref_key_coupons_fetched), 0),
                    preferences.getString(context.getString(R.string.pref_key_begin), ""),
                    preferences.getString(context.getString(R.string.pref_key_end), ""),
                    "com.telnolin.cinetcore.pharmacy.ci"
            ).execute();
            // Only the HTTP status is checked, so a 2xx reply counts as success whatever its body
            // holds.
            if (response.isSuccessful())
                return Result.success();

            return Result.failure();

        } catch (IOException e) {
            // String.valueOf turns a null exception message into the text "null".
            Log.e("AddDeviceWorker", String.valueOf(e.getLocalizedMessage()));
            return Result.failure();
        }
    }
}
