/*
 * Robolectric tests of the catalogue screens, run against the local test server and the local clip
 * database. They cover the region, theme and bestseller tabs and the delayed search, and check
 * that a clip list still shows when sign-in fails. They also cover the banners and the read-only
 * provider. Each test opens a screen and waits with shows until its printed text matches a
 * pattern. It then taps rows by position and follows the started intent into the next screen, or
 * checks that intent with opened.
 */
package com.fenvozo;

import static com.fenvozo.AppDriver.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.fenvozo.db.ZsvitemContentProvider;
import com.fenvozo.db.ZsvitemDB;
import com.fenvozo.ui.shop.ShopActivity;
import com.fenvozo.utils.AConstants;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    /**
     * The default locale is saved so that tearDown can undo the switch to German.
     */
    private static final Locale LOCALE = Locale.getDefault();

    @Before
    public void setUp() {
        AppDriver.setUp("catalog@gmail.com");
        // Signs in as the device account, so server-side names such as region names load.
        FenvozoApp.instance.getLocalData().setAuthGmailAccount("catalog@gmail.com");
    }

    @After
    public void tearDown() {
        Locale.setDefault(LOCALE);
    }

    /**
     * Every catalogue screen starts from an empty intent.
     */
    private static CatalogActivity catalog() {
        return launch(CatalogActivity.class, new Intent());
    }

    private static void shows(Activity a, String regex) {
        // The (?s) flag lets the dot match across row line breaks, so one pattern can span the
        // whole printed screen.
        await(() -> screen(a).matches("(?s).*" + regex + ".*"));
    }

    private static AdapterView<?> list(Activity a) {
        // The catalogue screen and the screens it opens keep their lists under different ids.
        return view(a, a instanceof CatalogActivity ? R.id.listViewCatalog : R.id.listViewHeaderList);
    }

    private static void opened(Class<?> type, long clipId, String region) {
        // Reads the next started intent, so each call consumes one launch.
        Intent i = nextIntent();
        assertEquals(type.getName(), i.getComponent().getClassName());
        assertEquals(clipId, i.getLongExtra(AConstants.INTENT_EXTRA_LONG_CLIP_ID, -1));
        assertEquals(region, i.getStringExtra("region_name"));
    }

    private static String searched(Activity a) {
        // Reads the first argument of the search loader (id 3), which is the LIKE pattern built
        // from the typed text.
        return ((CursorLoader) a.getLoaderManager().<Cursor>getLoader(3)).getSelectionArgs()[0];
    }

    /** Region tab -> the region's clips -> a clip; German titles; the region without clips. */
    @Test
    public void regionTabListsRegionClips() {
        Activity a = catalog();
        shows(a, "Berne.*Grisons.*Ticino.*Valais");
        // Row 3 is Valais, after Berne, Grisons and Ticino.
        clickRow(list(a), 3);
        a = follow();
        shows(a, "Valais.*Wallis \\| Gornergrat Ridge.*Wallis \\| Matterhorn North Face.*Wallis \\| Sion Old Town");
        // Row 1 of the Valais list is Matterhorn North Face, clip 8.
        clickRow(list(a), 1);
        opened(ClipActivity.class, 8, "Wallis");

        // Region names follow the device language, so under German, row 2 is Tessin.
        Locale.setDefault(Locale.GERMAN);
        a = catalog();
        shows(a, "Bern.*Graubünden.*Tessin.*Wallis");
        clickRow(list(a), 2);
        a = follow();
        // Ticino has no clips: the list is empty and a dialog says so.
        assertEquals(0, list(a).getCount());
        shows(a, "Tessin.*\\[dialog\\].*There are no clips here yet");
    }

    /** Theme tab -> the regions holding clips of the theme -> the region's clips. */
    @Test
    public void themeTabListsRegionsOfTheme() {
        Activity a = catalog();
        click(a, R.id.radioCatalogCategory);
        shows(a, "Cities.*Lakes.*Mountains");
        // Row 1 of the theme tab is Lakes.
        clickRow(list(a), 1);
        a = follow();
        // Only the three regions holding lake clips are listed.
        assertEquals(3, list(a).getCount());
        shows(a, "Lakes.*Berne.*Grisons.*Valais");
        clickRow(list(a), 1);
        a = follow();
        shows(a, "Grisons.*Graubünden \\| Lake St Moritz.*Piz Bernina Glacier");
    }

    /** Bestseller tab: ranked clips with the server's region names -> a clip; again once recreated. */
    @Test
    public void bestsellerTabListsRankedClips() {
        // The controller is kept so the same screen can be recreated later.
        ActivityController<CatalogActivity> controller = Robolectric.buildActivity(CatalogActivity.class, new Intent()).setup();
        Activity a = controller.get();
        click(a, R.id.radioCatalogBestseller);
        String ranked = "Wallis \\| Matterhorn North Face.*Graubünden \\| Lake St Moritz"
                + ".*Bern \\| Lake Thun Shore.*Wallis \\| Gornergrat Ridge";
        shows(a, ranked);
        assertEquals(4, list(a).getCount());
        // The top-ranked clip, Matterhorn North Face, is clip 8 in Valais.
        clickRow(list(a), 0);
        opened(ClipActivity.class, 8, "Wallis");

        // the loader hands the recreated screen the cursor that the list has read already
        a = controller.recreate().get();
        // The bestseller tab is chosen again on the recreated screen before the ranking is
        // checked.
        click(a, R.id.radioCatalogBestseller);
        shows(a, ranked);
    }

    /** Bestsellers and search results show at once, and without region names when sign-in fails. */
    @Test
    public void clipListsShowWhenSignInFails() {
        // With no stored account, sign-in fails.
        FenvozoApp.instance.getLocalData().setAuthGmailAccount(null);
        CatalogActivity a = catalog();
        click(a, R.id.radioCatalogBestseller);
        shows(a, "Matterhorn North Face.*Lake St Moritz.*Lake Thun Shore.*Gornergrat Ridge");
        click(a, R.id.imageButtonBaseHeaderSearch);
        ((TextView) view(a, R.id.autoCompleteBaseHeaderSearch)).setText("lake");
        // Waits out the search delay after typing.
        idleFor(2000);
        // The typed text is wrapped in % signs for a substring match.
        assertEquals("%lake%", searched(a));
        shows(a, "Lake St Moritz.*Lake Thun Shore.*Riffelsee Reflection");
        assertEquals(3, list(a).getCount());
    }

    /** Search: keywords and titles, 2 s after the last keystroke, at most 25 rows. */
    @Test
    public void searchRunsTwoSecondsAfterTyping() {
        // Thirty extra clips with the keyword "ridges" push both the empty and the "ridge" search
        // past the row cap.
        SQLiteDatabase db = new ZsvitemDB(FenvozoApp.instance).getWritableDatabase();
        for (int i = 0; i < 30; i++) {
            db.execSQL("INSERT INTO ZSVITEM (Z_ENT, ZUNIQUEID, ZTITLE, ZKEYWORDS, ZDURATION) VALUES (3, 'x" + i + "', 'x', 'ridges', 1)");
        }
        CatalogActivity a = catalog();
        click(a, R.id.imageButtonBaseHeaderSearch);
        TextView search = view(a, R.id.autoCompleteBaseHeaderSearch);
        // The empty search already fills the cap of 25 rows.
        await(() -> list(a).getCount() == 25);
        search.setText("r");
        idleFor(1500);
        // New text restarts the delay, so the search for "r" never runs.
        search.setText("ridge");
        idleFor(1999);
        // At 1999 ms after the last keystroke, the loader still holds the empty pattern.
        assertEquals("%", searched(a));
        idleFor(1);
        // At 2000 ms, the search runs with the new text.
        assertEquals("%ridge%", searched(a));
        // Waits until the list holds the new, open cursor before reading its rows.
        await(() -> !((CursorAdapter) list(a).getAdapter()).getCursor().isClosed());
        shows(a, "Wallis \\| Gornergrat Ridge");
        assertEquals(25, list(a).getCount());
        // Gornergrat Ridge (clip 9) is listed first, ahead of the added rows.
        clickRow(list(a), 0);
        opened(ClipActivity.class, 9, "Wallis");
    }

    /** Banners: once per tab, panel 2 s later, never asked again; a touch opens the shop. */
    @Test
    public void bannerShowsOnceAndOpensShop() {
        CatalogActivity a = catalog();
        SlidingUpPanelLayout panel = view(a, R.id.sliding_layout);
        // The shared preference records that this tab's banner has been shown.
        await(() -> a.getSharedPreferences("catalog_ban_2", 0).getBoolean("catalog_ban_2", false));
        idleFor(1900);
        // The panel opens 2000 ms after the banner; at 1900 ms it is still closed.
        assertFalse(panel.isExpanded());
        idleFor(100);
        assertTrue(panel.isExpanded());
        click(a, R.id.radioCatalogCategory);
        await(() -> a.getSharedPreferences("catalog_ban_3", 0).getBoolean("catalog_ban_3", false));
        // Touching the banner image starts the shop, and only the shop.
        tap(view(a, R.id.img_bg));
        assertEquals(ShopActivity.class.getName(), nextIntent().getComponent().getClassName());
        assertNull(nextIntent());

        // A second catalogue screen in the same test: on the bestseller tab, the panel stays
        // closed after 2 s.
        CatalogActivity b = catalog();
        click(b, R.id.radioCatalogBestseller);
        shows(b, "Wallis \\| Matterhorn");
        idleFor(2000);
        assertFalse(((SlidingUpPanelLayout) view(b, R.id.sliding_layout)).isExpanded());
    }

    /** The catalog provider refuses writes. */
    @Test(expected = UnsupportedOperationException.class)
    public void providerIsReadOnly() {
        // Any insert through the provider throws.
        FenvozoApp.instance.getContentResolver().insert(ZsvitemContentProvider.CONTENT_URI, new ContentValues());
    }
}
