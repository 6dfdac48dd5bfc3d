/*
 * Drives the clip screen under Robolectric against ShopServer: each test opens a clip by its
 * unique id and region, then checks playback and overlays, the overlay cache, stepping along a
 * route, favorites, the banner panel and downloads. The before hook signs in one account. The
 * static helpers turn unique ids into row ids, open the screen, play it and read preferences or
 * views, and FavoritesTest reuses them through this class. The helpers that use app need before to
 * have run first. Preference files are written directly to set up a case, or read to confirm what
 * the screen stored.
 */
package com.fenvozo;

import static com.fenvozo.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.*;
import android.widget.*;

import com.fenvozo.db.ZsvitemContentProvider;
import com.fenvozo.ui.shop.*;
import com.fenvozo.utils.AConstants;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class ClipTest {
    /**
     * Set in before. It is static so the static helpers, and FavoritesTest through them, can reach
     * the content resolver and preference files.
     */
    static Context app;

    @Before
    public void before() {
        AppDriver.setUp("clip@gmail.com");
        app = RuntimeEnvironment.getApplication();
        // Makes the same account the one local data reports as signed in, so the screen's server
        // calls and stored preferences belong to it.
        FenvozoApp.instance.getLocalData().setAuthGmailAccount("clip@gmail.com");
    }

    /**
     * Queries the ZsvitemContentProvider table for the row whose ZUNIQUEID matches and returns its
     * _id. Regions such as reg02 are looked up the same way. The result of moveToFirst is not
     * checked, so an unknown uid throws when the column is read. The cursor is closed by
     * try-with-resources.
     */
    static long id(String uid) {
        try (Cursor c = app.getContentResolver().query(ZsvitemContentProvider.CONTENT_URI,
                null, "ZUNIQUEID = ?", new String[]{uid}, null)) {
            c.moveToFirst();
            return c.getLong(c.getColumnIndex("_id"));
        }
    }

    /**
     * Launches the screen as other screens do, with the row id plus the region name. The favorites
     * key later joins them as uid@region, for example hd0101@Wallis.
     */
    static ClipActivity open(String uid, String region) {
        return launch(ClipActivity.class, new Intent(app, ClipActivity.class)
                .putExtra(AConstants.INTENT_EXTRA_LONG_CLIP_ID, id(uid)).putExtra("region_name", region));
    }

    // plays, shows the controller at that second: the overlay title shown, and the video played
    static String play(ClipActivity a, int second) {
        click(a, R.id.imageButtonClipPlay);
        VideoView v = view(a, R.id.videoSurface);
        // seekTo takes milliseconds, so second 15 becomes 15000.
        v.seekTo(second * 1000);
        ((MediaController) ReflectionHelpers.getField(v, "mMediaController")).show();
        TextView t = view(a, R.id.textViewClipPlayTitle);
        // Result is the visibility int, then the title, a space and the video URI. View.VISIBLE is
        // 0, so a result such as "0Konkordiaplatz " plus the clip URL means a visible title.
        return t.getVisibility() + "" + t.getText() + " " + shadowOf(v).getVideoURIString();
    }

    /**
     * Returns the string set stored under key in the favorites file, or null when absent.
     * Favorites are uid@region strings, and AConstants.DOWNLOADED holds clip names such as
     * MatterhornNorthFace.
     */
    static Set<String> prefs(String key) {
        return app.getSharedPreferences("favorites", 0).getStringSet(key, null);
    }

    static void bannerSeen() {
        // Marks the small catalog banner as already shown, so the sliding panel stays closed.
        // commit writes synchronously, before any screen opens.
        app.getSharedPreferences("catalog_ban_small", 0).edit().putBoolean("catalog_ban_small", true).commit();
    }

    static boolean panel(Activity a) {
        // True when the sliding-up panel is expanded, which is where the banner image with img_bg
        // is shown.
        return ((SlidingUpPanelLayout) view(a, R.id.sliding_layout)).isExpanded();
    }

    @Test
    public void clipPlaysAndMoves() throws Exception {
        ClipActivity a = open("hd0101", "Wallis");
        String s = screen(a);
        assertTrue(s, s.contains("Matterhorn North Face | A flight along the north face") && s.contains("2\" 5'"));
        // the overlays arrive from the server after the screen shows
        String[] played = new String[1];
        // play is repeated inside await because the overlays arrive only after the screen shows.
        // The one-element array carries the last result out of the lambda for the exact check
        // below.
        await(() -> (played[0] = play(a, 15)).startsWith("0"));
        assertEquals("0Konkordiaplatz " + AConstants.URL_CLIPS + "hd0101/small.m4v", played[0]);
        // Fetched overlays are cached in the app's files directory as <uid>.xml.
        assertTrue(new String(Files.readAllBytes(new File(a.getFilesDir(), "hd0101.xml").toPath())).contains("Jungfraujoch"));

        // The small image opens the map at this clip, passing its title and its latitude and
        // longitude.
        click(a, R.id.imageViewClipSmall);
        Intent i = nextIntent();
        assertEquals(MapActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("Matterhorn North Face 45.9763 7.6586", i.getStringExtra("ZTITLE") + " "
                + i.getDoubleExtra(AConstants.INTENT_EXTRA_DOUBLE_LAT, 0) + " " + i.getDoubleExtra(AConstants.INTENT_EXTRA_DOUBLE_LNG, 0));

        click(a, R.id.buttonRecommend);
        i = nextIntent();
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        assertEquals(a.getString(R.string.text_recommend_mail),
                i.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        // idleFor runs inside the condition to let the panel open. Once it is expanded, the banner
        // flag has already been stored.
        await(() -> { idleFor(500); return panel(a); });
        assertTrue(app.getSharedPreferences("catalog_ban_small", 0).getBoolean("catalog_ban_small", false));
        // Tapping the banner leads to the shop. nextIntent then returning null shows that no other
        // screen was started.
        tap(a.findViewById(R.id.img_bg));
        assertEquals(ShopActivity.class.getName(), nextIntent().getComponent().getClassName());
        assertNull(nextIntent());

        // route 1 in ZUNIQUEID order: c0103 c0105 c0106 hd0101 hd0102 hd0104
        click(a, R.id.buttonClipNext);
        assertTrue(screen(a).startsWith("Gornergrat Ridge"));
        // From hd0101, next gives hd0102, and the small next arrow gives hd0104, the last of the
        // route, so its next arrow is hidden.
        click(a, R.id.imageViewClipSmallNext);
        assertTrue(screen(a).startsWith("Zermatt Village"));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.imageViewClipSmallNext).getVisibility());
        click(a, R.id.imageViewClipSmallPrevious);
        // One step back from hd0104 gives hd0102, then four more give hd0101, c0106, c0105 and
        // c0103. c0103 is the first clip, so its previous arrow is hidden.
        for (int n = 0; n < 4; n++) click(a, R.id.buttonClipPrevious);
        assertTrue(screen(a).startsWith("Sion Old Town"));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.imageViewClipSmallPrevious).getVisibility());
        // Gornergrat Ridge has no overlays on the server: nothing is cached, so a later opening asks again
        assertFalse(new File(a.getFilesDir(), "hd0102.xml").exists());
    }

    /** Recreated, the screen gets the route's cursor from the loader again and still moves along it. */
    @Test
    public void recreatedClipKeepsItsRoute() {
        // The banner is marked seen, so no panel opens during this case.
        bannerSeen();
        // setup then recreate destroys the activity and builds it again with the same intent.
        ClipActivity a = Robolectric.buildActivity(ClipActivity.class, new Intent(app, ClipActivity.class)
                .putExtra(AConstants.INTENT_EXTRA_LONG_CLIP_ID, id("hd0101")).putExtra("region_name", "Wallis"))
                .setup().recreate().get();
        click(a, R.id.buttonClipNext);
        assertTrue(screen(a).startsWith("Gornergrat Ridge"));
        // Two steps back from hd0102 pass hd0101 and reach c0106.
        click(a, R.id.buttonClipPrevious);
        click(a, R.id.buttonClipPrevious);
        assertTrue(screen(a).startsWith("Sunnegga Paradise"));
    }

    @Test
    @Config(qualifiers = "de")
    public void germanStoredOverlaysDownloadedFileBannerOnce() throws Exception {
        bannerSeen();
        // Overlays written beforehand under the clip's uid are used as they are. The single
        // overlay at time 0 gives the title Eigen at second 20.
        Files.write(new File(app.getFilesDir(), "c0201.xml").toPath(),
                "<overlays><overlay time=\"0\">Eigen</overlay></overlays>".getBytes());
        // A file with the clip's name in the public Downloads directory makes playback use its
        // file URI in place of the server URL.
        File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        f.mkdirs();
        (f = new File(f, "LakeStMoritz.m4v")).createNewFile();
        ClipActivity a = open("c0201", "Graubünden");
        assertTrue(screen(a).contains("Der See von St. Moritz"));
        assertEquals("0Eigen " + Uri.fromFile(f), play(a, 20));
        // Three idle seconds later the panel is still closed, because the banner was already
        // marked seen.
        idleFor(3000);
        assertFalse(panel(a));
    }

    @Test
    public void favoriteToggles() {
        ClipActivity a = open("c0201", "Graubünden");
        // On the first pass the click adds c0201@Graubünden, shows the added message and a filled
        // star. The second pass removes the key and shows the empty star.
        for (int k = 0; k < 2; k++) {
            click(a, R.id.buttonClipFavorites);
            assertEquals(k == 0, prefs("favorites").contains("c0201@Graubünden"));
            assertTrue(screen(a).contains(a.getString(k == 0 ? R.string.favorite_added : R.string.favorite_removed)));
            assertEquals(k == 0 ? R.drawable.ic_star_filled : R.drawable.ic_star_empty, star(a));
        }
        // English device: a favorite made through its region is the one that Bestsellers, the map and Favorites open
        Activity region = launch(ClipListActivity.class, new Intent(app, ClipListActivity.class)
                .putExtra(AConstants.INTENT_EXTRA_LONG_REGION_ID, id("reg02")));
        ListView clips = view(region, R.id.listViewHeaderList);
        // The clip opened from the region list is favorited there. Its key must match the one open
        // builds from uid and region, or the star below would stay empty.
        clickRow(clips, 1);
        click(follow(), R.id.buttonClipFavorites);
        assertEquals(R.drawable.ic_star_filled, star(open("c0201", "Graubünden")));
        assertEquals(View.VISIBLE, clips.getAdapter().getView(1, null, clips).findViewById(R.id.star).getVisibility());
        // Launched with no intent, the favorites screen lists the single favorite. Opening it and
        // clicking the star again empties the set.
        ListView favorites = view(launch(FavoritesActivity.class, null), R.id.listViewHeaderList);
        assertEquals(1, favorites.getCount());
        clickRow(favorites, 0);
        click(follow(), R.id.buttonClipFavorites);
        assertTrue(prefs("favorites").isEmpty());
    }

    static int star(ClipActivity a) {
        // getCompoundDrawables returns left, top, right, bottom, so index 1 is the star above the
        // text. The shadow reports which drawable resource created it.
        return shadowOf(((TextView) view(a, R.id.buttonClipFavorites)).getCompoundDrawables()[1]).getCreatedFromResId();
    }

    static int requests(Activity a) {
        // Number of requests enqueued with DownloadManager, read through its Robolectric shadow.
        return shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount();
    }

    @Test
    public void downloadWithoutSubscriptionOffersAbo() {
        ClipActivity a = open("hd0101", "Wallis");
        click(a, R.id.buttonClipDownload);
        await(() -> dialog() != null && screen(a).contains(a.getString(R.string.subscription_message)));
        // -1 is DialogInterface.BUTTON_POSITIVE. It opens the article screen in abo mode, and no
        // download is queued.
        dialog().getButton(-1).performClick();
        ArticleDetailActivity d = follow();
        assertTrue(d.getIntent().getBooleanExtra("forAbo", false));
        assertTrue(screen(d).contains("Jahresabo HD-Clips"));
        assertEquals(0, requests(a));
    }

    @Test
    public void downloadWithSubscriptionMakesSession() {
        String acc = "clipabo@gmail.com";
        // The server gets a subscription ending one day from now (86400000 ms) for a second
        // account, which is signed in before the screen opens.
        ShopServer.addSubscription(acc, new Date(System.currentTimeMillis() + 86400000L));
        FenvozoApp.instance.getLocalData().setAuthGmailAccount(acc);
        bannerSeen();
        ClipActivity a = open("hd0101", "Wallis");
        click(a, R.id.buttonClipDownload);
        // The server records account:uid once the download session is made. Then one
        // DownloadManager request exists, the button is disabled and the clip has become a
        // favorite.
        await(() -> ShopServer.downloads().contains(acc + ":hd0101"));
        assertEquals(1, requests(a));
        assertFalse(a.findViewById(R.id.buttonClipDownload).isEnabled());
        assertTrue(prefs("favorites").contains("hd0101@Wallis"));
        // a favorite toggled later, off and on again, keeps the download
        for (int k = 0; k < 2; k++) {
            click(a, R.id.buttonClipFavorites);
            // The DOWNLOADED set keeps the clip's name through both the removal and the re-adding
            // of the favorite.
            assertEquals(Set.of("MatterhornNorthFace"), prefs(AConstants.DOWNLOADED));
        }
    }
}
