/*
 * Obtains a location that is both recent and accurate enough. It first tries the last known GPS
 * fix; if that fails the test, it subscribes to network and GPS updates until an update passes the
 * same test. The passing update is handed to the listener and updates are then removed; a caller
 * leaving before that should call cancelLocationRequest.
 */
package com.fenvozo.ui.map;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.fenvozo.utils.ALog;

public class LocationLogic implements android.location.LocationListener {
    /**
     * 120000 ms; fixes older than this are rejected.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    /**
     * Accuracy radius in metres; fixes reporting a larger radius are rejected.
     */
    private static final float MIN_ACCURACY = 250;

    private LocationManager lm;
    private LocationListener listener;

    public interface LocationListener {
        void onGoodLocation(Location location);
    }

    public LocationLogic(LocationManager lm, LocationListener listener) {
        this.lm = lm;
        this.listener = listener;
    }

    public void obtainGoodLocation() {
        ALog.d("Location request");
        Location lastLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        ALog.d("Latest known location : " + lastLocation);
        if (isGoodLocation(lastLocation)) {
            ALog.d("Using latest known location");
            listener.onGoodLocation(lastLocation);
        } else {
            // Both providers report every second with no minimum distance, so whichever first
            // delivers a good fix wins.
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        }
    }

    public void cancelLocationRequest() {
        lm.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        ALog.d("Got new location " + location);
        if (isGoodLocation(location)) {
            ALog.d("New location is satisfactory");
            listener.onGoodLocation(location);
            // Removed after notifying, so later fixes from either provider stop reaching the
            // listener.
            cancelLocationRequest();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    private static boolean isGoodLocation(Location location) {
        if (location == null) {
            return false;
        } else {
            // E.g. a fix taken 180000 ms ago fails because it exceeds 120000, even if accurate; a
            // fresh fix with a 300 m radius fails on accuracy.
            boolean isVeryOld = (System.currentTimeMillis() - location.getTime()) > TWO_MINUTES;
            boolean isInaccurate = location.getAccuracy() > MIN_ACCURACY;
            return !isVeryOld && !isInaccurate;
        }
    }
}
