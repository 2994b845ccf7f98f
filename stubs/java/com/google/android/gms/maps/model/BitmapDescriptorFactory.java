/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (Google Maps, which needs
 * the Google Play services app).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        // No initialized maps library is needed here, unlike the real factory, which throws until
        // one is.
        return new BitmapDescriptor(resourceId);
    }
}
