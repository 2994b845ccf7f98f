/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderClient (play-services-location,
 * which needs the Google Play services app). Hands on to android.location.LocationManager: a
 * request listens to the providers its priority calls for (high accuracy: GPS and network;
 * balanced and low power: network; no power: passive), and each fix reaches the callback as a
 * LocationResult on the given looper.
 */
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private final Context context;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    public FusedLocationProviderClient(Activity activity) {
        context = activity.getApplicationContext();
    }

    static List<String> providersFor(LocationRequest request) {
        switch (request.getPriority()) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY:
                return Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER);
            case LocationRequest.PRIORITY_NO_POWER:
                return Collections.singletonList(LocationManager.PASSIVE_PROVIDER);
            default:
                return Collections.singletonList(LocationManager.NETWORK_PROVIDER);
        }
    }

    /** A callback registered again replaces its earlier registration. */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback,
            Looper looper) {
        removeLocationUpdates(callback);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        List<String> present = manager.getAllProviders();
        for (String provider : providersFor(request)) {
            if (present.contains(provider)) {
                // Only the fastest interval is passed as the minimum time, and the request's
                // normal interval is not used, unlike the real client, which aims for updates at
                // that interval.
                manager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, listener,
                        looper);
            }
        }
        listeners.put(callback, listener);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                    .removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
