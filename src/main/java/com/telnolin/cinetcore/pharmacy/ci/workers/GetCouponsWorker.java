/*
 * Runs as a WorkManager job that downloads coupons, then the pharmacy list, then the set of
 * on-call pharmacies, writes each into the content provider and reports progress in notification
 * 3. doWork builds the notification and a Retrofit client, stores them in fields and reads the
 * remote config. It then compares the stored coupon version and fetched flags in the default
 * SharedPreferences to decide whether to start the chain. fetchCoupons calls fetchPharmacies only
 * after a full insert, and fetchPharmacies calls fetchPharmaciesOnCall the same way, so the steps
 * run strictly in that order and the last one reached decides the job's Result. Failures clear
 * flags at different scopes: a coupon or config failure clears all three flags, a pharmacy failure
 * clears the pharmacies and on-call flags, and an on-call failure clears only the on-call flag.
 * Each of these clears the on-call flag, so the next run downloads again.
 */
package com.telnolin.cinetcore.pharmacy.ci.workers;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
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

import com.telnolin.cinetcore.pharmacy.ci.MainActivity;
import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.data.ProviderContract;
import com.telnolin.cinetcore.pharmacy.ci.models.Coupon;
import com.telnolin.cinetcore.pharmacy.ci.models.Pharmacy;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseConfig;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseCoupon;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponsePharmacy;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponsePharmacyOnCall;

import app.pharmacy.ui.PharmacyApi;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.OkHttpClient;

import java.io.IOException;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class GetCouponsWorker extends Worker {
    /**
     * Context handed in by WorkManager; every method uses it for string resources, preferences,
     * the notification service and the content resolver.
     */
    public final Context appContext;
    /**
     * These three fields are only assigned inside doWork, so updateNotification and the fetch
     * methods work only after doWork has set them.
     */
    public NotificationManager notificationManager;
    public NotificationCompat.Builder notificationBuilder;
    public PharmacyApi apiClient;


    public GetCouponsWorker(Context context, WorkerParameters params) {
        super(context, params);
        appContext = context;
    }

    @NonNull
    @Override
    public final Result doWork() {
        final Intent intent = new Intent(appContext, MainActivity.class);
        // Tapping the notification opens MainActivity with its parent stack rebuilt; request code
        // 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and updates its extras.
        PendingIntent pendingIntent = TaskStackBuilder.create(appContext).
                addNextIntentWithParentStack(intent).
                getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later the notification must belong to a channel, here
            // "update_content". Older releases ignore the channel id, so an empty one is passed
            // and sound, vibration and priority are set on the notification itself through
            // setDefaults and PRIORITY_HIGH.
            notificationBuilder = new NotificationCompat.Builder(appContext, "update_content")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Pharmacy CI")
                    .setContentText(appContext.getString(R.string.download_coupons))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setOngoing(true);
        } else {
            notificationBuilder = new NotificationCompat.Builder(appContext, "")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Pharmacy CI")
                    .setContentText(appContext.getString(R.string.download_coupons))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        // Id 3 is reused by updateNotification, so each later message replaces this notification
        // instead of adding another; GetDrugsWorker posts under 2, so the two workers'
        // notifications can show side by side.
        notificationManager.notify(3, notificationBuilder.build());
        // Create client
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.MINUTES;
        // Three-minute connect and read timeouts replace OkHttp's ten-second defaults, so a slow
        // response carrying a large list is not cut off early.
        clientBuilder.connectTimeout(3, unit);
        clientBuilder.readTimeout(3, unit);
        OkHttpClient client = clientBuilder.build();
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl(appContext.getString(R.string.base_url));
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
        retrofitBuilder.client(client);
        // Kept in a field so that the three fetch methods reuse the same client for their calls.
        apiClient = retrofitBuilder.build().create(PharmacyApi.class);
        // Now fetch remote config to check if there is updates or not.
        try {
            // execute() blocks until the response arrives, which is allowed here because
            // Worker.doWork runs on a background thread; network errors surface as the IOException
            // caught below.
            Response<ResponseConfig> response = apiClient.getConfig("v2").execute();
            // A non-2xx HTTP status is logged with its code and message. The job then ends with
            // Result.failure(), which WorkManager does not retry, and the cleared flags make the
            // next run download again.
            if (!response.isSuccessful()) {
                Log.e(GetCouponsWorker.class.getSimpleName(), response.code() + " " + response.message());
                resetFetchedFlags();
                updateNotification(appContext.getString(R.string.download_coupons_error));
                return Result.failure();

            }
            ResponseConfig remoteConfig = response.body();
            if (remoteConfig == null) {
                resetFetchedFlags();
                updateNotification(appContext.getString(R.string.download_coupons_error));
                return Result.failure();
            }
            // The body carries its own status: any value other than 1 is an error reported by the
            // server, with its text in error.
            if (remoteConfig.response != 1) {
                Log.e(GetCouponsWorker.class.getSimpleName(), remoteConfig.error);
                resetFetchedFlags();
                updateNotification(appContext.getString(R.string.download_coupons_error));
                return Result.failure();
            }
            // Versions arrive as strings and are parsed to ints, for example "12" becomes 12 and
            // is compared with the stored int.
            int couponsVersion = Integer.parseInt(remoteConfig.coupons);
            int pharmaciesVersion = Integer.parseInt(remoteConfig.pharma);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            int currentCouponsVersion = prefs.getInt(appContext.getString(R.string.pref_key_version_coupons), 0);
            int couponsFetched = prefs.getInt(appContext.getString(R.string.pref_key_coupons_fetched), 0);
            // Cleared when the pharmacies or on-call step of a run failed.
            int onCallFetched = prefs.getInt(appContext.getString(R.string.pref_key_pharmacies_on_call_fetched), 0);
            // Skips only when the stored version matches and the fetched flags are set, so a cleared
            // flag forces a download even at the same version. With nothing stored both default to
            // 0, so a remote version of 0 still downloads. pharmaciesVersion is not compared here;
            // pharmacy data is refreshed only together with coupons.
            if (couponsVersion == currentCouponsVersion && couponsFetched != 0 && onCallFetched != 0) {
                // I assume that all coupons have been already downloaded, there are nothing to do here.
                updateNotification(appContext.getString(R.string.download_coupons_success));
                return Result.success();
            } else {
                // The chain's final Result becomes this job's Result, so success here needs all
                // three download steps to succeed.
                return fetchCoupons(couponsVersion, pharmaciesVersion);
            }
        } catch (IOException exception) {
            // Any I/O failure while fetching the config clears all flags and shows the generic
            // unknown-error text.
            Log.e(GetCouponsWorker.class.getSimpleName(), exception.getLocalizedMessage());
            resetFetchedFlags();
            updateNotification(appContext.getString(R.string.unknown_error));
            return Result.failure();

        }
    }

    /**
     * Downloads the coupon list, replaces the whole coupon table and records the coupon version
     * and fetched flag, then continues to the pharmacy step. pharmaciesVersion is passed through
     * untouched and is stored only at the end of the on-call step.
     */
    public final Result fetchCoupons(int couponsVersion, int pharmaciesVersion) {
        try {
            Response<ResponseCoupon> response = apiClient.fetchCoupons("v2", "com.telnolin.cinetcore.pharmacy.ci").execute();
            if (!response.isSuccessful()) {
                Log.e(GetCouponsWorker.class.getSimpleName(), response.code() + " " + response.message());
                resetFetchedFlags();
                updateNotification(appContext.getString(R.string.download_coupons_error));
                return Result.failure();

            }
            ResponseCoupon responseCoupon = response.body();
            if (responseCoupon == null) {
                resetFetchedFlags();
                updateNotification(appContext.getString(R.string.download_coupons_error));
                return Result.failure();
            }
            if (responseCoupon.response != 1) {
                Log.e(GetCouponsWorker.class.getSimpleName(), responseCoupon.error);
                resetFetchedFlags();
                // Server errors whose text contains "Aucun" are shown to the user as sent; any
                // other error text is replaced by the generic download error string.
                if (responseCoupon.error.contains("Aucun"))
                    updateNotification(responseCoupon.error);
                else
                    updateNotification(appContext.getString(R.string.download_coupons_error));
                return Result.failure();

            }

            List<Coupon> coupons = responseCoupon.coupons;
            // The empty-list check comes before the delete below, so an empty response leaves the
            // previously stored coupons in place.
            if (coupons.size() == 0) {
                resetFetchedFlags();
                updateNotification(appContext.getString(R.string.download_coupons_error));
                return Result.failure();
            }
            // Each coupon becomes one row holding only the id and name columns.
            Vector<ContentValues> cvVector = new Vector<>(coupons.size());
            for (Coupon coupon : coupons) {
                ContentValues values = new ContentValues();
                values.put("id", coupon.id);
                values.put("name", coupon.name);
                cvVector.add(values);
            }
            ContentResolver contentResolver = appContext.getContentResolver();
            // A null selection deletes every row, so the table is replaced rather than merged. If
            // the insert that follows falls short, the rows are already gone, and the cleared
            // flags force a new download on the next run.
            contentResolver.delete(ProviderContract.CouponTable.CONTENT_URI,
                    null,
                    null);
            ContentValues[] cvArray = new ContentValues[cvVector.size()];
            cvVector.toArray(cvArray);
            // bulkInsert returns the number of rows written; comparing it with the list size
            // catches partial inserts. For example, 40 rows written out of 50 counts as a failure.
            int insertResult = appContext.getContentResolver().bulkInsert(ProviderContract.CouponTable.CONTENT_URI, cvArray);

            if (insertResult == cvVector.size()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                SharedPreferences.Editor editor = prefs.edit();
                // Update shared preferences values.
                editor.putInt(appContext.getString(R.string.pref_key_coupons_fetched), 1);
                editor.putInt(appContext.getString(R.string.pref_key_version_coupons), couponsVersion);
                editor.apply();
                // This success message is soon replaced by the pharmacy step's own notification
                // text under the same id.
                updateNotification(appContext.getString(R.string.download_coupons_success));
                // Returning the pharmacy step's Result means a coupon success alone does not make
                // the job succeed.
                return fetchPharmacies(pharmaciesVersion);
            } else {
                resetFetchedFlags();
                updateNotification(appContext.getString(R.string.download_coupons_error));
                return Result.failure();
            }
        } catch (IOException exception) {
            Log.e(GetCouponsWorker.class.getSimpleName(), exception.getLocalizedMessage());
            resetFetchedFlags();
            updateNotification(appContext.getString(R.string.unknown_error));
            return Result.failure();
        }
    }

    /**
     * Downloads all pharmacies into the pharmacy table and then hands off to the on-call step. Its
     * failures go through setPharmaciesFetched(0), which leaves the coupon flag and coupon version
     * intact.
     */
    public final Result fetchPharmacies(int pharmaciesVersion) {
        updateNotification(appContext.getString(R.string.download_pharmacies_list));
        try {
            Response<ResponsePharmacy> response = apiClient.fetchPharmacies("v2", "com.telnolin.cinetcore.pharmacy.ci").execute();
            if (!response.isSuccessful()) {
                Log.e(GetCouponsWorker.class.getSimpleName(), response.code() + " " + response.message());
                setPharmaciesFetched(0);
                updateNotification(appContext.getString(R.string.download_pharmacies_error));
                return Result.failure();
            }
            ResponsePharmacy responsePharmacy = response.body();
            if (responsePharmacy == null) {
                setPharmaciesFetched(0);
                updateNotification(appContext.getString(R.string.download_pharmacies_error));
                return Result.failure();
            }
            if (responsePharmacy.response != 1) {
                Log.e(GetCouponsWorker.class.getSimpleName(), responsePharmacy.error);
                setPharmaciesFetched(0);
                if (responsePharmacy.error.contains("Aucun"))
                    updateNotification(responsePharmacy.error);
                else updateNotification(appContext.getString(R.string.download_pharmacies_error));
                return Result.failure();
            }
            List<Pharmacy> pharmacies = responsePharmacy.pharmacies;

            if (pharmacies.size() == 0) {
                setPharmaciesFetched(0);
                updateNotification(appContext.getString(R.string.download_pharmacies_error));
                return Result.failure();
            }
            // Ten columns are filled per pharmacy. No status column is set, so on-call marks on
            // these rows come only from the next step.
            Vector<ContentValues> cvVector = new Vector<>(pharmacies.size());
            for (Pharmacy pharmacy : pharmacies) {
                ContentValues values = new ContentValues();
                values.put("id", pharmacy.id);
                values.put("name", pharmacy.name);
                values.put("lat", pharmacy.lat);
                values.put("lng", pharmacy.lng);
                values.put("address", pharmacy.address);
                values.put("contacts", pharmacy.contacts);
                values.put("township", pharmacy.township);
                values.put("city", pharmacy.city);
                values.put("coupons", pharmacy.coupons);
                values.put("township_id", pharmacy.township_id);
                cvVector.add(values);
            }
            ContentResolver contentResolver = appContext.getContentResolver();
            // Deleting every pharmacy row also drops the on-call marks from the previous run,
            // which fetchPharmaciesOnCall then writes again.
            contentResolver.delete(ProviderContract.PharmacyTable.CONTENT_URI,
                    null,
                    null);
            ContentValues[] cvArray = new ContentValues[cvVector.size()];
            cvVector.toArray(cvArray);
            int insertResult = appContext.getContentResolver().bulkInsert(ProviderContract.PharmacyTable.CONTENT_URI, cvArray);

            // Same row-count check as for coupons: the on-call step runs only when every pharmacy
            // row was inserted.
            if (insertResult == cvVector.size()) {
                setPharmaciesFetched(1);
                updateNotification(appContext.getString(R.string.download_pharmacies_success));
                return fetchPharmaciesOnCall(pharmaciesVersion);
            } else {
                setPharmaciesFetched(0);
                updateNotification(appContext.getString(R.string.download_pharmacies_error));
                return Result.failure();
            }
        } catch (IOException exception) {
            Log.e(GetCouponsWorker.class.getSimpleName(), exception.getLocalizedMessage());
            setPharmaciesFetched(0);
            updateNotification(appContext.getString(R.string.unknown_error));
            return Result.failure();
        }
    }

    /**
     * Marks on-call pharmacies through the status column of the already-filled pharmacy table. It
     * also stores the period, begin and end strings, the pharmacies version and the on-call flag.
     * This is the only path that downloads everything and ends in success.
     */
    public final Result fetchPharmaciesOnCall(int pharmaciesVersion) {
        updateNotification(appContext.getString(R.string.download_pharmacies_on_call));
        try {
            Response<ResponsePharmacyOnCall> response = apiClient.fetchPharmaciesOnCall("v2", "com.telnolin.cinetcore.pharmacy.ci").execute();
            if (!response.isSuccessful()) {
                Log.e(GetCouponsWorker.class.getSimpleName(), response.code() + " " + response.message());
                resetPharmaciesOnCallFlag();
                updateNotification(appContext.getString(R.string.download_pharmacies_on_call_error));
                return Result.failure();
            }
            ResponsePharmacyOnCall responsePharmacyOnCall = response.body();
            if (responsePharmacyOnCall == null) {
                resetPharmaciesOnCallFlag();
                updateNotification(appContext.getString(R.string.download_pharmacies_on_call_error));
                return Result.failure();
            }
            if (responsePharmacyOnCall.response != 1) {
                Log.e(GetCouponsWorker.class.getSimpleName(), responsePharmacyOnCall.error);
                resetPharmaciesOnCallFlag();
                // Error texts containing "Aucun" or "Veuillez" are shown to the user as sent; any
                // other error text gets the generic on-call error string.
                if (responsePharmacyOnCall.error.contains("Aucun") || responsePharmacyOnCall.error.contains("Veuillez"))
                    updateNotification(responsePharmacyOnCall.error);
                else updateNotification(appContext.getString(R.string.download_pharmacies_on_call_error));
                return Result.failure();
            }
            List<Pharmacy> pharmacies = responsePharmacyOnCall.pharmacies;
            // The empty-list check comes before any status update, so an empty response keeps the
            // previous on-call marks.
            if (pharmacies.size() == 0) {
                resetPharmaciesOnCallFlag();
                updateNotification(appContext.getString(R.string.download_pharmacies_on_call_error));
                return Result.failure();
            }
            ContentValues contentValues = new ContentValues();
            // Status is first set to 0 on every row by a null selection, then to 1 for each
            // returned id, one update per pharmacy. For example, if ids 4 and 9 are returned,
            // every row becomes 0 and then rows 4 and 9 become 1. An id with no matching row
            // updates nothing and raises no error.
            contentValues.put("status", 0);
            appContext.getContentResolver().update(ProviderContract.PharmacyTable.CONTENT_URI, contentValues, null, null);
            ContentValues contentValues1 = new ContentValues();
            contentValues1.put("status", 1);
            for (Pharmacy pharmacy : pharmacies) {
                appContext.getContentResolver().update(ProviderContract.PharmacyTable.CONTENT_URI,
                        contentValues1,
                        "id = ?",
                        new String[]{String.valueOf(pharmacy.id)});
            }
            // Store period and start time and end time to SharedPreferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            SharedPreferences.Editor editor = prefs.edit();
            // Stored as strings exactly as received, with no parsing.
            editor.putString(appContext.getString(R.string.pref_key_period), responsePharmacyOnCall.period);
            editor.putString(appContext.getString(R.string.pref_key_begin), responsePharmacyOnCall.begin);
            editor.putString(appContext.getString(R.string.pref_key_end), responsePharmacyOnCall.end);
            // Update pharmacies version and completely fetched flags.
            editor.putInt(appContext.getString(R.string.pref_key_version_pharmacies), pharmaciesVersion);
            editor.putInt(appContext.getString(R.string.pref_key_pharmacies_on_call_fetched), 1);
            editor.apply();
            updateNotification(appContext.getString(R.string.download_pharmacies_on_call_success));
            return Result.success();
        } catch (IOException exception) {
            Log.e(GetCouponsWorker.class.getSimpleName(), exception.getLocalizedMessage());
            resetPharmaciesOnCallFlag();
            updateNotification(appContext.getString(R.string.unknown_error));
            return Result.failure();
        }

    }

    /**
     * Changes the text on the shared builder and clears the ongoing state so the user can dismiss
     * the notification. It then reposts under id 3, replacing the previous text.
     */
    public final void updateNotification(String message) {
        notificationBuilder.setContentText(message);
        notificationBuilder.setOngoing(false);
        notificationManager.notify(3, notificationBuilder.build());
    }

    /**
     * Clears all three fetched flags but leaves the version keys, so the skip check in doWork
     * fails because of the flags rather than the version.
     */
    public final void resetFetchedFlags() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(appContext.getString(R.string.pref_key_coupons_fetched), 0);
        editor.putInt(appContext.getString(R.string.pref_key_pharmacies_fetched), 0);
        editor.putInt(appContext.getString(R.string.pref_key_pharmacies_on_call_fetched), 0);
        editor.apply();

    }

    /**
     * Clears only the on-call flag; the coupon and pharmacy flags set earlier in the same run stay
     * at 1.
     */
    public final void resetPharmaciesOnCallFlag() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(appContext.getString(R.string.pref_key_pharmacies_on_call_fetched), 0);
        editor.apply();
    }

    /**
     * Called with 1 after a full pharmacy insert and with 0 on any pharmacy failure.
     */
    public final void setPharmaciesFetched(int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(appContext.getString(R.string.pref_key_pharmacies_fetched), value);
        // Clearing the pharmacies flag also clears the pharmacies on call flag.
        if (value == 0) editor.putInt(appContext.getString(R.string.pref_key_pharmacies_on_call_fetched), value);
        editor.apply();
    }

}
