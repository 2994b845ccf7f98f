/*
 * Hosts the payment web page. After the inherited payment activity sets itself up, it reads the
 * payment parameters from the launching intent and registers one JavaScript bridge on the
 * inherited WebView under the name "Android", so the page's script can call it. A zero or missing
 * "donation" extra picks the payment bridge, and any other value picks the silent handler. Back
 * navigation and reload requests leave the page by starting the main or the splash activity.
 */
package com.telnolin.cinetcore.pharmacy.ci;

import android.content.Intent;
import android.os.Bundle;

import com.cinetpay.androidsdk.CinetPayActivity;

import app.pharmacy.ui.PaymentWebAppInterface;
import app.pharmacy.ui.SilentWebAppHandler;
import app.pharmacy.SubscriptionSuccessDialogFragment;

public class MyCinetPayActivity extends CinetPayActivity implements SubscriptionSuccessDialogFragment.OnReloadAppListener {

    /**
     * super.onCreate runs before anything here touches the inherited mWebView.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the intent that started this activity
        Intent intent = getIntent();

        // Extract data from the intent
        int donation = intent.getIntExtra("donation", 0);
        String notifyUrl = intent.getStringExtra("notify_url");
        String metadata = intent.getStringExtra("metadata");
        String apiKey = intent.getStringExtra("api_key");
        String siteId = intent.getStringExtra("site_id");
        String transactionId = intent.getStringExtra("transaction_id");
        // Missing int extras read as 0, so an intent without "amount" passes 0 to the bridge.
        // Missing string extras arrive as null.
        int amount = intent.getIntExtra("amount", 0);
        String currency = intent.getStringExtra("currency");
        String description = intent.getStringExtra("description");

        // Both branches build their bridge from the same seven values and chain setMetadata and
        // setNotifyUrl. The value returned by that chain is the object registered.
        if(donation == 0) {
            // Create a new instance of PaymentWebAppInterface with the extracted parameters
            PaymentWebAppInterface paymentWebAppInterface = new PaymentWebAppInterface(this,
                    apiKey,
                    siteId,
                    transactionId,
                    amount,
                    currency,
                    description
            );

            // Add the JavaScript interface to WebView
            mWebView.addJavascriptInterface(paymentWebAppInterface
                    .setMetadata(metadata)
                    .setNotifyUrl(notifyUrl), "Android");
        } else { // Donation
            SilentWebAppHandler silentWebAppInterface = new SilentWebAppHandler(this,
                    apiKey,
                    siteId,
                    transactionId,
                    amount,
                    currency,
                    description
            );

            // Add the JavaScript interface to WebView
            mWebView.addJavascriptInterface(silentWebAppInterface
                    .setMetadata(metadata)
                    .setNotifyUrl(notifyUrl), "Android");
        }
    }

    @Override
    public final void onReloadRequested() {
        // Starts the splash activity when the subscription dialog asks for a reload. This activity
        // is not finished here.
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
    }

    @Override
    public final void onBackPressed() {
        // Replaces the default back behaviour. Since super is not called, this activity does not
        // close; it starts MainActivity and is not finished.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

}
