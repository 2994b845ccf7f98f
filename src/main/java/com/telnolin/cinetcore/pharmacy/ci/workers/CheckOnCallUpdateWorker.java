/*
 * Refreshes which pharmacies are marked on call once the stored on-call period has ended. doWork
 * returns early while today is inside the saved begin to end range. Otherwise it posts an ongoing
 * notification with id 17. It then fetches the config and compares the server's pharmacy version
 * and the fetched flag with stored values, and calls downloadPharmacies if either requires a new
 * download. downloadPharmacies sets every pharmacy row to status 0 through the content provider,
 * then sets status 1 for each returned id, and saves the new period, dates, version and fetched
 * flag. Every failure clears the fetched flag and, except when the saved range is missing,
 * replaces the notification through showNotification. The helpers rely on the api, preferences,
 * notificationManager and notificationBuilder fields that doWork assigns first.
 */
package com.telnolin.cinetcore.pharmacy.ci.workers;

import androidx.core.app.NotificationCompat;

import utils.DateRangeChecker;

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

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.pharmacy.ui.PharmacyApi;

import okhttp3.OkHttpClient;

public class CheckOnCallUpdateWorker extends Worker {

    public final Context context;
    public PharmacyApi api;
    public SharedPreferences preferences;
    /**
     * Assigned in doWork; showNotification posts through it, so it must be set before that helper
     * runs.
     */
    public NotificationManager notificationManager;
    /**
     * Shared between the first notification and every later showNotification call, which changes
     * only its text and ongoing state.
     */
    public NotificationCompat.Builder notificationBuilder;

    public CheckOnCallUpdateWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @Override
    public final Result doWork() {
        // Loaded here rather than in the constructor; clearFetchedFlag depends on this assignment.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String begin = preferences.getString(context.getString(R.string.pref_key_begin), "");
        String end = preferences.getString(context.getString(R.string.pref_key_end), "");
        // Without both dates no period is known, so the worker fails without notifying or
        // downloading.
        if (begin.isEmpty() || end.isEmpty()) return Result.failure();

        Date today = new Date();
        // While the current period still covers today, the stored on-call list is current and no
        // network call is made.
        if (DateRangeChecker.isInRange(today, begin, end)) return Result.success();

        Intent resultIntent = new Intent(context, SplashActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O onward the builder uses the "update_content" channel.
            notificationBuilder = new NotificationCompat.Builder(context, "update_content");
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            notificationBuilder.setContentTitle("Pharmacy CI");
            notificationBuilder.setContentText(context.getString(R.string.download_pharmacies_on_call));
            notificationBuilder.setAutoCancel(true);
            // Marked ongoing while the check runs; showNotification clears this so the final
            // message can be dismissed.
            notificationBuilder.setOngoing(true);
            notificationBuilder.setContentIntent(resultPendingIntent);

        } else {
            // Before O there are no channels, so defaults and high priority are set on the
            // notification itself.
            notificationBuilder = new NotificationCompat.Builder(context, "");
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            notificationBuilder.setContentTitle("Pharmacy CI");
            notificationBuilder.setContentText(context.getString(R.string.download_pharmacies_on_call));
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setContentIntent(resultPendingIntent);
        }

        // Id 17 is reused by showNotification, so each later message replaces this one instead of
        // adding another.
        notificationManager.notify(17, notificationBuilder.build());

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(3, TimeUnit.MINUTES);
        clientBuilder.readTimeout(3, TimeUnit.MINUTES);
        OkHttpClient client = clientBuilder.build();

        Retrofit.Builder apiBuilder = new Retrofit.Builder();
        apiBuilder.baseUrl(context.getString(R.string.base_url));
        apiBuilder.addConverterFactory(GsonConverterFactory.create());
        apiBuilder.client(client);

        api = apiBuilder.build().create(PharmacyApi.class);

        try {
            // Fetches only the config; the pharmacy list is requested separately in
            // downloadPharmacies.
            Response<ResponseConfig> response = api.getConfig("v2").execute();
            if (!response.isSuccessful()) {
                Log.e("CheckOnCallUpdateWorker", response.code() + " " + response.message());
                // Clearing the flag makes the next run download even when the version has not
                // changed.
                clearFetchedFlag();
                showNotification(context.getString(R.string.download_pharmacies_on_call_error));
                return Result.failure();
            }

            ResponseConfig r = response.body();
            if (r == null) {
                clearFetchedFlag();
                showNotification(context.getString(R.string.download_pharmacies_on_call_error));
                return Result.failure();
            }

            // A body response of 1 marks success; any other value carries a message in r.error.
            if (r.response != 1) {
                Log.e("CheckOnCallUpdateWorker", r.error);
                clearFetchedFlag();
                showNotification(context.getString(R.string.download_pharmacies_on_call_error));
                return Result.failure();
            }

            // r.pharma is expected to be a decimal string, for example "12" gives 12.
            int version = Integer.parseInt(r.pharma);

            // Both values default to 0 when never saved, so a first run always downloads because
            // fetched is 0.
            int storedVersion = preferences.getInt(context.getString(R.string.pref_key_version_pharmacies), 0);
            int fetched = preferences.getInt(context.getString(R.string.pref_key_pharmacies_on_call_fetched), 0);

            // Downloads when the server version differs from the stored one or the last download
            // did not finish. Example: stored 5, server 5, fetched 1 returns success without
            // downloading, replacing the ongoing notification; fetched 0 downloads anyway.
            if (version != storedVersion || fetched == 0)
                return downloadPharmacies(version);
            else {
                // Replaces the ongoing notification with the success text, even though nothing was
                // downloaded.
                showNotification(context.getString(R.string.download_pharmacies_on_call_success));
                return Result.success();
            }

        } catch (IOException e) {
            Log.e("CheckOnCallUpdateWorker", e.getLocalizedMessage());
            clearFetchedFlag();
            showNotification(context.getString(R.string.unknown_error));
            return Result.failure();
        }
    }

    /**
     * Download pharmacies on call
     */

    public final Result downloadPharmacies(int version) {
        // Uses the api built in doWork; version is saved only after the rows have been updated.
        try {
            Response<ResponsePharmacyOnCall> response = api.fetchPharmaciesOnCall("v2", "com.telnolin.cinetcore.pharmacy.ci").execute();
            if (!response.isSuccessful()) {
                Log.e("CheckOnCallUpdateWorker", response.code() + " " + response.message());
                clearFetchedFlag();
                showNotification(context.getString(R.string.download_pharmacies_on_call_error));
                return Result.failure();
            }

            ResponsePharmacyOnCall r = response.body();

            if (r == null) {
                clearFetchedFlag();
                showNotification(context.getString(R.string.download_pharmacies_on_call_error));
                return Result.failure();
            }

            if (r.response != 1) {
                Log.e("CheckOnCallUpdateWorker", r.error);
                clearFetchedFlag();
                // Errors containing "Aucun" or "Veuillez" are shown to the user as received; any
                // other error is replaced by the generic error text.
                if (!r.error.contains("Aucun") && !r.error.contains("Veuillez"))
                    showNotification(context.getString(R.string.download_pharmacies_on_call_error));
                else
                    showNotification(r.error);

                return Result.failure();
            }

            List<Pharmacy> pharmacies = r.pharmacies;

            // An empty list fails before the reset below, so the current on-call statuses stay as
            // they were.
            if (pharmacies.size() == 0) {
                clearFetchedFlag();
                showNotification(context.getString(R.string.download_pharmacies_on_call_error));
                return Result.failure();
            }

            // Reset all pharmacies to be not on call
            ContentValues resetOnCallValues = new ContentValues();
            // A null selection makes this update match every row of the pharmacy table.
            resetOnCallValues.put("status", 0);

            context.getContentResolver().update(ProviderContract.PharmacyTable.CONTENT_URI, resetOnCallValues, null, null);

            ContentValues values = new ContentValues();
            values.put("status", 1);

            // Each id is a separate provider update; an id with no local row matches nothing and
            // is skipped.
            for (Pharmacy p : pharmacies) {
                String whereClause = "id = ?";
                String[] whereArgs = new String[]{String.valueOf(p.id)};

                context.getContentResolver().update(ProviderContract.PharmacyTable.CONTENT_URI, values, whereClause, whereArgs);
            }

            // Saved last so the stored version and fetched flag describe a finished download. For
            // example, a later run with the same version and fetched 1 skips the download.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(context.getString(R.string.pref_key_period), r.period);
            editor.putString(context.getString(R.string.pref_key_begin), r.begin);
            editor.putString(context.getString(R.string.pref_key_end), r.end);
            editor.putInt(context.getString(R.string.pref_key_version_pharmacies), version);
            editor.putInt(context.getString(R.string.pref_key_pharmacies_on_call_fetched), 1);
            // apply() writes in the background, while clearFetchedFlag uses commit() and writes
            // before returning.
            editor.apply();

            showNotification(context.getString(R.string.download_pharmacies_on_call_success));
            return Result.success();

        } catch (IOException e) {
            Log.e("CheckOnCallUpdateWorker", e.getLocalizedMessage());
            clearFetchedFlag();
            showNotification(context.getString(R.string.unknown_error));
            return Result.failure();
        }
    }

    /**
     * Sets the fetched flag to 0 so the next run downloads regardless of version; needs
     * preferences assigned by doWork.
     */
    public final void clearFetchedFlag() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(context.getString(R.string.pref_key_pharmacies_on_call_fetched), 0);
        editor.commit();
    }

    /**
     * Posts the final message under id 17, no longer ongoing, so the user can dismiss it;
     * auto-cancel removes it when tapped.
     */
    public final void showNotification(String text) {
        notificationBuilder.setContentText(text);
        notificationBuilder.setOngoing(false);
        notificationManager.notify(17, notificationBuilder.build());
    }
}
