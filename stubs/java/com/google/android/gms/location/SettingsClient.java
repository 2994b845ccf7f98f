/*
 * Stand-in for com.google.android.gms.location.SettingsClient (play-services-location, which needs
 * the Google Play services app). Checks the device's location settings through
 * android.location.LocationManager: the check passes when every request has one of its providers
 * (see FusedLocationProviderClient) enabled. When one is only switched off, it fails with a
 * ResolvableApiException (status 6, RESOLUTION_REQUIRED) whose resolution opens the system
 * location settings; when the device has none of a request's providers, it fails with an
 * ApiException (status 8502, SETTINGS_CHANGE_UNAVAILABLE).
 */
package com.google.android.gms.location;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class SettingsClient {
    private static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private final Context context;

    public SettingsClient(Activity activity) {
        context = activity.getApplicationContext();
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> present = manager.getAllProviders();
        boolean resolutionRequired = false;
        for (LocationRequest locationRequest : request.requests) {
            boolean exists = false;
            boolean enabled = false;
            for (String provider : FusedLocationProviderClient.providersFor(locationRequest)) {
                if (present.contains(provider)) {
                    exists = true;
                    enabled |= manager.isProviderEnabled(provider);
                }
            }
            if (!exists) {
                return Tasks.forException(new ApiException(new Status(SETTINGS_CHANGE_UNAVAILABLE,
                        "Location settings can't be changed to meet the requirements.")));
            }
            resolutionRequired |= !enabled;
        }
        if (resolutionRequired) {
            PendingIntent settings = PendingIntent.getActivity(context, 0,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    PendingIntent.FLAG_IMMUTABLE);
            return Tasks.forException(new ResolvableApiException(new Status(
                    CommonStatusCodes.RESOLUTION_REQUIRED, "Location settings are off.", settings)));
        }
        // Every outcome comes back as an already finished task, unlike the real client, whose task
        // finishes later once Google Play services has answered.
        return Tasks.forResult(new LocationSettingsResponse());
    }
}
