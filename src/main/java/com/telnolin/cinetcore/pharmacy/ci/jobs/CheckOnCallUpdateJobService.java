/*
 * Checks whether today lies inside the stored begin/end range and, when it does not, shows an
 * indeterminate progress notification and starts re-fetching. Townships are requested first with a
 * CheckOnCallTownshipsCallback, and fetchOnCallPharmacies carries a township count into a
 * CheckOnCallFetchCallback. onStartJob sets the preferences, API proxy, manager and builder
 * fields, and the private helpers reuse them, so the helpers depend on onStartJob having reached
 * the fetch branch. saveOnCallFetched records the on-call counter, and updateNotification replaces
 * the notification already shown.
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
import com.telnolin.cinetcore.pharmacy.ci.DateRangeUtils;
import com.telnolin.cinetcore.pharmacy.ci.PharmacyApi;
import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.SplashActivity;

import d.F;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CheckOnCallUpdateJobService extends JobService {

    SharedPreferences preferences;
    private f.w retrofit;
    private PharmacyApi api;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The fixed id 17 keeps this job's notification apart from ids 1, 2 and 3 used by the other
     * fetch jobs, and lets updateNotification replace it in place.
     */
    private int notificationId = 17;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String begin = preferences.getString(getString(R.string.pref_key_begin), "");
        String end = preferences.getString(getString(R.string.pref_key_end), "");
        // With no stored range, for example on a fresh install where both keys default to "", the
        // job ends immediately without a request.
        if (!begin.isEmpty() && !end.isEmpty()) {
            Date today = new Date();
            // Only a date outside the range, as judged by DateRangeUtils.isBetween, triggers the
            // refresh; a date inside it ends the job.
            if (!DateRangeUtils.isBetween(today, begin, end)) {
                Intent intent = new Intent(this, SplashActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_ONE_SHOT makes the pending intent usable once; tapping the notification
                // opens SplashActivity with FLAG_ACTIVITY_CLEAR_TOP.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // From Android O on, a notification needs a channel, so the "update_content" id is
                // given here. Older releases get an empty id plus the explicit visibility setting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationBuilder = new NotificationCompat.Builder(this, "update_content")
                            .d(R.mipmap.ic_launcher)
                            .c("Pharmacy CI")
                            .b(getString(R.string.download_pharmacies_on_call))
                            .a(true)
                            .setProgress(0, 0, true)
                            .a(pendingIntent);
                } else {
                    notificationBuilder = new NotificationCompat.Builder(this, "")
                            .d(R.mipmap.ic_launcher)
                            .c("Pharmacy CI")
                            .b(getString(R.string.download_pharmacies_on_call))
                            .a(true)
                            .setProgress(0, 0, true)
                            .b(-1)
                            .c(Notification.VISIBILITY_PUBLIC)
                            .a(pendingIntent);
                }
                // The notification is posted before any network work, so progress shows while the
                // township request runs.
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
                // api is assigned only in this branch, so fetchOnCallPharmacies needs a start that
                // reached this point first.
                api = retrofit.a(PharmacyApi.class);
                api.getTownships("v2").a(new CheckOnCallTownshipsCallback(this, jobParameters));

            } else {
                jobFinished(jobParameters, false);
            }
        } else {
            jobFinished(jobParameters, false);
        }
        return true;
    }

    /**
     * Passes the township count through unchanged, so the fetch callback receives it together with
     * the job parameters.
     */
    private void fetchOnCallPharmacies(final JobParameters jobParameters, final int townshipCount) {
        String packageName = "com.telnolin.cinetcore.pharmacy.ci";
        api.getPharmaciesOnCall("v2", packageName).a(new CheckOnCallFetchCallback(this, townshipCount, jobParameters));
    }

    private void saveOnCallFetched(int pharmaciesOnCallFetched) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(getString(R.string.pref_key_pharmacies_on_call_fetched), pharmaciesOnCallFetched);
        // commit writes synchronously, unlike the apply used by the other jobs, so the counter is
        // stored by the time this returns.
        editor.commit();
    }

    /**
     * Turns the indeterminate bar off and re-posts under id 17, which replaces the existing
     * notification. It needs notificationBuilder and notificationManager from onStartJob; without
     * them it throws NullPointerException.
     */
    private void updateNotification(String message) {
        notificationBuilder.b(message);
        notificationBuilder.setProgress(0, 0, false);
        notificationManager.notify(notificationId, notificationBuilder.a());
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // No reschedule is requested when the job is stopped early.
        return false;
    }
}
