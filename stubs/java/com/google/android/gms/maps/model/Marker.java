/*
 * Stand-in for com.google.android.gms.maps.model.Marker (Google Maps, which needs the Google Play
 * services app): a marker kept by the plain GoogleMap stand-in until it is removed.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> markers;
    private final String title;
    private Object tag;

    /** Made by GoogleMap.addMarker, which passes its own marker list. */
    public Marker(List<Marker> markers, MarkerOptions options) {
        this.markers = markers;
        this.title = options.getTitle();
    }

    public void remove() {
        markers.remove(this);
    }

    public String getTitle() {
        return title;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
