/*
 * On a click, asks the user for fine location permission on behalf of the activity; the answer
 * comes back to that activity's permission-result callback under request code 34.
 */
package app.pharmacy.ui;

import android.Manifest;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.telnolin.cinetcore.pharmacy.ci.MainActivity;

public final class LocationPermissionClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public LocationPermissionClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 34);
    }
}
