/*
 * Robolectric tests that drive the app through AppDriver and check what each screen shows and
 * which activity it starts next. The first test covers the account dialog on first start: picking
 * an account and cancelling. The second covers a stored account, which passes through the ads
 * screen to the map. The third covers the header search toggle, the back key and the footer tabs,
 * seen from FavoritesActivity.
 */
package com.fenvozo;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The account handed to AppDriver.setUp before every test; the first test expects the dialog
     * to list it and the app to store it once picked.
     */
    private static final String ME = "start@gmail.com";

    @Before
    public void setUp() {
        AppDriver.setUp(ME);
    }

    @Test
    public void firstStartPicksAccountOrCancelCloses() {
        Activity main = AppDriver.launch(MainActivity.class, null);
        assertTrue(AppDriver.screen(main).contains("[dialog] Please select a Google account. |   - " + ME));
        AppDriver.clickRow(AppDriver.accounts(), 0);
        assertEquals(ME, FenvozoApp.instance.getLocalData().getAuthGmailAccount());
        assertTrue(AppDriver.follow() instanceof MapActivity);
        assertTrue(main.isFinishing());

        // The stored account now differs from ME, and the test expects the dialog to appear again;
        // cancelling it must finish MainActivity without starting anything.
        FenvozoApp.instance.getLocalData().setAuthGmailAccount("gone@gmail.com");
        main = AppDriver.launch(MainActivity.class, null);
        AppDriver.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idleFor(0);
        assertTrue(main.isFinishing());
        assertNull(AppDriver.nextIntent());
    }

    @Test
    public void storedAccountShowsAdsThenMap() {
        // With ME already stored, no dialog is expected and MainActivity leads to the ads screen.
        FenvozoApp.instance.getLocalData().setAuthGmailAccount(ME);
        Activity main = AppDriver.launch(MainActivity.class, null);
        assertNull(AppDriver.dialog());
        Activity ads = AppDriver.follow();
        assertTrue(ads instanceof MainActivityAds);
        assertEquals("Advertising | ", AppDriver.screen(ads));
        long t = SystemClock.uptimeMillis();
        // A lone ACTION_DOWN at (5, 5), with no ACTION_UP, is expected to be enough to move on to
        // the map.
        AppDriver.view(ads, R.id.imageView1).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(AppDriver.follow() instanceof MapActivity);
        assertNull(AppDriver.nextIntent());
    }

    @Test
    public void headerAndFooter() {
        BaseActivity fav = AppDriver.launch(FavoritesActivity.class, null);
        // A screen's own footer tab is shown checked, and clicking it again starts nothing.
        assertTrue(AppDriver.<android.widget.CheckedTextView>view(fav, R.id.checkedFooterFavorites).isChecked());
        AppDriver.click(fav, R.id.checkedFooterFavorites);
        assertNull(AppDriver.nextIntent());

        View title = AppDriver.view(fav, R.id.layoutBaseHeaderTitle), search = AppDriver.view(fav, R.id.layoutBaseHeaderSearch);
        // The search button swaps the title for the search bar, and the remove button swaps them
        // back.
        AppDriver.click(fav, R.id.imageButtonBaseHeaderSearch);
        assertEquals(View.VISIBLE, search.getVisibility());
        assertEquals(View.GONE, title.getVisibility());
        AppDriver.click(fav, R.id.imageButtonBaseHeaderSearchRemove);
        assertEquals(View.GONE, search.getVisibility());
        assertEquals(View.VISIBLE, title.getVisibility());
        AppDriver.click(fav, R.id.imageButtonBaseHeaderSearch);
        // With search open, the first back press only leaves search mode and brings the title
        // back; the second one finishes the activity.
        fav.onBackPressed();
        assertFalse(fav.isSearchMode() || fav.isFinishing());
        assertEquals(View.VISIBLE, title.getVisibility());
        fav.onBackPressed();
        assertTrue(fav.isFinishing());

        // The two arrays are read in parallel: clicking tabs[i] must start opens[i], so index 2,
        // the Dvd tab, opens ShopActivity.
        int[] tabs = { R.id.checkedFooterMap, R.id.checkedFooterCatalog, R.id.checkedFooterDvd, R.id.checkedFooterAccount };
        Class<?>[] opens = { MapActivity.class, CatalogActivity.class, com.fenvozo.ui.shop.ShopActivity.class, AccountActivity.class };
        for (int i = 0; i < tabs.length; i++) {
            AppDriver.click(fav, tabs[i]);
            assertEquals(opens[i].getName(), AppDriver.nextIntent().getComponent().getClassName());
        }
        // The Favorites tab is checked from another screen, because on FavoritesActivity it starts
        // nothing.
        Activity catalog = AppDriver.launch(CatalogActivity.class, null);
        AppDriver.click(catalog, R.id.checkedFooterFavorites);
        assertEquals(FavoritesActivity.class.getName(), AppDriver.nextIntent().getComponent().getClassName());
    }
}
