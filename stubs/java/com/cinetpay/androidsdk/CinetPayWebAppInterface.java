/*
 * Stand-in for com.cinetpay.androidsdk.CinetPayWebAppInterface (the CinetPay payment SDK, billing;
 * not served by any registry). The object a CinetPayActivity subclass registers as "Android" in the
 * payment page: it holds the payment's details for the page (and for whoever plays the payment
 * service's part) and takes the page's result in onResponse / onError. Nothing in the stand-in
 * ever reports a result, so a payment stays unpaid; only a test's own call of onResponse can
 * report one.
 */
package com.cinetpay.androidsdk;

import android.content.Context;
import android.webkit.JavascriptInterface;

public abstract class CinetPayWebAppInterface {
    private final Context context;
    private final String apiKey;
    private final String siteId;
    private final String transactionId;
    private final int amount;
    private final String currency;
    private final String description;
    private String metadata = "";
    private String notifyUrl = "";

    public CinetPayWebAppInterface(Context context, String apiKey, String siteId,
            String transactionId, int amount, String currency, String description) {
        this.context = context;
        this.apiKey = apiKey;
        this.siteId = siteId;
        this.transactionId = transactionId;
        this.amount = amount;
        this.currency = currency;
        this.description = description;
    }

    public CinetPayWebAppInterface setMetadata(String metadata) {
        this.metadata = metadata;
        return this;
    }

    public CinetPayWebAppInterface setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
        return this;
    }

    public Context getContext() {
        return context;
    }

    @JavascriptInterface
    public String getApiKey() {
        return apiKey;
    }

    @JavascriptInterface
    public String getSiteId() {
        return siteId;
    }

    @JavascriptInterface
    public String getTransactionId() {
        return transactionId;
    }

    @JavascriptInterface
    public int getAmount() {
        return amount;
    }

    @JavascriptInterface
    public String getCurrency() {
        return currency;
    }

    @JavascriptInterface
    public String getDescription() {
        return description;
    }

    @JavascriptInterface
    public String getMetadata() {
        return metadata;
    }

    @JavascriptInterface
    public String getNotifyUrl() {
        return notifyUrl;
    }

    /** The payment result as JSON; "cpm_result" is "00" for a paid transaction. */
    @JavascriptInterface
    public abstract void onResponse(String response);

    @JavascriptInterface
    public abstract void onError(String error);
}
