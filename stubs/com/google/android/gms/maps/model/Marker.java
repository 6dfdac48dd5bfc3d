// Stand-in for the Google Maps renderer: a marker kept by a GoogleMap; nothing is drawn.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap map;
    private final String id;
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;

    public Marker(GoogleMap map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Asks the map's InfoWindowAdapter for this marker's window; see GoogleMap.showInfoWindow. */
    public void showInfoWindow() {
        map.showInfoWindow(this);
    }
}
