// Stand-in for the Google Maps renderer: keeps camera, markers and polylines; no map is drawn.
// Camera moves apply at once; an animated one is reported on the main loop's next turn, as a map
// reports it when its animation ends. getMarkers, getPolylines, clickMarker, clickInfoWindow and
// getInfoWindowView let the app's start and tests play taps and read what the map shows.
package com.google.android.gms.maps;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final SupportMapFragment fragment;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private boolean myLocationEnabled;
    private int nextMarkerId;
    private int infoWindowRequests;
    private View infoWindowView;

    private OnCameraChangeListener cameraChangeListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** No map is drawn, so the type changes nothing. */
    public void setMapType(int type) {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Applies the update at once, then tells the OnCameraChangeListener. */
    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera);
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
    }

    /** Applies the update at once, then tells the OnCameraChangeListener later on the main thread. */
    public void animateCamera(CameraUpdate update) {
        camera = update.apply(camera);
        final CameraPosition target = camera;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) cameraChangeListener.onCameraChange(target);
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera);
    }

    /** Removes all markers and polylines and closes the shown info window. */
    public void clear() {
        markers.clear();
        polylines.clear();
        infoWindowView = null;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    /**
     * While my-location is enabled, the last known location (GPS, else network) of the
     * fragment's activity; otherwise null.
     */
    public Location getMyLocation() {
        Activity activity = fragment.getActivity();
        if (!myLocationEnabled || activity == null) return null;
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return null;
        try {
            Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return location != null ? location : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Called by Marker.showInfoWindow: asks the InfoWindowAdapter for getInfoWindow, else
     * getInfoContents, and keeps the view as the shown window. A marker no longer on the map is
     * ignored. When the adapter shows a window again from inside its own call, that inner view
     * is kept.
     */
    public void showInfoWindow(Marker marker) {
        if (!markers.contains(marker)) return;
        int request = ++infoWindowRequests;
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) view = infoWindowAdapter.getInfoContents(marker);
        }
        if (request == infoWindowRequests && markers.contains(marker)) infoWindowView = view;
    }

    /** The markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    /** The polylines now on the map, in the order they were added. */
    public List<Polyline> getPolylines() {
        return new ArrayList<Polyline>(polylines);
    }

    /** Plays a tap on the marker: the OnMarkerClickListener, else the marker's info window. */
    public void clickMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) return;
        marker.showInfoWindow();
    }

    /** Plays a tap on the marker's info window. */
    public void clickInfoWindow(Marker marker) {
        if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
    }

    /** The view last shown by showInfoWindow, or null when none is shown. */
    public View getInfoWindowView() {
        return infoWindowView;
    }
}
