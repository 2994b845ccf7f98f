package app.pharmacy;

import android.Manifest;
import android.view.View;

import androidx.core.app.ActivityCompat;

public final class LocationPermissionClickListener implements View.OnClickListener {
    public final AroundFragment host;

    public LocationPermissionClickListener(AroundFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        // 34 is the request code handed back with the permission result. Any handler that matches
        // on it must use the same value.
        ActivityCompat.requestPermissions(
                host.n(),
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                34);
    }
}
