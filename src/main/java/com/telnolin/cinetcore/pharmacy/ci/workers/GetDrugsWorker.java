/*
 * Runs as a WorkManager job that downloads the drug price list into the drug table and reports
 * progress in notification 2. doWork builds the notification and a Retrofit client in fields,
 * reads the remote config and compares its drugs version with the version and fetched flag stored
 * in the default SharedPreferences. When the versions match and the flag is set, the job ends at
 * once with success. Otherwise fetchDrugs replaces the table and stores the new version and flag.
 * Every failure clears only the fetched flag through resetDrugsFetchedFlag and keeps the stored
 * version, so the next run downloads again even when the versions match.
 */
package com.telnolin.cinetcore.pharmacy.ci.workers;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.SplashActivity;
import com.telnolin.cinetcore.pharmacy.ci.data.ProviderContract;
import com.telnolin.cinetcore.pharmacy.ci.models.Drug;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseConfig;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseDrug;

import app.pharmacy.ui.PharmacyApi;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.OkHttpClient;

import java.io.IOException;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class GetDrugsWorker extends Worker {

    public PharmacyApi apiClient;
    /**
     * Context from WorkManager, used for resources, preferences, the notification service and the
     * content resolver.
     */
    public final Context appContext;
    /**
     * Assigned in doWork; updateNotification and fetchDrugs rely on these fields being set first.
     */
    public NotificationManager notificationManager;
    public NotificationCompat.Builder notificationBuilder;

    public GetDrugsWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
        appContext = context;

    }

    @NonNull
    @Override
    public final Result doWork() {

        final Intent intent = new Intent(appContext, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping opens SplashActivity with CLEAR_TOP, so any activities above an existing
        // instance are closed. FLAG_ONE_SHOT lets the pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // API 26 and later need the "update_content" channel. Older releases ignore the empty
            // channel id and take sound, vibration and high priority from the builder instead.
            notificationBuilder = new NotificationCompat.Builder(appContext, "update_content")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Pharmacy CI")
                    .setContentText(appContext.getString(R.string.download_drugs_prices))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setOngoing(true);
        } else {
            notificationBuilder = new NotificationCompat.Builder(appContext, "")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Pharmacy CI")
                    .setContentText(appContext.getString(R.string.download_drugs_prices))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        // Id 2 keeps this notification apart from the coupon worker's id 3; updateNotification
        // reposts under the same id to replace the text.
        notificationManager.notify(2, notificationBuilder.build());
        // Create client
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.MINUTES;
        // Three-minute connect and read timeouts in place of OkHttp's ten-second defaults, so a
        // slow response carrying the full price list is not cut off.
        clientBuilder.connectTimeout(3, unit);
        clientBuilder.readTimeout(3, unit);
        OkHttpClient client = clientBuilder.build();
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl(appContext.getString(R.string.base_url));
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
        retrofitBuilder.client(client);
        apiClient = retrofitBuilder.build().create(PharmacyApi.class);
        // Now fetch remote config to check if there is updates or not.
        try {
            // This is a blocking call, allowed because doWork runs off the main thread; network
            // errors reach the IOException handler below.
            Response<ResponseConfig> response = apiClient.getConfig("v2").execute();
            if (!response.isSuccessful()) {
                Log.e(GetDrugsWorker.class.getSimpleName(), response.code() + " " + response.message());
                resetDrugsFetchedFlag();
                updateNotification(appContext.getString(R.string.download_drugs_prices_error));
                return Result.failure();

            }
            ResponseConfig remoteConfig = response.body();
            if (remoteConfig == null) {
                resetDrugsFetchedFlag();
                updateNotification(appContext.getString(R.string.download_drugs_prices_error));
                return Result.failure();
            }
            // A body status other than 1 is a server-side error, logged with its text before the
            // job fails.
            if (remoteConfig.response != 1) {
                Log.e(GetDrugsWorker.class.getSimpleName(), remoteConfig.error);
                resetDrugsFetchedFlag();
                updateNotification(appContext.getString(R.string.download_drugs_prices_error));
                return Result.failure();
            }
            // The drugs version arrives as a string, for example "7", and is parsed to the int 7.
            int remoteDrugsVersion = Integer.parseInt(remoteConfig.drugs);
            // Get current local drugs version
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            int currentDrugsVersion = prefs.getInt(appContext.getString(R.string.pref_key_version_drugs), 0);
            int drugsFetched = prefs.getInt(appContext.getString(R.string.pref_key_drugs_fetched), 0);
            // With nothing stored, both reads default to 0, so even a remote version of 0
            // downloads because the flag is 0.
            if (remoteDrugsVersion == currentDrugsVersion && drugsFetched != 0) {
                // I assume that all drugs have been already downloaded, there are nothing to do here.
                updateNotification(appContext.getString(R.string.download_drugs_prices_success));
                return Result.success();

            } else {
                return fetchDrugs(remoteDrugsVersion);
            }
        } catch (IOException exception) {
            Log.e(GetDrugsWorker.class.getSimpleName(), exception.getLocalizedMessage());
            resetDrugsFetchedFlag();
            updateNotification(appContext.getString(R.string.unknown_error));
            return Result.failure();

        }
    }

    /**
     * Downloads all drugs, replaces the drug table, then records the fetched flag and the given
     * version. The Result it returns becomes the job's Result.
     */
    public final Result fetchDrugs(int drugsVersion) {
        try {
            Response<ResponseDrug> response = apiClient.fetchDrugs("v2", "com.telnolin.cinetcore.pharmacy.ci").execute();
            if (!response.isSuccessful()) {
                Log.e(GetDrugsWorker.class.getSimpleName(), response.code() + " " + response.message());
                resetDrugsFetchedFlag();
                updateNotification(appContext.getString(R.string.download_drugs_prices_error));
                return Result.failure();

            }
            ResponseDrug responseDrug = response.body();
            if (responseDrug == null) {
                resetDrugsFetchedFlag();
                updateNotification(appContext.getString(R.string.download_drugs_prices_error));
                return Result.failure();
            }
            if (responseDrug.response != 1) {
                Log.e(GetDrugsWorker.class.getSimpleName(), responseDrug.error);
                resetDrugsFetchedFlag();
                // Errors containing "Aucun" are shown to the user as sent; others get the generic
                // price error string.
                if (responseDrug.error.contains("Aucun"))
                    updateNotification(responseDrug.error);
                else
                    updateNotification(appContext.getString(R.string.download_drugs_prices_error));
                return Result.failure();
            }
            List<Drug> drugs = responseDrug.drugs;
            // Checked before the delete, so an empty response leaves the previous drug rows in
            // place.
            if (drugs.size() == 0) {
                resetDrugsFetchedFlag();
                updateNotification(appContext.getString(R.string.download_drugs_prices_error));
                return Result.failure();
            }
            // Each drug becomes one row with id, name and price.
            Vector<ContentValues> cvVector = new Vector<>(drugs.size());
            for (Drug drug : drugs) {
                ContentValues drugValues = new ContentValues();
                drugValues.put("id", drug.id);
                drugValues.put("name", drug.name);
                drugValues.put("price", drug.price);
                cvVector.add(drugValues);
            }
            ContentResolver contentResolver = appContext.getContentResolver();
            // A null selection removes every drug row before the insert, so the table is replaced
            // rather than merged.
            contentResolver.delete(ProviderContract.DrugTable.CONTENT_URI,
                    null,
                    null);
            ContentValues[] cvArray = new ContentValues[cvVector.size()];
            cvVector.toArray(cvArray);
            int insertResult = appContext.getContentResolver().bulkInsert(ProviderContract.DrugTable.CONTENT_URI, cvArray);
            // bulkInsert's count must match the list size. For example, 100 rows sent but 0
            // written fails the job and clears the flag, so the next run downloads again.
            if (insertResult != cvVector.size()) {
                resetDrugsFetchedFlag();
                updateNotification(appContext.getString(R.string.download_drugs_prices_error));
                return Result.failure();
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            SharedPreferences.Editor editor = prefs.edit();
            // Flag and version are written together, only after the full insert, so the skip test
            // in doWork passes only for a completely stored list.
            editor.putInt(appContext.getString(R.string.pref_key_drugs_fetched), 1);
            editor.putInt(appContext.getString(R.string.pref_key_version_drugs), drugsVersion);
            editor.apply();
            updateNotification(appContext.getString(R.string.download_drugs_prices_success));
            return Result.success();
        } catch (IOException exception) {
            Log.e(GetDrugsWorker.class.getSimpleName(), exception.getLocalizedMessage());
            resetDrugsFetchedFlag();
            updateNotification(appContext.getString(R.string.unknown_error));
            return Result.failure();
        }
    }

    /**
     * Replaces the text on the shared builder, makes the notification dismissible by clearing
     * ongoing, and reposts it under id 2.
     */
    public final void updateNotification(String message) {
        notificationBuilder.setContentText(message);
        notificationBuilder.setOngoing(false);
        notificationManager.notify(2, notificationBuilder.build());
    }

    /**
     * Clears only the drugs fetched flag; the stored version stays, and the cleared flag alone
     * forces the next download.
     */
    public final void resetDrugsFetchedFlag() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(appContext.getString(R.string.pref_key_drugs_fetched), 0);
        editor.apply();
    }


}
