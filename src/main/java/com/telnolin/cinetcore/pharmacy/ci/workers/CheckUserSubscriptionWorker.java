/*
 * Asks the server whether the user identified by the stored FCM token and email is subscribed, and
 * saves the answer. Like the other workers, it rejects tokens shorter than 152 characters and
 * builds a Retrofit client with three-minute timeouts on each run. It then makes one blocking
 * fetchSubscribed call. Stored values change only when the HTTP status is 2xx, the body is present
 * and its response field equals 1; every other outcome returns failure and leaves them untouched.
 */
package com.telnolin.cinetcore.pharmacy.ci.workers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseSubscribed;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.pharmacy.ui.PharmacyApi;

import okhttp3.OkHttpClient;

public class CheckUserSubscriptionWorker extends Worker {

    public Context context;
    public PharmacyApi api;

    public CheckUserSubscriptionWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @Override
    public final Result doWork() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String token = preferences.getString(context.getString(R.string.pref_key_fcm_token), "");
        // An absent token reads as "" and fails here, so no request is sent.
        if (token == null || token.isEmpty() || token.length() < 152) return Result.failure();

        // A missing email is sent as "".
        String email = preferences.getString(context.getString(R.string.pref_key_email), "");

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(3, TimeUnit.MINUTES);
        clientBuilder.readTimeout(3, TimeUnit.MINUTES);
        OkHttpClient client = clientBuilder.build();

        Retrofit.Builder apiBuilder = new Retrofit.Builder();
        apiBuilder.baseUrl(context.getString(R.string.base_url));
        apiBuilder.addConverterFactory(GsonConverterFactory.create());
        apiBuilder.client(client);

        api = apiBuilder.build().create(PharmacyApi.class);

        try {
            // The Response is declared without a type argument, so body() returns Object.
            Response response = api.fetchSubscribed("v2", token, email).execute();
            if (!response.isSuccessful()) {
                Log.e("CheckUserSubscription", response.code() + " " + response.message());
                return Result.failure();
            }

            // The cast is needed because the raw Response type gives no body type.
            ResponseSubscribed r = (ResponseSubscribed) response.body();
            if (r == null) return Result.failure();

            // Any response value other than 1 is treated as a server-side error and logged from
            // r.error.
            if (r.response != 1) {
                Log.e("CheckUserSubscription", r.error);
                return Result.failure();
            }

            boolean subscribed = r.subscribed;

            // The subscription flag and expiration date are written together in one asynchronous
            // apply().
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(context.getString(R.string.pref_key_subscribed), subscribed);
            editor.putString(context.getString(R.string.pref_key_expiration_date), r.expiration_date);
            editor.apply();

            return Result.success();

        } catch (IOException e) {
            Log.e("CheckUserSubscription", e.getLocalizedMessage());
            return Result.failure();
        }
    }
}
