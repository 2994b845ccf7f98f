/*
 * Stand-in for com.google.android.gms.location.LocationSettingsRequest (play-services-location,
 * which needs the Google Play services app): the location requests SettingsClient checks.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class LocationSettingsRequest {
    final List<LocationRequest> requests;

    private LocationSettingsRequest(List<LocationRequest> requests) {
        this.requests = requests;
    }

    public static final class Builder {
        private final ArrayList<LocationRequest> requests = new ArrayList<>();

        public Builder addAllLocationRequests(Collection<LocationRequest> requests) {
            for (LocationRequest request : requests) {
                if (request != null) {
                    this.requests.add(request);
                }
            }
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(new ArrayList<>(requests));
        }
    }
}
