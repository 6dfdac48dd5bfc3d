package com.fenvozo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on this host: launches the manifest's launcher activity under Robolectric with
 * the stand-in server running and a Google account on the device, plays the first pick of the
 * account, follows each activity the app starts, then walks the footer tabs, and prints what each
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static final int[] TABS = { R.id.checkedFooterCatalog, R.id.checkedFooterFavorites,
            R.id.checkedFooterDvd, R.id.checkedFooterAccount };

    @Test
    public void start() throws Exception {
        AppDriver.setUp(System.getProperty("account", "user@gmail.com"));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity activity = AppDriver.launch(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher);
        show(activity);

        // the user picks the first account the dialog lists
        AppDriver.clickRow(AppDriver.accounts(), 0);
        activity = AppDriver.follow();
        show(activity);

        for (int tab : TABS) {
            AppDriver.click(activity, tab);
            activity = AppDriver.follow();
            show(activity);
        }
    }

    /** Waits a moment for the server's answers, then prints the screen. */
    private static void show(Activity activity) {
        long end = System.currentTimeMillis() + 1500;
        AppDriver.await(() -> System.currentTimeMillis() > end);
        AppDriver.idleFor(2500);
        System.out.println("\n=== " + activity.getClass().getSimpleName() + " ===");
        System.out.println(AppDriver.screen(activity).replace(" | ", "\n").replace("  - ", "\n  - "));
        if (activity instanceof MapActivity) {
            GoogleMap map = ((SupportMapFragment) ((MapActivity) activity).getSupportFragmentManager()
                    .findFragmentById(R.id.map)).getMap();
            System.out.println("map: zoom " + map.getCameraPosition().zoom + ", " + map.getMarkers().size() + " markers");
            for (Marker marker : map.getMarkers()) {
                System.out.println("  marker " + (marker.getTitle() == null ? "(group)" : marker.getTitle()) + " at " + marker.getPosition().latitude + ", " + marker.getPosition().longitude);
            }
        }
    }
}
