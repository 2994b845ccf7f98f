/*
 * Runs as a WorkManager job that refreshes which locally stored pharmacies are on call. doWork
 * posts an ongoing notification and builds a Retrofit client against the base_url string. It then
 * asks the config endpoint for the current pharmacy version, and calls fetchPharmaciesOnCall only
 * when that version differs from the stored one or the last on-call download did not complete.
 * fetchPharmaciesOnCall clears the status column of the pharmacy table through the content
 * provider, marks the received ids with 1, and saves period, begin, end, version and the fetched
 * flag in the default shared preferences. doWork must run first because it sets the notification
 * and API fields the other methods use, and each result returned is preceded by a call to
 * showNotification.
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
import com.telnolin.cinetcore.pharmacy.ci.models.ResponsePharmacyOnCall;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import app.pharmacy.ui.PharmacyApi;

import okhttp3.OkHttpClient;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GetPharmaciesOnCallWorker extends Worker {
    /**
     * Context handed in by WorkManager, used for resources, preferences, the content resolver and
     * the notification service.
     */
    public final Context appContext;
    /**
     * Built in doWork and reused by showNotification, so showNotification only works once doWork
     * has set both fields.
     */
    public NotificationCompat.Builder notificationBuilder;
    public NotificationManager notificationManager;
    /**
     * Created in doWork; fetchPharmaciesOnCall reads it, so it must not be called before doWork
     * has run.
     */
    public PharmacyApi apiService;

    public GetPharmaciesOnCallWorker(Context context, WorkerParameters params) {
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

        // From Android O the builder is bound to the update_content channel, whose settings take
        // the place of per-notification defaults and priority, so only the older branch sets
        // those.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            notificationBuilder = new NotificationCompat.Builder(appContext, "update_content");
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            notificationBuilder.setContentTitle("Pharmacy CI");
            notificationBuilder.setContentText(appContext.getString(R.string.download_pharmacies_on_call));
            notificationBuilder.setAutoCancel(true);
            // Ongoing keeps the progress notification from being swiped away while the download
            // runs.
            notificationBuilder.setOngoing(true);
            notificationBuilder.setContentIntent(pendingIntent);
        }else{
            notificationBuilder = new NotificationCompat.Builder(appContext, "");
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            notificationBuilder.setContentTitle("Pharmacy CI");
            notificationBuilder.setContentText(appContext.getString(R.string.download_pharmacies_on_call));
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setContentIntent(pendingIntent);
        }
        // Id 5 is also used by showNotification, so each later post replaces this notification
        // instead of adding another.
        notificationManager.notify(5, notificationBuilder.build());

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.MINUTES;
        // Three-minute connect and read limits; a timeout surfaces as an IOException and ends in
        // the unknown_error path.
        clientBuilder.connectTimeout(3, unit);
        clientBuilder.readTimeout(3, unit);
        OkHttpClient client = clientBuilder.build();
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl(appContext.getString(R.string.base_url));
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
        retrofitBuilder.client(client);
        apiService = retrofitBuilder.build().create(PharmacyApi.class);

        try {
            // execute() runs synchronously on the worker's background thread, so doWork returns
            // only after the whole chain has finished.
            Response<ResponseConfig> httpResponse =
                    apiService.getConfig("v2").execute();
            if (httpResponse.isSuccessful()) {
                ResponseConfig response = httpResponse.body();
                // A successful HTTP status with an empty body is handled like the other failures:
                // the fetched flag goes to 0 and the error text is shown.
                if (response == null) {
                    resetOnCallFetchedPref();
                    showNotification(appContext.getString(R.string.download_pharmacies_on_call_error));
                    return new ListenableWorker.Result.Failure();
                }
                // Success is signalled by response == 1 inside the JSON; any other value comes
                // with a message in error.
                if (response.response == 1) {
                    // The version arrives as text in pharma, e.g. "7" becomes 7.
                    int version = Integer.parseInt(response.pharma);

                    // Only download again when the version changed or the last download did not finish
                    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                    int lastVersion = mPrefs.getInt(appContext.getString(R.string.pref_key_version_pharmacies), 0);
                    int pharmaciesOnCallFetched = mPrefs.getInt(appContext.getString(R.string.pref_key_pharmacies_on_call_fetched), 0);
                    // Worked cases: stored version 7, fetched 1 and server 7 skip the download.
                    // Server 8, or fetched 0 after a failed run, download again. On a first run
                    // the fetched pref reads its default 0, so a download happens.
                    if (version != lastVersion || pharmaciesOnCallFetched == 0) {
                        return fetchPharmaciesOnCall(version);
                    } else {
                        // Data is current, so only the config request is made and the worker
                        // succeeds.
                        showNotification(appContext.getString(R.string.download_pharmacies_on_call_success));
                        return new ListenableWorker.Result.Success();
                    }
                } else {
                    Log.e("GetPharmaciesOnCallWork", response.error);
                    resetOnCallFetchedPref();
                    showNotification(appContext.getString(R.string.download_pharmacies_on_call_error));
                    return new ListenableWorker.Result.Failure();
                }
            } else {
                Log.e("GetPharmaciesOnCallWork", httpResponse.code() + " " + httpResponse.message());
                resetOnCallFetchedPref();
                showNotification(appContext.getString(R.string.download_pharmacies_on_call_error));
                return new ListenableWorker.Result.Failure();
            }

        } catch (IOException e) {
            Log.e("GetPharmaciesOnCallWork", e.getLocalizedMessage());
            resetOnCallFetchedPref();
            showNotification(appContext.getString(R.string.unknown_error));
            return new ListenableWorker.Result.Failure();
        }

    }

    /**
     * Downloads the on-call list and, when it is non-empty, rewrites the status column and saves
     * the period and the version passed from doWork. The version is stored only on success, so
     * after a failure the old version stays and the 0 flag forces a new download on the next run.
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
                    // An empty list counts as a failure and leaves the table's status values
                    // untouched.
                    if (pharmacies.size() != 0) {
                        // Clear the on-call flag of every pharmacy, then set it on the ones received
                        ContentValues updatePharmaciesStatusValues = new ContentValues();
                        updatePharmaciesStatusValues.put("status", 0);
                        appContext.getContentResolver().update(ProviderContract.PharmacyTable.CONTENT_URI, updatePharmaciesStatusValues, null, null);

                        ContentValues updatePharmaciesOnCallStatusValues = new ContentValues();
                        updatePharmaciesOnCallStatusValues.put("status", 1);
                        // One update per received pharmacy, matched on the id column. The all-rows
                        // reset above must run first, or pharmacies no longer on call would keep
                        // status 1.
                        for (Pharmacy pharmacy : pharmacies) {
                            appContext.getContentResolver().update(ProviderContract.PharmacyTable.CONTENT_URI, updatePharmaciesOnCallStatusValues,
                                    "id = ?",
                                    new String[]{String.valueOf(pharmacy.id)});
                        }

                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
                        editor.putString(appContext.getString(R.string.pref_key_period), response.period);
                        editor.putString(appContext.getString(R.string.pref_key_begin), response.begin);
                        editor.putString(appContext.getString(R.string.pref_key_end), response.end);
                        // Version and fetched flag are written together with the period, so the
                        // check in doWork sees a complete download only after this point.
                        editor.putInt(appContext.getString(R.string.pref_key_version_pharmacies), version);
                        editor.putInt(appContext.getString(R.string.pref_key_pharmacies_on_call_fetched), 1);
                        // apply() updates the in-memory preferences at once and writes to disk in
                        // the background.
                        editor.apply();

                        showNotification(appContext.getString(R.string.download_pharmacies_on_call_success));
                        return new ListenableWorker.Result.Success();
                    } else {
                        resetOnCallFetchedPref();
                        showNotification(appContext.getString(R.string.download_pharmacies_on_call_error));
                        return new ListenableWorker.Result.Failure();
                    }
                } else {
                    Log.e("GetPharmaciesOnCallWork", response.error);
                    resetOnCallFetchedPref();
                    // Server messages containing either word are shown as received; any other
                    // error text is replaced by the localized generic message.
                    if (response.error.contains("Aucun") || response.error.contains("Veuillez"))
                        showNotification(response.error);
                    else
                        showNotification(appContext.getString(R.string.download_pharmacies_on_call_error));
                    return new ListenableWorker.Result.Failure();
                }
            } else {
                Log.e("GetPharmaciesOnCallWork", httpResponse.code() + " " + httpResponse.message());
                resetOnCallFetchedPref();
                showNotification(appContext.getString(R.string.download_pharmacies_on_call_error));
                return new ListenableWorker.Result.Failure();
            }
        } catch (IOException e) {
            Log.e("GetPharmaciesOnCallWork", e.getLocalizedMessage());
            resetOnCallFetchedPref();
            showNotification(appContext.getString(R.string.unknown_error));
            return new ListenableWorker.Result.Failure();
        }
    }

    /**
     * Setting the flag to 0 makes the next doWork download again even when the server version is
     * unchanged.
     */
    public final void resetOnCallFetchedPref() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        editor.putInt(appContext.getString(R.string.pref_key_pharmacies_on_call_fetched), 0);
        editor.apply();
    }

    /**
     * Swaps the text, passes false to setOngoing where the first post passed true, and reposts under id 5.
     */
    public final void showNotification(String text) {
        notificationBuilder.setContentText(text);
        // With ongoing off, the finished notification can be swiped away; the auto-cancel set in
        // doWork still removes it on tap.
        notificationBuilder.setOngoing(false);
        notificationManager.notify(5, notificationBuilder.build());
    }
}
