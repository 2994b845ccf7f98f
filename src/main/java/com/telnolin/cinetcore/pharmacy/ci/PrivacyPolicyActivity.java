/*
 * Shows the privacy policy. It inflates the activity layout, installs the layout's toolbar as the
 * action bar with an up button, and loads a fixed remote page into the web view.
 */
package com.telnolin.cinetcore.pharmacy.ci;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class PrivacyPolicyActivity extends AppCompatActivity {
    public WebView webView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy_policy);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns this toolbar only after setSupportActionBar has run, so the
        // order of these two lines must hold.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = findViewById(R.id.webview);
        webView.loadUrl("https://app-host.example/confidentialite.html");
    }
}
