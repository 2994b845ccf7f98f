/*
 * Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads, which needs the Google Play
 * services app): an ad request with no targeting.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
