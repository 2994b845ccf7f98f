/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps, which needs the Google
 * Play services app).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
