/*
 * Stand-in for com.cinetpay.androidsdk.CinetPayActivity (the CinetPay payment SDK, billing; not
 * served by any registry). The payment screen: a WebView (mWebView, where the subclass registers
 * its CinetPayWebAppInterface as "Android") showing a plain local page with the payment the intent
 * extras describe ("description", "amount", "currency", "transaction_id"), loaded with no network.
 * No payment service stands behind it: the page reports no result, so the payment stays unpaid.
 */
package com.cinetpay.androidsdk;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class CinetPayActivity extends AppCompatActivity {
    protected WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        setContentView(mWebView);

        Intent intent = getIntent();
        String page = "<html><head><meta charset=\"utf-8\"></head><body>"
                + "<h3>" + escape(intent.getStringExtra("description")) + "</h3>"
                + "<p>" + intent.getIntExtra("amount", 0) + " "
                + escape(intent.getStringExtra("currency")) + "</p>"
                + "<p>Transaction " + escape(intent.getStringExtra("transaction_id")) + "</p>"
                + "<p>Paiement en attente.</p>"
                + "</body></html>";
        mWebView.loadDataWithBaseURL(null, page, "text/html", "utf-8", null);
    }

    private static String escape(String text) {
        return text == null ? "" : TextUtils.htmlEncode(text);
    }
}
