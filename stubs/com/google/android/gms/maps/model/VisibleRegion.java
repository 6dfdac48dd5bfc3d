// Stand-in for the Google Maps renderer: two opposite corners of the area the camera shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    /** North-west corner. */
    public final LatLng farLeft;
    /** South-east corner. */
    public final LatLng nearRight;

    public VisibleRegion(LatLng farLeft, LatLng nearRight) {
        this.farLeft = farLeft;
        this.nearRight = nearRight;
    }
}
