/*
 * Stand-in for com.google.android.gms.location.LocationCallback (play-services-location, which
 * needs the Google Play services app). FusedLocationProviderClient calls it with each fix.
 */
package com.google.android.gms.location;

/**
 * Unlike the real class, this one has no onLocationAvailability to override.
 */
public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
