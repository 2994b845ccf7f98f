/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps, which needs the
 * Google Play services app): names the drawable a marker is drawn with; the plain map draws none.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
