/*
 * Refreshes coupon data behind a progress notification with id 3; tapping it opens MainActivity
 * through a back stack built from its parent activities. onStartJob posts the notification, builds
 * the API proxy and requests townships with a GetCouponsTownshipsCallback. The helpers for
 * pharmacies, on-call pharmacies and coupons each take the job parameters plus the counts gathered
 * so far and pass them into their callback, so a later step sees earlier totals. The save methods
 * record those totals in default SharedPreferences. Every helper relies on api, and the
 * notification helpers also rely on the manager and builder, which onStartJob sets.
 */
package com.telnolin.cinetcore.pharmacy.ci.jobs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.telnolin.cinetcore.pharmacy.ci.MainActivity;
import com.telnolin.cinetcore.pharmacy.ci.PharmacyApi;
import com.telnolin.cinetcore.pharmacy.ci.R;

import d.F;

import java.util.concurrent.TimeUnit;

public class GetCouponsJobService extends JobService {

    private f.w retrofit;
    private PharmacyApi api;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private int notificationId = 3;

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {

        Intent intent = new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.a(intent);
        // FLAG_UPDATE_CURRENT reuses an existing matching pending intent and updates its extras
        // instead of creating another.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(this, "update_content")
                    .d(R.mipmap.ic_launcher)
                    .c("Pharmacy CI")
                    .b(getString(R.string.download_coupons))
                    .a(true)
                    .setProgress(0, 0, true)
                    .a(pendingIntent);
        } else {
            notificationBuilder = new NotificationCompat.Builder(this, "")
                    .d(R.mipmap.ic_launcher)
                    .c("Pharmacy CI")
                    .b(getString(R.string.download_coupons))
                    .a(true)
                    .setProgress(0, 0, true)
                    .b(-1)
                    .c(Notification.VISIBILITY_PUBLIC)
                    .a(pendingIntent);
        }
        notificationManager.notify(notificationId, notificationBuilder.a());

        int connectTimeOut = 3;
        int readWriteTimeOut = 3;
        F.a_2 clientBuilder = new F.a_2();
        clientBuilder.a(connectTimeOut, TimeUnit.MINUTES);
        clientBuilder.b(readWriteTimeOut, TimeUnit.MINUTES);
        F client = clientBuilder.a();

        f.w.a_2 retrofitBuilder = new f.w.a_2();
        retrofitBuilder.a("https://backend.example/");
        retrofitBuilder.a(f.a.a.a_2.a());
        retrofitBuilder.a(client);
        retrofit = retrofitBuilder.a();
        api = retrofit.a(PharmacyApi.class);
        // Because true is returned below, the job stays open while this request is outstanding and
        // ends only when jobFinished is called.
        api.getTownships("v2").a(new GetCouponsTownshipsCallback(this, jobParameters));
        return true;
    }

    /**
     * Ends the indeterminate progress and re-posts under id 3, so the new text replaces the
     * earlier notification instead of adding a second one.
     */
    private void updateNotification(String message) {
        notificationBuilder.b(message);
        notificationBuilder.setProgress(0, 0, false);
        notificationManager.notify(notificationId, notificationBuilder.a());
    }

    private void saveCouponsFetched(int couponsFetched) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(getString(R.string.pref_key_coupons_fetched), couponsFetched);
        // A zero coupon count also zeroes the pharmacy and on-call counters. Saving 0 writes 0 to
        // all three keys, while saving 12 touches only the coupon key.
        if (couponsFetched == 0) {
            editor.putInt(getString(R.string.pref_key_pharmacies_fetched), couponsFetched);
            editor.putInt(getString(R.string.pref_key_pharmacies_on_call_fetched), couponsFetched);
        }
        editor.apply();
    }

    /**
     * Package-visible, unlike its private siblings. A zero here also resets the on-call counter; a
     * non-zero value leaves that counter as it was.
     */
    final void savePharmaciesFetched(int pharmaciesFetched) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(getString(R.string.pref_key_pharmacies_fetched), pharmaciesFetched);
        if (pharmaciesFetched == 0) {
            editor.putInt(getString(R.string.pref_key_pharmacies_on_call_fetched), pharmaciesFetched);
        }
        editor.apply();
    }

    /**
     * Overwrites only the on-call counter and does not touch any other key.
     */
    private void savePharmaciesOnCallFetched(int pharmaciesOnCallFetched) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(getString(R.string.pref_key_pharmacies_on_call_fetched), pharmaciesOnCallFetched);
        editor.apply();
    }

    /**
     * The notification text switches before the request, so the user sees which list is
     * downloading.
     */
    private void fetchOnCallPharmacies(final JobParameters jobParameters, final int townshipCount) {
        updateNotification(getString(R.string.download_pharmacies_on_call));
        String packageName = "com.telnolin.cinetcore.pharmacy.ci";
        api.getPharmaciesOnCall("v2", packageName).a(new GetCouponsOnCallCallback(this, townshipCount, jobParameters));
    }

    private void fetchPharmacies(final JobParameters jobParameters, final int townshipCount) {
        updateNotification(getString(R.string.download_pharmacies_list));
        String packageName = "com.telnolin.cinetcore.pharmacy.ci";
        api.getPharmacies("v2", packageName).a(new GetCouponsPharmaciesCallback(this, jobParameters, townshipCount));
    }

    /**
     * Unlike the other fetch helpers, this leaves the notification text unchanged. It forwards
     * both the township count and the pharmacy count to the coupons callback.
     */
    final void fetchCoupons(final JobParameters jobParameters, final int townshipsCount, final int pharmaciesCount) {
        String packageName = "com.telnolin.cinetcore.pharmacy.ci";
        api.getCoupons("v2", packageName).a(new GetCouponsCouponsCallback(this, townshipsCount, jobParameters, pharmaciesCount));
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // No reschedule is requested if the job is stopped.
        return false;
    }

}
