/*
 * Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads, which needs the Google Play
 * services app). This ad service loads nothing, so there is nothing to set up.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
