/*
 * Stand-in for com.google.android.gms.maps.model.Circle (Google Maps, which needs the Google Play
 * services app): a circle kept by the plain GoogleMap stand-in until it is removed.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> circles;
    private final double radius;

    /** Made by GoogleMap.addCircle, which passes its own circle list. */
    public Circle(List<Circle> circles, CircleOptions options) {
        this.circles = circles;
        this.radius = options.getRadius();
    }

    public void remove() {
        circles.remove(this);
    }

    public double getRadius() {
        return radius;
    }
}
