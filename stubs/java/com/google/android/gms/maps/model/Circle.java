/*
 * Stand-in for com.google.android.gms.maps.model.Circle (Google Maps, which needs the Google Play
 * services app): a circle kept by the plain GoogleMap stand-in until it is removed.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> circles;
    private final LatLng center;
    private final double radius;

    /** Made by GoogleMap.addCircle, which passes its own circle list. */
    public Circle(List<Circle> circles, CircleOptions options) {
        this.circles = circles;
        this.center = options.getCenter();
        this.radius = options.getRadius();
    }

    public void remove() {
        circles.remove(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }
}
