/*
 * Refreshes drug price data behind a progress notification with id 2; tapping it opens
 * SplashActivity. onStartJob posts the notification, builds the HTTP client and PharmacyApi proxy,
 * and requests townships with a GetDrugsCallback. fetchDrugs requests drugs and hands the township
 * count to a GetDrugsFetchCallback, and saveDrugsFetched stores the drug counter. Only onStartJob
 * fills the api, notificationManager and notificationBuilder fields, so the helpers must run after
 * it.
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

public class GetDrugsJobService extends JobService {

    private f.w retrofit;
    private PharmacyApi api;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Id 2 differs from the ids of the other fetch jobs, so each job updates only its own
     * notification.
     */
    private int notificationId = 2;

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {

        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The intent carries FLAG_ACTIVITY_CLEAR_TOP, and the one-shot pending intent allows a
        // single launch.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(this, "update_content")
                    .d(R.mipmap.ic_launcher)
                    .c("Pharmacy CI")
                    .b(getString(R.string.download_drugs_prices))
                    .a(true)
                    .setProgress(0, 0, true)
                    .a(pendingIntent);
        } else {
            notificationBuilder = new NotificationCompat.Builder(this, "")
                    .d(R.mipmap.ic_launcher)
                    .c("Pharmacy CI")
                    .b(getString(R.string.download_drugs_prices))
                    .a(true)
                    .setProgress(0, 0, true)
                    .b(-1)
                    .c(Notification.VISIBILITY_PUBLIC)
                    .a(pendingIntent);
        }
        // The notification is shown with indeterminate progress before any request, so the
        // download is visible from the start.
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
        // The job stays open after this method returns true, and it completes only on a later
        // jobFinished call.
        api.getTownships("v2").a(new GetDrugsCallback(this, jobParameters));
        return true;
    }

    /**
     * Turns the indeterminate bar off and re-posts with id 2, so the new message replaces the old
     * notification.
     */
    private void updateNotification(String message) {
        notificationBuilder.b(message);
        notificationBuilder.setProgress(0, 0, false);
        notificationManager.notify(notificationId, notificationBuilder.a());
    }

    /**
     * townshipsCount passes through untouched, so the drugs callback has it together with the job
     * parameters.
     */
    private void fetchDrugs(final JobParameters jobParameters, final int townshipsCount) {
        String packageName = "com.telnolin.cinetcore.pharmacy.ci";
        api.getDrugs("v2", packageName).a(new GetDrugsFetchCallback(this, townshipsCount, jobParameters));
    }

    /**
     * Writes only the drug counter, using apply, which returns before the write reaches disk.
     */
    private void saveDrugsFetched(int drugsFetched) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(getString(R.string.pref_key_drugs_fetched), drugsFetched);
        editor.apply();
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
