/*
 * Stand-in for com.google.android.gms.location.LocationRequest (play-services-location, which
 * needs the Google Play services app). Holds the priority and update rate that
 * FusedLocationProviderClient hands on to android.location.LocationManager.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long fastestInterval = 600000L;
    private boolean explicitFastestInterval;

    public LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** Unless a fastest interval was set, updates may come six times as often as this. */
    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        if (!explicitFastestInterval) {
            // The interval itself is not kept, unlike the real class, which returns it from
            // getInterval; only the derived value is stored, so 60 000 ms gives a fastest interval
            // of 10 000 ms.
            fastestInterval = (long) (millis / 6.0);
        }
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        explicitFastestInterval = true;
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        switch (priority) {
            case PRIORITY_HIGH_ACCURACY:
            case PRIORITY_BALANCED_POWER_ACCURACY:
            case PRIORITY_LOW_POWER:
            case PRIORITY_NO_POWER:
                this.priority = priority;
                return this;
            default:
                throw new IllegalArgumentException("invalid quality: " + priority);
        }
    }

    public int getPriority() {
        return priority;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }
}
