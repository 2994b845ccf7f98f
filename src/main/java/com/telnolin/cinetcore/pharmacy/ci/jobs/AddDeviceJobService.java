/*
 * Registers this device with the backend when it holds a full-length instance-ID token. onStartJob
 * checks the token, builds an HTTP client and a PharmacyApi proxy, then sends registerDevice with
 * device details and the per-category counters that the fetch jobs store in default
 * SharedPreferences. An AddDeviceCallback receives this service and the job parameters. Each
 * failing token check calls jobFinished at once without asking for a reschedule.
 */
package com.telnolin.cinetcore.pharmacy.ci.jobs;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.telnolin.cinetcore.pharmacy.ci.PharmacyApi;
import com.telnolin.cinetcore.pharmacy.ci.R;

import d.F;

import java.util.concurrent.TimeUnit;

public class AddDeviceJobService extends JobService {

    private f.w retrofit;
    private PharmacyApi api;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {

        String fcmToken = FirebaseInstanceId.getInstance().c();
        if (fcmToken != null) {
            if (!fcmToken.isEmpty()) {
                // Tokens shorter than 152 characters count as unusable: a 100-character token, for
                // example, falls to the else branch and ends the job without any request.
                if (fcmToken.length() >= 152) {
                    int connectTimeOut = 3;
                    int readWriteTimeOut = 3;
                    // Both three-minute values go to the client builder, and the built client is
                    // then attached to the API builder below.
                    F.a_2 clientBuilder = new F.a_2();
                    clientBuilder.a(connectTimeOut, TimeUnit.MINUTES);
                    clientBuilder.b(readWriteTimeOut, TimeUnit.MINUTES);
                    F client = clientBuilder.a();

                    f.w.a_2 retrofitBuilder = new f.w.a_2();
                    retrofitBuilder.a("https://backend.example/");
                    retrofitBuilder.a(f.a.a.a_2.a());
                    retrofitBuilder.a(client);
                    retrofit = retrofitBuilder.a();
                    // The api field is reassigned on every start and is only set after a start
                    // that passed all three token checks.
                    api = retrofit.a(PharmacyApi.class);

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    // Missing preferences fall back to "" for strings and 0 for counters, so a
                    // fresh install reports zero fetched items. The device label joins brand and
                    // model with a single space.
                    api.registerDevice("v2",
                            fcmToken,
                            72,
                            telephonyManager.getNetworkOperatorName(),
                            Build.BRAND + " " + Build.MODEL,
                            Build.VERSION.RELEASE,
                            prefs.getString(getString(R.string.pref_key_email), ""),
                            prefs.getInt(getString(R.string.pref_key_townships_fetched), 0),
                            prefs.getInt(getString(R.string.pref_key_pharmacies_fetched), 0),
                            prefs.getInt(getString(R.string.pref_key_pharmacies_on_call_fetched), 0),
                            prefs.getInt(getString(R.string.pref_key_drugs_fetched), 0),
                            prefs.getInt(getString(R.string.pref_key_coupons_fetched), 0),
                            prefs.getString(getString(R.string.pref_key_begin), ""),
                            prefs.getString(getString(R.string.pref_key_end), ""),
                            "com.telnolin.cinetcore.pharmacy.ci")
                            .a(new AddDeviceCallback(this, jobParameters));
                } else {
                    jobFinished(jobParameters, false);
                }
            } else {
                jobFinished(jobParameters, false);
            }
        } else {
            jobFinished(jobParameters, false);
        }
        // Returning true tells the dispatcher the job may still be running, so it ends only
        // through a jobFinished call; each failing branch above has already made that call.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks the dispatcher not to reschedule if the job is stopped early.
        return false;
    }
}
