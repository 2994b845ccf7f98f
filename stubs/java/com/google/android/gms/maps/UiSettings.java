/*
 * Stand-in for com.google.android.gms.maps.UiSettings (Google Maps, which needs the Google Play
 * services app): the plain map keeps the setting; it draws no controls.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
