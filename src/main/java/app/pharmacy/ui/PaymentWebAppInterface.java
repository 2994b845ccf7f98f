/*
 * Receives the payment web page's result through the JavaScript bridge and, when the result code
 * is "00", tells the user the payment went through and starts a subscription check. It builds a
 * PharmacyApi client into the api field, then either calls fetchSubscribed straight away with the
 * stored FCM token and email, or first fetches a token from Firebase Messaging and lets
 * SaveTokenAndSubscribeListener store it and make the same call. Either path ends in
 * PaymentSubscriptionCallback, which reads prefs and api from this object.
 */
package app.pharmacy.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.cinetpay.androidsdk.CinetPayWebAppInterface;
import com.google.firebase.messaging.FirebaseMessaging;
import com.telnolin.cinetcore.pharmacy.ci.R;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class PaymentWebAppInterface extends CinetPayWebAppInterface {
    public PaymentWebAppInterface(Context context, String apiKey, String siteId,
                                  String notifyUrl, int resultId, String imgUrl, String failImgUrl) {
        super(context, apiKey, siteId, notifyUrl, resultId, imgUrl, failImgUrl);
    }

    /**
     * Field initializers run after the superclass constructor returns, so getContext() already
     * returns the context passed in.
     */
    public SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    /**
     * Null until a "00" result arrives; SaveTokenAndSubscribeListener reads it, which is why it is
     * assigned before the token request is made.
     */
    public PharmacyApi api;

    @Override
    @JavascriptInterface
    public void onResponse(String response) {
        Log.d("MyCinetPayWebApp", response);

        try {
            final JSONObject respObj = new JSONObject(response);
            final String cpmResult = respObj.getString("cpm_result");
            // Any other result code, or a response that is not JSON or lacks cpm_result (caught
            // below), leaves state unchanged and makes no request.
            if (cpmResult.equals("00")) {
                Toast.makeText(getContext(),
                        "Votre paiement a été effectué! " +
                                "Votre abonnement sera activé dans quelques instants après vérification. " +
                                "Vous pouvez relancer l'application pour que les changements soient effectifs.",
                        Toast.LENGTH_LONG).show();

                OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
                TimeUnit unit = TimeUnit.MINUTES;
                httpClientBuilder.connectTimeout(3, unit);
                httpClientBuilder.readTimeout(3, unit);
                OkHttpClient httpClient = httpClientBuilder.build();
                Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
                retrofitBuilder.baseUrl(getContext().getString(R.string.base_url));
                GsonConverterFactory converterFactory = GsonConverterFactory.create();
                retrofitBuilder.addConverterFactory(converterFactory);
                retrofitBuilder.client(httpClient);
                api = retrofitBuilder.build().create(PharmacyApi.class);

                // A missing email or token reads as an empty string; an empty token sends the flow
                // down the Firebase branch.
                final String email = prefs.getString(
                        getContext().getString(R.string.pref_key_email), "");

                final String authToken = prefs.getString(
                        getContext().getString(R.string.pref_key_fcm_token), "");

                if (!TextUtils.isEmpty(authToken)) {
                    api.fetchSubscribed("v2", authToken, email)
                            .enqueue(new PaymentSubscriptionCallback(this));
                } else {
                    FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(new SaveTokenAndSubscribeListener(this, email));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String error) {
        Log.e("MyCinetPayWebApp", error);
    }
}
