package app.pharmacy.ui;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.telnolin.cinetcore.pharmacy.ci.MainActivity;

public final class LocationUpdateCallback extends LocationCallback {
    public final MainActivity activity;

    public LocationUpdateCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLocationResult(LocationResult locationResult) {
        // The newest fix is stored before saveLastLocation is called, so it is already in
        // lastLocation by then.
        activity.lastLocation = locationResult.getLastLocation();
        activity.saveLastLocation();
    }
}
