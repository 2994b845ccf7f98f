/*
 * Refreshes the pharmacy list behind a progress notification with id 1; tapping it opens
 * SplashActivity. Unlike the coupon and drug jobs, onStartJob requests pharmacies first, with a
 * GetPharmaciesCallback. fetchTownships and fetchPharmaciesOnCall issue the township and on-call
 * requests, and the latter carries a township count into its callback. The save methods store the
 * pharmacy and on-call counters in default SharedPreferences. All helpers depend on api, and the
 * notification helper also depends on the manager and builder; only onStartJob assigns these
 * fields.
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

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.telnolin.cinetcore.pharmacy.ci.PharmacyApi;
import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.SplashActivity;

import d.F;

import java.util.concurrent.TimeUnit;

public class GetPharmaciesJobService extends JobService {

    private f.w retrofit;
    private PharmacyApi api;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private int notificationId = 1;

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {

        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Android O and later require a channel, hence "update_content". Older releases take an
        // empty id and the explicit visibility setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(this, "update_content")
                    .d(R.mipmap.ic_launcher)
                    .c("Pharmacy CI")
                    .b(getString(R.string.download_pharmacies_list))
                    .a(true)
                    .setProgress(0, 0, true)
                    .a(pendingIntent);
        } else {
            notificationBuilder = new NotificationCompat.Builder(this, "")
                    .d(R.mipmap.ic_launcher)
                    .c("Pharmacy CI")
                    .b(getString(R.string.download_pharmacies_list))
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
        String packageName = "com.telnolin.cinetcore.pharmacy.ci";
        // The package-name string is sent with each list request. True is returned below, so the
        // job stays open while this request runs.
        api.getPharmacies("v2", packageName).a(new GetPharmaciesCallback(this, jobParameters));
        return true;
    }

    /**
     * Stops the indeterminate bar and re-posts under id 1; reusing the id makes the notification
     * replace the old one rather than duplicate it.
     */
    private void updateNotification(String message) {
        notificationBuilder.b(message);
        notificationBuilder.setProgress(0, 0, false);
        notificationManager.notify(notificationId, notificationBuilder.a());
    }

    /**
     * Package-visible, unlike the other helpers, and the only request step here that leaves the
     * notification text unchanged.
     */
    final void fetchTownships(final JobParameters jobParameters) {
        api.getTownships("v2").a(new GetPharmaciesTownshipsCallback(this, jobParameters));
    }

    private void savePharmaciesFetched(int pharmaciesFetched) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(getString(R.string.pref_key_pharmacies_fetched), pharmaciesFetched);
        // A count of 0 also resets the on-call counter to 0, while saving 40 writes only the
        // pharmacy key.
        if (pharmaciesFetched == 0) {
            editor.putInt(getString(R.string.pref_key_pharmacies_on_call_fetched), pharmaciesFetched);
        }
        editor.apply();
    }

    /**
     * Writes just the on-call counter and cascades to no other key.
     */
    private void savePharmaciesOnCallFetched(int pharmaciesOnCallFetched) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(getString(R.string.pref_key_pharmacies_on_call_fetched), pharmaciesOnCallFetched);
        editor.apply();
    }

    /**
     * The notification text changes to the on-call message before the request, and townshipCount
     * travels along to the callback.
     */
    private void fetchPharmaciesOnCall(final JobParameters jobParameters, final int townshipCount) {
        updateNotification(getString(R.string.download_pharmacies_on_call));
        String packageName = "com.telnolin.cinetcore.pharmacy.ci";
        api.getPharmaciesOnCall("v2", packageName).a(new GetPharmaciesOnCallCallback(this, townshipCount, jobParameters));
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Stopping early asks for no reschedule.
        return false;
    }
}
