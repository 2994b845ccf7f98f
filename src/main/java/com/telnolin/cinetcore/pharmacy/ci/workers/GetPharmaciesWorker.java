/*
 * Runs as a WorkManager job that replaces the local pharmacy table with the full server list and
 * then refreshes the on-call status. doWork posts an ongoing notification, builds the Retrofit
 * client, downloads the list, deletes all rows through the content provider and bulk-inserts the
 * new ones. After a complete insert it chains into fetchConfig, which reads the current version,
 * and then into fetchPharmaciesOnCall, which marks the on-call rows and stores period, version and
 * the on-call flag. WorkManager receives the result of the last step reached, so a list stored
 * successfully can still end as Failure. Two preference flags track progress, one for the list and
 * one for the on-call status, and list failures clear both. Unlike GetPharmaciesOnCallWorker, no
 * version comparison is made here: each successful list run downloads the on-call list.
 */
package com.telnolin.cinetcore.pharmacy.ci.workers;

import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.SplashActivity;
import com.telnolin.cinetcore.pharmacy.ci.data.ProviderContract;
import com.telnolin.cinetcore.pharmacy.ci.models.Pharmacy;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseConfig;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponsePharmacy;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponsePharmacyOnCall;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import app.pharmacy.ui.PharmacyApi;

import okhttp3.OkHttpClient;

import java.io.IOException;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class GetPharmaciesWorker extends Worker {
    /**
     * Context from WorkManager, used for resources, preferences, the content resolver and the
     * notification service.
     */
    public Context appContext;
    /**
     * Every post of this worker uses id 1, so each message replaces the last. It differs from the
     * id 5 of GetPharmaciesOnCallWorker, so both workers' notifications can be visible at once.
     */
    public int notificationId = 1;
    /**
     * Built in doWork and reused by showNotification across the list, config and on-call steps.
     */
    public NotificationCompat.Builder notificationBuilder;
    public NotificationManager notificationManager;
    /**
     * Set in doWork; fetchConfig and fetchPharmaciesOnCall use it, so they must run after doWork.
     */
    public PharmacyApi apiService;

    public GetPharmaciesWorker(Context context, WorkerParameters params) {
        super(context, params);
        appContext = context;
    }

    @Override
    public final ListenableWorker.Result doWork() {
        Intent intent = new Intent(appContext, SplashActivity.class);
        // Tapping the notification opens SplashActivity and clears activities above it;
        // FLAG_ONE_SHOT lets the PendingIntent fire once.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // On O and later the update_content channel supplies importance and sound, so defaults and
        // priority are set only in the older branch.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            notificationBuilder = new NotificationCompat.Builder(appContext, "update_content");
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            notificationBuilder.setContentTitle("Pharmacy CI");
            notificationBuilder.setContentText(appContext.getString(R.string.download_pharmacies_list));
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setContentIntent(pendingIntent);
        }else{
            notificationBuilder = new NotificationCompat.Builder(appContext, "");
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            notificationBuilder.setContentTitle("Pharmacy CI");
            notificationBuilder.setContentText(appContext.getString(R.string.download_pharmacies_list));
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setContentIntent(pendingIntent);
        }
        notificationManager.notify(notificationId, notificationBuilder.build());

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.MINUTES;
        // Three-minute limits apply to every request in the chain; a timeout surfaces as an
        // IOException.
        clientBuilder.connectTimeout(3, unit);
        clientBuilder.readTimeout(3, unit);
        OkHttpClient client = clientBuilder.build();
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl(appContext.getString(R.string.base_url));
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
        retrofitBuilder.client(client);
        apiService = retrofitBuilder.build().create(PharmacyApi.class);

        try {
            // Synchronous call; the worker thread blocks until the list arrives or the request
            // fails.
            Response<ResponsePharmacy> httpResponse = apiService.fetchPharmacies("v2", "com.telnolin.cinetcore.pharmacy.ci").execute();
            if (httpResponse.isSuccessful()) {
                ResponsePharmacy response = httpResponse.body();
                // Empty body: setPharmaciesFetched(0) clears both the list flag and the on-call
                // flag.
                if (response == null) {
                    setPharmaciesFetched(0);
                    showNotification(appContext.getString(R.string.download_pharmacies_error));
                    return new ListenableWorker.Result.Failure();
                }
                if (response.response == 1) {
                    List<Pharmacy> pharmacies = response.pharmacies;
                    // An empty list fails before the delete below, so the existing table is kept
                    // as it was.
                    if (pharmacies.size() != 0) {
                        // Capacity is set to the list size; one ContentValues per pharmacy is
                        // added in server order.
                        Vector<ContentValues> cVVector = new Vector<ContentValues>(pharmacies.size());

                        for (Pharmacy pharmacy : pharmacies) {
                            ContentValues pharmacieValues = new ContentValues();

                            // These are the columns written for each row. status is not among
                            // them; fetchPharmaciesOnCall sets it later through fetchConfig.
                            pharmacieValues.put("id", pharmacy.id);
                            pharmacieValues.put("name", pharmacy.name);
                            pharmacieValues.put("lat", pharmacy.lat);
                            pharmacieValues.put("lng", pharmacy.lng);
                            pharmacieValues.put("address", pharmacy.address);
                            pharmacieValues.put("contacts", pharmacy.contacts);
                            pharmacieValues.put("township", pharmacy.township);
                            pharmacieValues.put("city", pharmacy.city);
                            pharmacieValues.put("coupons", pharmacy.coupons);
                            pharmacieValues.put("township_id", pharmacy.township_id);

                            cVVector.add(pharmacieValues);
                        }

                        // Replace the whole pharmacy table with the downloaded list
                        appContext.getContentResolver().delete(ProviderContract.PharmacyTable.CONTENT_URI, null, null);

                        ContentValues[] cvArray = new ContentValues[cVVector.size()];
                        cVVector.toArray(cvArray);
                        // The returned count is compared with the number of rows prepared, to
                        // detect a partial insert.
                        int insertResult = appContext.getContentResolver().bulkInsert(ProviderContract.PharmacyTable.CONTENT_URI, cvArray);
                        // E.g. 120 pharmacies sent and 118 reported inserted: both flags become 0,
                        // and the worker fails without reaching the on-call step.
                        if (insertResult != cVVector.size()) {
                            setPharmaciesFetched(0);
                            showNotification(appContext.getString(R.string.download_pharmacies_error));
                            return new ListenableWorker.Result.Failure();
                        }
                        // Marks the list as stored; the on-call flag keeps its previous value
                        // until the on-call step writes it.
                        setPharmaciesFetched(1);

                        // Both steps post under notificationId, so this success text is replaced
                        // by the on-call outcome once the chain finishes.
                        showNotification(appContext.getString(R.string.download_pharmacies_success));

                        // From here the worker's result is whatever the config and on-call chain
                        // returns.
                        return fetchConfig();
                    } else {
                        setPharmaciesFetched(0);
                        showNotification(appContext.getString(R.string.download_pharmacies_error));
                        return new ListenableWorker.Result.Failure();
                    }
                } else {
                    Log.e("GetPharmaciesWorker", response.error);
                    setPharmaciesFetched(0);
                    // For the list step, only messages containing this word are shown as received;
                    // others become the generic list error.
                    if (response.error.contains("Aucun"))
                        showNotification(response.error);
                    else
                        showNotification(appContext.getString(R.string.download_pharmacies_error));
                    return new ListenableWorker.Result.Failure();
                }
            } else {
                Log.e("GetPharmaciesWorker", httpResponse.code() + " " + httpResponse.message());
                setPharmaciesFetched(0);
                showNotification(appContext.getString(R.string.download_pharmacies_error));
                return new ListenableWorker.Result.Failure();
            }
        } catch (IOException e) {
            Log.e("GetPharmaciesWorker", e.getLocalizedMessage());
            setPharmaciesFetched(0);
            showNotification(appContext.getString(R.string.unknown_error));
            return new ListenableWorker.Result.Failure();
        }
    }

    /**
     * Reads the server's current pharmacy version and passes it to fetchPharmaciesOnCall. Its
     * failures show the on-call error text and reset only the on-call flag, so the list flag stays
     * at 1.
     */
    public final ListenableWorker.Result fetchConfig() {

        try {
            Response<ResponseConfig> httpResponse =
                    apiService.getConfig("v2").execute();
            if (httpResponse.isSuccessful()) {
                ResponseConfig response = httpResponse.body();
                if (response == null) {
                    resetOnCallFetchedPref();
                    showNotification(appContext.getString(R.string.download_pharmacies_on_call_error));
                    return new ListenableWorker.Result.Failure();
                }
                if (response.response == 1) {
                    // The version string, e.g. "7", becomes the int that fetchPharmaciesOnCall
                    // saves on success.
                    int version = Integer.parseInt(response.pharma);

                    return fetchPharmaciesOnCall(version);
                } else {
                    Log.e("GetPharmaciesWorker", response.error);
                    resetOnCallFetchedPref();
                    showNotification(appContext.getString(R.string.download_pharmacies_on_call_error));
                    return new ListenableWorker.Result.Failure();
                }
            } else {
                Log.e("GetPharmaciesWorker", httpResponse.code() + " " + httpResponse.message());
                resetOnCallFetchedPref();
                showNotification(appContext.getString(R.string.download_pharmacies_on_call_error));
                return new ListenableWorker.Result.Failure();
            }

        } catch (IOException e) {
            Log.e("GetPharmaciesWorker", e.getLocalizedMessage());
            resetOnCallFetchedPref();
            showNotification(appContext.getString(R.string.unknown_error));
            return new ListenableWorker.Result.Failure();
        }

    }

    /**
     * Downloads the on-call list. On a non-empty list it clears status on all rows, sets 1 on the
     * received ids, and saves period, begin, end, version and the on-call flag.
     */
    public final ListenableWorker.Result fetchPharmaciesOnCall(int version) {
        try {
            Response<ResponsePharmacyOnCall> httpResponse =
                    apiService.fetchPharmaciesOnCall("v2", "com.telnolin.cinetcore.pharmacy.ci").execute();
            if (httpResponse.isSuccessful()) {
                ResponsePharmacyOnCall response = httpResponse.body();
                if (response == null) {
                    resetOnCallFetchedPref();
                    showNotification(appContext.getString(R.string.download_pharmacies_on_call_error));
                    return new ListenableWorker.Result.Failure();
                }
                if (response.response == 1) {
                    List<Pharmacy> pharmacies = response.pharmacies;
                    // An empty on-call list fails and leaves the status values as they were after
                    // the insert.
                    if (pharmacies.size() != 0) {
                        // Clear the on-call flag of every pharmacy, then set it on the ones received
                        ContentValues updatePharmaciesStatusValues = new ContentValues();
                        updatePharmaciesStatusValues.put("status", 0);
                        appContext.getContentResolver().update(ProviderContract.PharmacyTable.CONTENT_URI, updatePharmaciesStatusValues, null, null);

                        ContentValues updatePharmaciesOnCallStatusValues = new ContentValues();
                        updatePharmaciesOnCallStatusValues.put("status", 1);
                        // Each id is matched with "id = ?". The all-rows reset must come first so
                        // that rows not in the list end with status 0.
                        for (Pharmacy pharmacy : pharmacies) {
                            appContext.getContentResolver().update(ProviderContract.PharmacyTable.CONTENT_URI, updatePharmaciesOnCallStatusValues,
                                    "id = ?",
                                    new String[]{String.valueOf(pharmacy.id)});
                        }

                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
                        editor.putString(appContext.getString(R.string.pref_key_period), response.period);
                        editor.putString(appContext.getString(R.string.pref_key_begin), response.begin);
                        editor.putString(appContext.getString(R.string.pref_key_end), response.end);
                        // Storing the version here lets GetPharmaciesOnCallWorker skip its
                        // download later while the server version stays the same.
                        editor.putInt(appContext.getString(R.string.pref_key_version_pharmacies), version);
                        editor.putInt(appContext.getString(R.string.pref_key_pharmacies_on_call_fetched), 1);
                        editor.apply();

                        showNotification(appContext.getString(R.string.download_pharmacies_on_call_success));
                        return new ListenableWorker.Result.Success();
                    } else {
                        resetOnCallFetchedPref();
                        showNotification(appContext.getString(R.string.download_pharmacies_on_call_error));
                        return new ListenableWorker.Result.Failure();
                    }
                } else {
                    Log.e("GetPharmaciesWorker", response.error);
                    resetOnCallFetchedPref();
                    // Here two words let the server text through, one more than in the list step.
                    if (response.error.contains("Aucun") || response.error.contains("Veuillez"))
                        showNotification(response.error);
                    else
                        showNotification(appContext.getString(R.string.download_pharmacies_on_call_error));
                    return new ListenableWorker.Result.Failure();
                }
            } else {
                Log.e("GetPharmaciesWorker", httpResponse.code() + " " + httpResponse.message());
                resetOnCallFetchedPref();
                showNotification(appContext.getString(R.string.download_pharmacies_on_call_error));
                return new ListenableWorker.Result.Failure();
            }
        } catch (IOException e) {
            Log.e("GetPharmaciesWorker", e.getLocalizedMessage());
            resetOnCallFetchedPref();
            showNotification(appContext.getString(R.string.unknown_error));
            return new ListenableWorker.Result.Failure();
        }
    }

    /**
     * Reposts under notificationId with the new text, passing false to setOngoing where the first post
     * passed true.
     */
    public final void showNotification(String text) {
        // Depends on doWork having set notificationBuilder and notificationManager; each step
        // calls it before returning a result.
        notificationBuilder.setContentText(text);
        notificationBuilder.setOngoing(false);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * success is written as-is into the list flag. With 1 the on-call flag is left as it was.
     */
    public final void setPharmaciesFetched(int success) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        editor.putInt(appContext.getString(R.string.pref_key_pharmacies_fetched), success);
        // A failed list download also invalidates the pharmacies on call
        if (success == 0)
            editor.putInt(appContext.getString(R.string.pref_key_pharmacies_on_call_fetched), success);
        editor.apply();
    }

    /**
     * Clears only the on-call flag and is used by the config and on-call steps, so a list already
     * stored stays marked as fetched.
     */
    public final void resetOnCallFetchedPref() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        editor.putInt(appContext.getString(R.string.pref_key_pharmacies_on_call_fetched), 0);
        editor.apply();
    }
}
