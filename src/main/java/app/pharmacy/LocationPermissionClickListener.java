package app.pharmacy;

import android.Manifest;
import android.view.View;

public final class LocationPermissionClickListener implements View.OnClickListener {
    public final AroundFragment host;

    public LocationPermissionClickListener(AroundFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        // 34 is the request code handed back with the permission result. Any handler that matches
        // on it must use the same value. The fragment asks, so the result comes back to it.
        host.requestPermissions(
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                34);
    }
}
