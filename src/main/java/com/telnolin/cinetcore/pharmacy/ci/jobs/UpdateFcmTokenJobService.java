package com.telnolin.cinetcore.pharmacy.ci.jobs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.telnolin.cinetcore.pharmacy.ci.PharmacyApi;
import com.telnolin.cinetcore.pharmacy.ci.R;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Job that sends the stored old and new FCM tokens to the server in one request. It reschedules
 * itself until the server reports success.
 */
public class UpdateFcmTokenJobService extends JobService {

    private Retrofit retrofit;
    private PharmacyApi apiService;

    public UpdateFcmTokenJobService() {
    }

    // Entry point of the job: sends the old and new FCM tokens to the server
    @Override
    public boolean a(final JobParameters job) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key reads as the empty string, and the check below treats that as a token not
        // yet available.
        final String oldFcmToken = preferences.getString(getString(R.string.pref_key_old_fcm_token),
                "");
        final String newFcmToken = preferences.getString(getString(R.string.pref_key_new_fcm_token),
                "");

        // Without both tokens the job is rescheduled
        if (oldFcmToken.isEmpty() || newFcmToken.isEmpty()) {
            jobFinished(job, true);
        } else if (newFcmToken.length() < 152) {
            // Token is too short; the job is rescheduled
            jobFinished(job, true);
        } else {
            // create okhttp-client
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            // Same three-minute values as the other job services, so a slow server is handled the
            // same way here.
            httpClient.a(3, TimeUnit.MINUTES);
            httpClient.b(3, TimeUnit.MINUTES);
            OkHttpClient okHttpClient = httpClient.build();

            // create retrofit instance
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl("https://api.drugstore.example/");
            retrofitBuilder.a(f.a.a.a_2.a());
            retrofitBuilder.a(okHttpClient);
            retrofit = retrofitBuilder.build();
            apiService = retrofit.create(PharmacyApi.class);

            // Both tokens go in one request, so the server always gets the old and new token
            // together. HTTP errors and network failures both lead to a reschedule.
            apiService.updateFcmToken("v2", oldFcmToken, newFcmToken, "com.example.drugstore").enqueue(new Callback<Void>() {
                @Override
                public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                    if (response.isSuccessful()) {
                        Log.i("UpdateFcmTokenJobServic", "onResponse - token updated");
                        // Notify the dispatcher that the job has completed
                        jobFinished(job, false);
                    } else {
                        Log.e("UpdateFcmTokenJobServic", "onResponse - Failure when sending fcm token - " + response.code());
                        jobFinished(job, true);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<Void> call, @NonNull Throwable throwable) {
                    Log.i("UpdateFcmTokenJobServic", throwable.toString());
                    jobFinished(job, true);
                }
            });
        }

        return true; // Answers the question: "Is there still work going on?"
    }

    // Called when the job is interrupted; the job is not rescheduled
    @Override
    public boolean b(JobParameters job) {
        return false;
    }
}
