/*
 * Stand-in for com.google.android.gms.location.LocationServices (play-services-location, which
 * needs the Google Play services app): the entry point to the location clients, which hand on to
 * android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}
