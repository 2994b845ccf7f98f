/*
 * Fetches the township list and then one page of on-call pharmacies as a background job, keeping a
 * notification and three shared-preference counters (townships, pharmacies, on-call pharmacies) in
 * step. The start method posts a notification, builds the Retrofit client held in apiService and
 * calls getTownshipList. A successful reply resets the counters and hands over to
 * fetchPharmaciesForTownship, which makes one on-call request and ends the job.
 * startTownshipsFetch is a separate chain: it sums pharmacy counts across getTownships and then
 * calls fetchTownships, which calls getPharmacies and zeroes all counters. Both chains rely on
 * apiService, notificationBuilder and notificationManager being set by the start method, and every
 * ending branch calls jobFinished, with true to reschedule.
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
import com.telnolin.cinetcore.pharmacy.ci.models.Pharmacy;
import com.telnolin.cinetcore.pharmacy.ci.models.PharmacyOnCallPage;
import com.telnolin.cinetcore.pharmacy.ci.models.Township;
import com.telnolin.cinetcore.pharmacy.ci.models.TownshipList;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class GetTownshipsJobService extends JobService {

    private Retrofit retrofit;
    /**
     * Set in the start method; startTownshipsFetch and the fetch methods use it, so they must run
     * after the start method.
     */
    private PharmacyApi apiService;

    private NotificationManager notificationManager;
    /**
     * Shared with updateNotificationText, which changes only the text and re-posts under the same
     * id.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Differs from the 5 used by GetPharmaciesOnCallJobService, so each job updates only its own
     * notification.
     */
    private int notificationId = 4;

    public GetTownshipsJobService() {
    }

    // Entry point of the job: shows a progress notification and starts the download
    @Override
    public boolean a(final JobParameters job) {
        // Creates the intent that launches the activity that'll be the destination for the notification
        Intent townshipsListIntent = new Intent(this, SplashActivity.class);
        // If SplashActivity is already in the task, CLEAR_TOP closes the activities above it
        // rather than stacking another copy.
        townshipsListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The one-shot pending intent can be sent only once.
        PendingIntent townshipsListPendingIntent = PendingIntent.getActivity(
                this, 0, townshipsListIntent, PendingIntent.FLAG_ONE_SHOT);

        // Gets a reference to the app's NotificationManager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Builds the notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later the notification goes to the update_content channel, and this branch
            // makes no PRIORITY_LOW call.
            notificationBuilder = new NotificationCompat.Builder(this, "update_content");
            notificationBuilder.d(R.mipmap.ic_launcher);
            notificationBuilder.c("Pharmacy CI");
            notificationBuilder.b(getString(R.string.download_townships));
            notificationBuilder.a(true);
            // Indeterminate progress until the first reply replaces the text.
            notificationBuilder.setProgress(0, 0, true);
            notificationBuilder.a(townshipsListPendingIntent);
        } else {
            // Pre-O builders take the empty channel id; the extra calls with PRIORITY_LOW and 1
            // are the only other difference from the branch above.
            notificationBuilder = new NotificationCompat.Builder(this, "");

            notificationBuilder.d(R.mipmap.ic_launcher);
            notificationBuilder.c("Pharmacy CI");
            notificationBuilder.b(getString(R.string.download_townships));
            notificationBuilder.a(true);
            notificationBuilder.setProgress(0, 0, true);
            notificationBuilder.b(Notification.PRIORITY_LOW);
            notificationBuilder.c(1);
            notificationBuilder.a(townshipsListPendingIntent);
        }

        // Issues the notification
        notificationManager.notify(notificationId, notificationBuilder.a());

        // create okhttp-client
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.a(3, TimeUnit.MINUTES);
        httpClient.b(3, TimeUnit.MINUTES);
        OkHttpClient okHttpClient = httpClient.build();

        // create retrofit instance
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl("https://api.drugstore.example/");
        retrofitBuilder.a(f.a.a.a_2.a());
        retrofitBuilder.a(okHttpClient);
        retrofit = retrofitBuilder.build();
        // Enqueued calls on this interface report back through the callbacks below rather than
        // blocking the start method.
        apiService = retrofit.create(PharmacyApi.class);


        // The reply body is never read here; success alone moves on to the on-call request.
        apiService.getTownshipList("v2", "com.example.drugstore").enqueue(new Callback<TownshipList>() {
            @Override public void onResponse(@NonNull Call<TownshipList> call, @NonNull Response<TownshipList> response) {
                if (response.isSuccessful()) {
                    // Passing 0 also zeroes the on-call counter, so both counts restart before the
                    // next request.
                    savePharmaciesFetched(0);

                    // This progress string is given no format arguments, unlike the other progress
                    // texts.
                    updateNotificationText(getString(R.string.download_townships_progress));

                    // Hands over to the single on-call request, which is what finishes the job.
                    fetchPharmaciesForTownship(job, 0);
                } else {
                    Log.e("GetTownshipsJobService", "onResponse - Failed - " + response.toString());
                    // A status outside 2xx ends the job and asks for a reschedule.
                    jobFinished(job, true);
                }
            }

            @Override public void onFailure(@NonNull Call<TownshipList> call, @NonNull Throwable throwable) {
                Log.e("GetTownshipsJobService", "onFailure - " + call.toString() + " - " + throwable.toString());
                jobFinished(job, true);
            }
        });

        return true; // Answers the question: "Is there still work going on?"
    }

    /**
     * Sums the pharmacy counts of all townships, stores the sum, shows the number of townships in
     * the notification and then chains to fetchTownships.
     */
    final void startTownshipsFetch(final JobParameters job) {
        apiService.getTownships("v2").enqueue(new Callback<List<Township>>() {
            // _total belongs to this callback object, so each call of startTownshipsFetch starts
            // again from 0.
            final int[] _total = {0};

            @Override
            public void onResponse(@NonNull Call<List<Township>> call, @NonNull Response<List<Township>> response) {
                if (response.isSuccessful()) {
                    for (Township township : response.body()) {
                        // For example, townships with 3, 5 and 2 pharmacies leave 10 in _total.
                        _total[0] += township.numberOfPharmacies();
                        Log.e("GetPharmaciesJobService", "onResponse - township, id: " + township.getId() + ", tName: " + township.getName() + ", tPharmaCount: " + township.numberOfPharmacies()  + ", total: " + _total[0]);
                    }

                    // Stores the sum; a sum of 0 also zeroes the on-call key through
                    // savePharmaciesFetched.
                    savePharmaciesFetched(_total[0]);

                    // The arguments are 0, 0 and the number of townships; 12 townships gives 0, 0,
                    // 12.
                    updateNotificationText(getString(R.string.download_pharmacies_progress, 0, 0, response.body().size()));

                    // Runs only after the sum has been saved, so the next step starts from stored
                    // counts.
                    fetchTownships(job);
                } else {
                    Log.e("GetPharmaciesJobService", "onResponse - Failed to get townships - " + response.toString());
                    jobFinished(job, true);
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<Township>> call, @NonNull Throwable throwable) {
                Log.e("GetPharmaciesJobService", "onFailure - " + call.toString() + " - " + throwable.toString());
                jobFinished(job, true);
            }
        });
    }

    /**
     * Calls getPharmacies once; the list is checked for null but not otherwise read, and a
     * non-null reply ends the job with every counter at 0.
     */
    private void fetchTownships(final JobParameters job) {
        apiService.getPharmacies("v2", "com.example.drugstore").enqueue(new Callback<List<Pharmacy>>() {
            @Override
            public void onResponse(@NonNull Call<List<Pharmacy>> call, @NonNull Response<List<Pharmacy>> response) {
                if (response.isSuccessful()) {
                    if (response.body() == null) {
                        // problem getting data
                        jobFinished(job, true);
                        return;
                    }

                    // update info to sharedPrefs
                    savePharmaciesFetched(0);
                    // saveTownshipsFetched(0) writes 0 to the townships, pharmacies and on-call
                    // keys in one apply, so after these two calls all three read 0.
                    saveTownshipsFetched(0);

                    Log.i("GetPharmaciesJobService", "onResponse - Everything is fetched, when downloading townships");
                    // Notify the dispatcher that the job has completed
                    jobFinished(job, false);
                } else {
                    Log.e("GetPharmaciesJobService", "onResponse - Failure when getting pharmacies for township - " + response.toString());
                    // A status outside 2xx reschedules the job.
                    jobFinished(job, true);
                }

            }

            @Override
            public void onFailure(@NonNull Call<List<Pharmacy>> call, @NonNull Throwable t) {
                Log.i("GetPharmaciesJobService", t.getMessage() + "\n" + t.getStackTrace());
                // Network or conversion failures also reschedule.
                jobFinished(job, true);
            }
        });
    }

    /**
     * Makes a single request. It stores the page's on-call entry count under both the pharmacies
     * key and the on-call key, updates the notification text and ends the job.
     */
    private void fetchPharmaciesForTownship(final JobParameters job, final int currentIndex) {
        apiService.getPharmaciesOnCall("v2", "com.example.drugstore").enqueue(new Callback<PharmacyOnCallPage>() {
            @Override
            public void onResponse(@NonNull Call<PharmacyOnCallPage> call, @NonNull Response<PharmacyOnCallPage> response) {
                if (response.isSuccessful()) {
                    if (response.body() == null) {
                        // problem getting data
                        jobFinished(job, true);
                        return;
                    }

                    // Unlike GetPharmaciesOnCallJobService, a count of 0 gets no separate branch:
                    // it is stored, which zeroes the on-call key as well, and the job still ends
                    // without a reschedule.
                    int pharmaCount = response.body().numberOfPhamaMeta();
                    savePharmaciesFetched(pharmaCount);
                    savePharmaciesOnCallFetched(pharmaCount);

                    Log.i("GetTownshipsJobService", "onResponse - Fetching pharmaCount: " + pharmaCount);
                    Log.i("GetTownshipsJobService", "onResponse or failed - totalPages: " + response.body().getTotalPages());

                    // The arguments are the total entries minus this page's count, the total pages
                    // and the current page; 50 entries with 20 on page 1 of 5 gives 30, 5, 1.
                    updateNotificationText(getString(R.string.download_pharmacies_on_call_progress,
                            response.body().getTotalPhamaMeta() - pharmaCount, response.body().getTotalPages(), response.body().getCurrentPage()));
                    // Notify the dispatcher that the job has completed
                    jobFinished(job, false);

                } else {
                    Log.e("GetTownshipsJobService", "onResponse - Failure when getting pharmacies for township - " + response.toString());
                    // A status outside 2xx ends the job and asks for a reschedule.
                    jobFinished(job, true);
                }

            }

            @Override
            public void onFailure(@NonNull Call<PharmacyOnCallPage> call, @NonNull Throwable t) {
                Log.i("GetPharmaciesJobService", t.getMessage() + "\n" + t.getStackTrace());
                jobFinished(job, true);
            }
        });
    }

    /**
     * Nonzero values touch only the pharmacies key: savePharmaciesFetched(7) leaves the on-call
     * count unchanged, while savePharmaciesFetched(0) writes 0 to both keys in one apply.
     */
    private void savePharmaciesFetched(int pharmaciesFetched) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(getString(R.string.pref_key_pharmacies_fetched), pharmaciesFetched);
        // Resetting the pharmacies count also resets the pharmacies on call count
        if (pharmaciesFetched == 0) {
            editor.putInt(getString(R.string.pref_key_pharmacies_on_call_fetched), pharmaciesFetched);
        }
        editor.apply();
    }

    /**
     * Writes only the on-call key; the other counters are left as they are.
     */
    private void savePharmaciesOnCallFetched(int pharmaciesOnCallFetched) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(getString(R.string.pref_key_pharmacies_on_call_fetched), pharmaciesOnCallFetched);
        editor.apply();
    }

    /**
     * A nonzero value such as 4 writes only the townships key. With 0, all three puts go through
     * one editor, so a single apply stores them together.
     */
    private void saveTownshipsFetched(int townshipsFetched) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(getString(R.string.pref_key_townships_fetched), townshipsFetched);
        // Resetting the townships count also resets the pharmacies and pharmacies on call counts
        if (townshipsFetched == 0) {
            editor.putInt(getString(R.string.pref_key_pharmacies_fetched), townshipsFetched);
            editor.putInt(getString(R.string.pref_key_pharmacies_on_call_fetched), townshipsFetched);
        }
        editor.apply();
    }

    /**
     * Depends on the builder and manager from the start method; a progress of 0, 0, false removes
     * the bar, and the same id replaces the shown notification.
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
