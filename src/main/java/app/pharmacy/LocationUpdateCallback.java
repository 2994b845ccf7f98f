package app.pharmacy;

import com.google.android.gms.location.LocationResult;

public final class LocationUpdateCallback extends u4.b_2 {
    public final AroundFragment activity;

    @Override
    public final void a(LocationResult result) {
        // This is stored before refreshMap runs, so a redraw reading lastLocation sees the new
        // fix.
        activity.lastLocation = result.r();
        activity.refreshMap();
    }

    public LocationUpdateCallback(AroundFragment _activity) {
        activity = _activity;
    }
}
