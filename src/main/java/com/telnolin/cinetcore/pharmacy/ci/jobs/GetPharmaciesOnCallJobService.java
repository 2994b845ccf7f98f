/*
 * Downloads the on-call pharmacy listing as a background job and keeps a notification and a
 * shared-preferences counter in step with the progress. The start method posts a notification,
 * builds the Retrofit client held in apiService, and calls getTownships. Only a successful reply
 * leads on to fetchPharmaciesOnCall, which repeats the on-call request until a reply reports its
 * current page equal to its total pages. Each page's entry count is written to the on-call
 * preference and shown through updateNotificationText, which reuses the builder and manager stored
 * by the start method. Every ending branch calls jobFinished: true asks for a reschedule after an
 * HTTP error, a network failure or a missing body, and false means the job is done.
 */
package com.telnolin.cinetcore.pharmacy.ci.jobs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.telnolin.cinetcore.pharmacy.ci.PharmacyApi;
import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.SplashActivity;
import com.telnolin.cinetcore.pharmacy.ci.models.PharmacyOnCallPage;
import com.telnolin.cinetcore.pharmacy.ci.models.Township;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class GetPharmaciesOnCallJobService extends JobService {

    private Retrofit retrofit;
    /**
     * Built in the start method and kept so the chained callbacks can issue follow-up requests;
     * fetchPharmaciesOnCall only works after the start method has run.
     */
    private PharmacyApi apiService;

    private NotificationManager notificationManager;
    /**
     * Set by the start method and reused by updateNotificationText, which changes the text and
     * re-posts the notification instead of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Re-posting under the same id replaces the shown notification rather than adding another;
     * GetTownshipsJobService uses 4, so the two jobs' notifications stay separate.
     */
    private int notificationId = 5;

    public GetPharmaciesOnCallJobService() {
    }

    // Entry point of the job: shows a progress notification and starts the download
    @Override
    public boolean a(final JobParameters job) {
        // Creates the intent that launches the activity that'll be the destination for the notification
        Intent pharmaciesOnCallListIntent = new Intent(this, SplashActivity.class);
        // With CLEAR_TOP, if SplashActivity is already in the task, the activities above it are
        // closed instead of a second copy being stacked on top.
        pharmaciesOnCallListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT means this pending intent can be sent only once.
        PendingIntent pharmaciesOnCallListPendingIntent = PendingIntent.getActivity(
                this, 0, pharmaciesOnCallListIntent, PendingIntent.FLAG_ONE_SHOT);

        // Gets a reference to the app's NotificationManager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Builds the notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O, importance comes from the notification channel, here update_content,
            // so this branch makes no call with Notification.PRIORITY_LOW the way the older branch
            // does.
            notificationBuilder = new NotificationCompat.Builder(this, "update_content");
            notificationBuilder.d(R.mipmap.ic_launcher);
            notificationBuilder.c("Pharmacy CI");
            notificationBuilder.b(getString(R.string.download_pharmacies_on_call));
            notificationBuilder.a(true);
            // Progress is shown as indeterminate because the number of pages isn't known until the
            // first reply arrives.
            notificationBuilder.setProgress(0, 0, true);
            notificationBuilder.a(pharmaciesOnCallListPendingIntent);
        } else {
            // Before O there are no channels, so the empty id is harmless; this branch differs
            // from the one above only by that id and the two extra calls with PRIORITY_LOW and 1.
            notificationBuilder = new NotificationCompat.Builder(this, "");

            notificationBuilder.d(R.mipmap.ic_launcher);
            notificationBuilder.c("Pharmacy CI");
            notificationBuilder.b(getString(R.string.download_pharmacies_on_call));
            notificationBuilder.a(true);
            notificationBuilder.setProgress(0, 0, true);
            notificationBuilder.b(Notification.PRIORITY_LOW);
            notificationBuilder.c(1);
            notificationBuilder.a(pharmaciesOnCallListPendingIntent);
        }

        // Issues the notification
        notificationManager.notify(notificationId, notificationBuilder.a());

        // create okhttp-client
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.a(3, TimeUnit.MINUTES);
        httpClient.b(3, TimeUnit.MINUTES);
        // A fresh client and Retrofit instance are built on every job start; nothing is carried
        // over between runs.
        OkHttpClient okHttpClient = httpClient.build();

        // create retrofit instance
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl("https://api.drugstore.example/");
        retrofitBuilder.a(f.a.a.a_2.a());
        retrofitBuilder.a(okHttpClient);
        retrofit = retrofitBuilder.build();
        // Calls made on apiService are enqueued, so the network work runs off the calling thread
        // and the results arrive in the callbacks below.
        apiService = retrofit.create(PharmacyApi.class);


        // The township list is used only as a success check; its body is never read, so no null
        // check is needed before moving on.
        apiService.getTownships("v2").enqueue(new Callback<List<Township>>() {

            @Override public void onResponse(@NonNull Call<List<Township>> call, @NonNull Response<List<Township>> response) {
                if (response.isSuccessful()) {
                    // Resets the on-call counter before paging starts, so a value left from an
                    // earlier run isn't taken as current progress.
                    savePharmaciesOnCallFetched(0);

                    // Initial progress text, with the arguments 0, 0 and 1, shown before any page
                    // has been received.
                    updateNotificationText(getString(R.string.download_pharmacies_on_call_progress, 0, 0, 1));

                    // Paging starts at 0; from here on, each reply decides whether another request
                    // follows.
                    fetchPharmaciesOnCall(job, 0);
                } else {
                    Log.e("GetPharmaciesJobService", "onResponse - Failed to get townships - " + response.toString());
                    // true asks the dispatcher to reschedule the job.
                    jobFinished(job, true);
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<Township>> call, @NonNull Throwable throwable) {
                Log.e("GetPharmaciesJobService", "onFailure - " + call.toString() + " - " + throwable.toString());
                jobFinished(job, true);
            }
        });

        // The job stays open until one of the callbacks calls jobFinished.
        return true; // Answers the question: "Is there still work going on?"
    }

    /**
     * Makes one on-call request per call and, when the reply's current page differs from its total
     * pages, calls itself again with that current page plus one. Because each request is made from
     * the previous reply's callback, only one request in this chain is outstanding at a time.
     */
    private void fetchPharmaciesOnCall(final JobParameters job, final int currentPage) {
        apiService.getPharmaciesOnCall("v2", "com.example.drugstore").enqueue(new Callback<PharmacyOnCallPage>() {
            @Override
            public void onResponse(@NonNull Call<PharmacyOnCallPage> call, @NonNull Response<PharmacyOnCallPage> response) {
                if (response.isSuccessful()) {
                    // The body is checked before any getter on it is used, and a missing body
                    // counts as a failure worth retrying.
                    if (response.body() == null) {
                        // problem getting data
                        jobFinished(job, true);
                        return;
                    }

                    // A count of 0 ends the job without a reschedule, whatever the page totals
                    // say.
                    int numberOfPharmaMeta = response.body().numberOfPhamaMeta();
                    if (numberOfPharmaMeta != 0) {
                        // pagesLeft is read only in the final log, where total equals current, so
                        // it is 0; for example, with page 3 of 3 the log prints 1.
                        int pagesLeft = response.body().getTotalPages() - response.body().getCurrentPage();
                        Log.i("GetPharmaciesJobService", "onResponse - Found " + numberOfPharmaMeta + " pharmaciesOnCall, on page : " + response.body().getCurrentPage() + "/" +
                                response.body().getTotalPages() + " pharmaciesOnCall fetched: " + numberOfPharmaMeta + "/" +
                                response.body().getTotalPhamaMeta());
                        // Stores this page's count, not a running total: pages of 40 and then 25
                        // leave 25 stored.
                        savePharmaciesOnCallFetched(numberOfPharmaMeta);

                        // The arguments are the total entries minus this page's count, the total
                        // pages and the current page; 120 entries with 40 on page 1 of 3 gives 80,
                        // 3, 1.
                        updateNotificationText(getString(R.string.download_pharmacies_on_call_progress,
                                response.body().getTotalPhamaMeta() - numberOfPharmaMeta, response.body().getTotalPages(), response.body().getCurrentPage()));
                        // The chain stops only when the reported current page equals the reported
                        // total pages.
                        if (response.body().getTotalPages() != response.body().getCurrentPage()) {
                            fetchPharmaciesOnCall(job, response.body().getCurrentPage() + 1);
                        } else {
                            // update info to sharedPrefs
                            savePharmaciesOnCallFetched(0);

                            Log.i("GetPharmaciesJobService", "onResponse - Everything is fetched " + (pagesLeft + 1));
                            // Notify the dispatcher that the job has completed
                            jobFinished(job, false);
                        }

                    } else {
                        // update info to sharedPrefs
                        savePharmaciesOnCallFetched(0);

                        Log.i("GetPharmaciesJobService", "onResponse - Nothing to fetch");
                        // We fetched nothing, so no need to reschedule the job
                        jobFinished(job, false);
                    }
                } else {
                    Log.e("GetPharmaciesJobService", "onResponse - Failed - " + response.toString());
                    // Replies with a status outside 2xx end the job with a reschedule request.
                    jobFinished(job, true);
                }
            }

            @Override
            public void onFailure(@NonNull Call<PharmacyOnCallPage> call, @NonNull Throwable throwable) {
                Log.e("GetPharmaciesJobService", "onFailure - " + call.toString() + " - " + throwable.toString());
                // Reached on network errors or when the reply can't be converted; the job is
                // rescheduled.
                jobFinished(job, true);
            }
        });
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so
     * readers in the same process see the new count immediately.
     */
    private void savePharmaciesOnCallFetched(int pharmaciesOnCallFetched) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(getString(R.string.pref_key_pharmacies_on_call_fetched), pharmaciesOnCallFetched);
        editor.apply();
    }

    /**
     * Needs the builder and manager set by the start method. setProgress(0, 0, false) removes the
     * progress bar, and notifying under the same id replaces the notification already shown.
     */
    private void updateNotificationText(String text) {
        notificationBuilder.b(text);
        notificationBuilder.setProgress(0, 0, false);
        // Issues the notification
        notificationManager.notify(notificationId, notificationBuilder.a());
    }

    // Called when the job is interrupted; the job is not rescheduled
    @Override
    public boolean b(JobParameters job) {
        return false;
    }
}
