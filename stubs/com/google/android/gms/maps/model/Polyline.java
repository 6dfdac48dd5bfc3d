// Stand-in for the Google Maps renderer: a line kept by a GoogleMap; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Polyline> owner;
    private final List<LatLng> points;
    private float width = 10;

    /** owner is the map's list of polylines, from which remove() takes this line. */
    public Polyline(List<Polyline> owner, PolylineOptions options) {
        this.owner = owner;
        this.points = new ArrayList<LatLng>(options.getPoints());
    }

    public void remove() {
        owner.remove(this);
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }
}
