/*
 * Receives location updates, stores the latest fix of each batch on the host fragment and has the
 * host refresh its map.
 */
package app.pharmacy;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

public final class LocationUpdateCallback extends LocationCallback {
    public final AroundFragment host;

    @Override
    public final void onLocationResult(LocationResult result) {
        host.lastLocation = result.getLastLocation();
        host.refreshMap();
    }

    public LocationUpdateCallback(AroundFragment host) {
        this.host = host;
    }
}
