/*
 * Stand-in for com.google.android.gms.maps.UiSettings (Google Maps, which needs the Google Play
 * services app): the plain map draws no controls, so the setting changes nothing.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
