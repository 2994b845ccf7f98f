/*
 * Asks the backend about the user's subscription. onStartJob requires a non-null, non-empty
 * instance-ID token of at least 152 characters. It then sends checkSubscription with that token
 * and the stored email, and hands a SubscriptionCallback the service and the job parameters. Any
 * failing check ends the job at once without a reschedule.
 */
package com.telnolin.cinetcore.pharmacy.ci.jobs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.telnolin.cinetcore.pharmacy.ci.PharmacyApi;
import com.telnolin.cinetcore.pharmacy.ci.R;

import d.F;

import java.util.concurrent.TimeUnit;

public class CheckUserSubscriptionJobService extends JobService {

    private f.w retrofit;
    private PharmacyApi api;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        String fcmToken = FirebaseInstanceId.getInstance().c();
        if (fcmToken != null) {
            if (!fcmToken.isEmpty()) {
                if (fcmToken.length() >= 152) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    // An unset email is sent as "", so the request still goes out with the token
                    // alone.
                    String email = prefs.getString(getString(R.string.pref_key_email), "");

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
                    // The API proxy is rebuilt on each start, with the same three-minute client
                    // values as the other jobs.
                    api.checkSubscription("v2", fcmToken, email).a(new SubscriptionCallback(this, jobParameters));
                } else {
                    jobFinished(jobParameters, false);
                }
            } else {
                jobFinished(jobParameters, false);
            }
        } else {
            jobFinished(jobParameters, false);
        }
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Stopping early does not ask for a reschedule.
        return false;
    }

}
