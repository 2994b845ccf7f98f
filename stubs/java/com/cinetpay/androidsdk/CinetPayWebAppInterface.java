/*
 * Stand-in for com.cinetpay.androidsdk.CinetPayWebAppInterface (the CinetPay payment SDK, billing;
 * not served by any registry). The object a CinetPayActivity subclass registers as "Android" in the
 * payment page: it takes the page's result in onResponse / onError. The payment's details reach
 * the stand-in page through CinetPayActivity's intent extras, so this object keeps only the context.
 * Nothing in the stand-in ever reports a result, so a payment stays unpaid; only a test's own call
 * of onResponse can report one.
 */
package com.cinetpay.androidsdk;

import android.content.Context;
import android.webkit.JavascriptInterface;

public abstract class CinetPayWebAppInterface {
    private final Context context;

    public CinetPayWebAppInterface(Context context, String apiKey, String siteId,
            String transactionId, int amount, String currency, String description) {
        this.context = context;
    }

    public CinetPayWebAppInterface setMetadata(String metadata) {
        return this;
    }

    public CinetPayWebAppInterface setNotifyUrl(String notifyUrl) {
        return this;
    }

    public Context getContext() {
        return context;
    }

    /** The payment result as JSON; "cpm_result" is "00" for a paid transaction. */
    @JavascriptInterface
    public abstract void onResponse(String response);

    @JavascriptInterface
    public abstract void onError(String error);
}
