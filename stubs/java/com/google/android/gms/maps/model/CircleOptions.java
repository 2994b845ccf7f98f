/*
 * Stand-in for com.google.android.gms.maps.model.CircleOptions (Google Maps, which needs the Google
 * Play services app). Radius in metres; the plain map draws nothing, so centre, stroke and fill
 * change nothing.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {
    private double radius;

    public CircleOptions() {
    }

    public CircleOptions center(LatLng center) {
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }

    public double getRadius() {
        return radius;
    }
}
