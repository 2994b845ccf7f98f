/*
 * Stand-in for com.google.android.gms.location.LocationSettingsResponse (play-services-location,
 * which needs the Google Play services app): the result of a successful settings check.
 */
package com.google.android.gms.location;

/**
 * Carries no settings states, unlike the real response, which offers getLocationSettingsStates().
 */
public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
