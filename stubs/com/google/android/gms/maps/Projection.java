// Stand-in for the Google Maps renderer: the visible area worked out from the camera alone.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    /** A square around the camera target, 360 / 2^zoom degrees on each side. */
    public VisibleRegion getVisibleRegion() {
        double half = 180 / Math.pow(2, camera.zoom);
        LatLng target = camera.target;
        return new VisibleRegion(new LatLng(target.latitude + half, target.longitude - half),
                new LatLng(target.latitude - half, target.longitude + half));
    }
}
