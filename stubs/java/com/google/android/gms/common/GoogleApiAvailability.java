/*
 * Stand-in for com.google.android.gms.common.GoogleApiAvailability (play-services-base, which needs
 * the Google Play services app). The Play services parts this app uses are the stand-ins in
 * stubs/, which are always present, so Play services are reported available. Builds on the served
 * GoogleApiAvailabilityLight (play-services-basement), as the real class does.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleApiAvailability extends GoogleApiAvailabilityLight {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    @Override
    public int isGooglePlayServicesAvailable(Context context) {
        // A fixed SUCCESS whatever the context, unlike the real class, which checks the installed
        // Play services app.
        return ConnectionResult.SUCCESS;
    }

    /** Already available: the task succeeds at once. */
    public Task<Void> makeGooglePlayServicesAvailable(Activity activity) {
        return Tasks.forResult(null);
    }
}
