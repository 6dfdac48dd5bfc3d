/*
 * Exercises the map screen under Robolectric: pins and their grouping, route polylines, info
 * windows that open clips, the choice of a location fix, the camera buttons, place search and
 * opening at a clip. open builds the activity from the given extras. shown stores it and its
 * GoogleMap in fields and waits for markers, so every helper and assertion acts on the screen
 * opened last. Location fixes go through the LocationManager shadow, and the Places shadow answers
 * geocoder lookups.
 */
package com.fenvozo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvozo.ui.shop.ShoppingState;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /**
     * The screen and map last passed to shown. They are replaced on each open or recreate.
     */
    private MapActivity activity;
    private GoogleMap map;

    @Before
    public void setUp() {
        AppDriver.setUp("map@gmail.com");
        FenvozoApp.instance.getLocalData().setAuthGmailAccount("map@gmail.com");
    }

    /** Opens the map as ViewUtils.startMapActivity or ClipActivity would, and waits for its pins. */
    private ActivityController<MapActivity> open(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtras(extras);
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
        shown(controller.get());
        return controller;
    }

    private void shown(MapActivity opened) {
        activity = opened;
        map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        // Markers are not there right after setup, so the screen counts as shown once at least one
        // exists.
        AppDriver.await(() -> map.getMarkers().size() > 0);
    }

    private Marker marker(String title) {
        // String.valueOf turns a null title into "null", which is how the untitled group marker is
        // found. Returns null when no marker matches.
        for (Marker m : map.getMarkers()) if (String.valueOf(m.getTitle()).equals(title)) return m;
        return null;
    }

    private void assertCamera(double lat, double lng, float zoom) {
        CameraPosition c = map.getCameraPosition();
        // Zoom is compared within 1e-4, and coordinates within 1e-6 degrees.
        assertEquals(zoom, c.zoom, 1e-4);
        assertEquals(lat, c.target.latitude, 1e-6);
        assertEquals(lng, c.target.longitude, 1e-6);
    }

    /**
     * Builds a GPS fix at 46.95, 7.45 with 40 m accuracy. Its wall-clock time lies age
     * milliseconds in the past, while its elapsed-realtime stamp is the current one.
     */
    private Location fix(long age) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(46.95);
        l.setLongitude(7.45);
        l.setAccuracy(40);
        l.setTime(System.currentTimeMillis() - age);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    @Test
    public void pinsGroupZoomInfoWindowRouteAndClip() {
        open(new Intent());
        // The default view is 46.369059, 8.539099 at zoom 6.5. The Switzerland button returns to
        // it further down.
        assertCamera(46.369059, 8.539099, 6.5f);
        assertEquals(6, map.getMarkers().size());
        Marker group = marker("null");
        assertEquals(R.drawable.map_tree_group, group.getIcon().getResourceId());
        assertEquals(R.drawable.map_pin_vintage, marker("Sion Old Town").getIcon().getResourceId());

        // Clicking the group zooms to 7.3 on its position and replaces it with its members, 10
        // markers with none untitled.
        map.clickMarker(group);
        AppDriver.idleFor(0);
        assertCamera(group.getPosition().latitude, group.getPosition().longitude, 7.3f);
        assertEquals(10, map.getMarkers().size());
        assertNull(marker("null"));
        Marker pin = marker("Matterhorn North Face");
        assertEquals(R.drawable.map_pin_hd, pin.getIcon().getResourceId());

        // opens the info window, then the image arrives; route 1 in ZUNIQUEID order, Sion first
        map.clickMarker(pin);
        AppDriver.await(() -> map.getPolylines().size() == 1
                && ((ImageView) map.getInfoWindowView().findViewById(R.id.imageViewMapInfoWindow)).getDrawable() != null);
        assertEquals("Matterhorn North Face", ((TextView) map.getInfoWindowView().findViewById(R.id.textViewMapInfoWindow)).getText().toString());
        // The route has six points, one per clip of route 1, starting at Sion's latitude 46.2331.
        assertEquals(6, map.getPolylines().get(0).getPoints().size());
        assertEquals(46.2331, map.getPolylines().get(0).getPoints().get(0).latitude, 1e-6);
        // another pin draws its own route in place of the first
        map.clickMarker(marker("Lake St Moritz"));
        // Lake St Moritz's route has three points.
        AppDriver.await(() -> map.getPolylines().size() == 1 && map.getPolylines().get(0).getPoints().size() == 3);

        // The first pin's info window opens its clip with the region name Wallis.
        map.clickInfoWindow(pin);
        ClipActivity clip = AppDriver.follow();
        assertEquals("Wallis", clip.getIntent().getStringExtra("region_name"));
        assertTrue(AppDriver.screen(clip).contains("Matterhorn North Face"));
        // back on the map, now with the session the clip screen got
        AppDriver.await(() -> ShoppingState.session != null);
        map.clickInfoWindow(marker("Lake St Moritz"));
        assertTrue(AppDriver.screen(AppDriver.follow()).contains("Lake St Moritz"));
    }

    /** Recreated after a pin's route was drawn, the map gets the loaders' cursors again and shows its pins. */
    @Test
    public void recreatedMapShowsPinsAgain() {
        ActivityController<MapActivity> controller = open(new Intent());
        Marker pin = marker("Sion Old Town");
        map.clickMarker(pin);
        AppDriver.await(() -> map.getPolylines().size() == 1);
        // After recreate, shown refreshes both fields and waits for the markers again.
        shown(controller.recreate().get());
        assertEquals(6, map.getMarkers().size());
        map.clickMarker(marker("Sion Old Town"));
        AppDriver.await(() -> map.getPolylines().size() == 1 && map.getPolylines().get(0).getPoints().size() == 6);
    }

    @Test
    public void locationFixAndButtons() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A one-minute-old cached fix is used at once, centring the camera on it at zoom 10.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(60000));
        open(new Intent());
        assertCamera(46.95, 7.45, 10f);

        // a stale cached fix, then one of 300 m, are passed over until a good update comes
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(180000));
        // With a three-minute-old fix the default view remains.
        open(new Intent());
        assertCamera(46.369059, 8.539099, 6.5f);
        Location inaccurate = fix(0);
        // A fix with 300 m accuracy leaves the camera where it was, even after a second of idle
        // time.
        inaccurate.setAccuracy(300);
        shadowOf(lm).simulateLocation(inaccurate);
        AppDriver.idleFor(1000);
        assertCamera(46.369059, 8.539099, 6.5f);
        // A fresh 40 m fix is accepted and moves the camera to it at zoom 10.
        shadowOf(lm).simulateLocation(fix(0));
        AppDriver.idleFor(100);
        assertCamera(46.95, 7.45, 10f);

        AppDriver.click(activity, R.id.imageButtonMapSwitzerland);
        assertCamera(46.369059, 8.539099, 6.5f);
        // The user-location button goes to the last fix at zoom 16.
        AppDriver.click(activity, R.id.imageButtonMapUserLocation);
        assertCamera(46.95, 7.45, 16f);

        // a camera move by the user cancels the pending search, so a late fix does not move it
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(180000));
        open(new Intent());
        AppDriver.click(activity, R.id.imageButtonMapSwitzerland);
        shadowOf(lm).simulateLocation(fix(0));
        AppDriver.idleFor(100);
        assertCamera(46.369059, 8.539099, 6.5f);
    }

    /** Robolectric's ShadowGeocoder does not answer the blocking name lookup on SDK 35; this one does. */
    @Implements(Geocoder.class)
    public static class Places {
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            Address place = new Address(Locale.GERMAN);
            place.setAddressLine(0, name);
            place.setLatitude(46.0207);
            place.setLongitude(7.7491);
            return Arrays.asList(place);
        }
    }

    @Test
    @Config(shadows = Places.class)
    public void searchPlaceMovesCamera() {
        open(new Intent());
        AppDriver.click(activity, R.id.imageButtonBaseHeaderSearch);
        AutoCompleteTextView search = activity.findViewById(R.id.autoCompleteBaseHeaderSearch);
        // The suggestions fill from the geocoder. After one entry appears it is shown, selected
        // and completed, with idle time after each step.
        search.setText("Zer");
        AppDriver.await(() -> search.getAdapter().getCount() == 1);
        search.showDropDown();
        AppDriver.idleFor(100);
        search.setListSelection(0);
        AppDriver.idleFor(100);
        search.performCompletion();
        AppDriver.idleFor(100);
        // Completing the suggestion moves the camera to the place at zoom 12.
        assertCamera(46.0207, 7.7491, 12f);
    }

    @Test
    public void openedAtClipZoomsThereAndItsTitleGoesBack() {
        // extras without coordinates leave the map on Switzerland
        open(new Intent().putExtra("ZTITLE", "Gornergrat Ridge"));
        AppDriver.idleFor(1000);
        assertCamera(46.369059, 8.539099, 6.5f);

        // With lat and lng extras the camera first stays on the default view, then after a second
        // zooms to 18 on the clip.
        Intent intent = new Intent().putExtra("lat", 45.9836).putExtra("lng", 7.7848).putExtra("ZTITLE", "Gornergrat Ridge");
        open(intent);
        assertCamera(46.369059, 8.539099, 6.5f);
        AppDriver.idleFor(1000);
        assertCamera(45.9836, 7.7848, 18f);
        // Another clip's info window leaves the screen open. The one whose title came in ZTITLE
        // finishes it.
        map.clickInfoWindow(marker("Sion Old Town"));
        assertFalse(activity.isFinishing());
        map.clickInfoWindow(marker("Gornergrat Ridge"));
        assertTrue(activity.isFinishing());
    }
}
