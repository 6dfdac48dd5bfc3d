/*
 * Checks the favorites screen: it lists each stored favorite as region and title, shows a star on
 * each row and a download icon only for downloaded clips, and opens a clip with its region. With
 * nothing stored it shows the empty message. Setup and lookups go through ClipTest's static
 * helpers, so the same signed-in account and preference file are used.
 */
package com.fenvozo;

import static com.fenvozo.AppDriver.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fenvozo.utils.AConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    @Before
    public void before() {
        // A throwaway ClipTest instance runs only its before method. This also sets ClipTest.app,
        // which the helpers below read.
        new ClipTest().before();
    }

    @Test
    public void favoritesShowAndOpen() {
        click(ClipTest.open("hd0101", "Wallis"), R.id.buttonClipFavorites);
        Set<String> fav = ClipTest.prefs("favorites");
        // The file is cleared and rewritten with both favorites, and LakeStMoritz is marked as
        // downloaded.
        fav.add("c0201@Graubünden");
        ClipTest.app.getSharedPreferences("favorites", 0).edit().clear()
                .putStringSet("favorites", fav).putStringSet(AConstants.DOWNLOADED, Set.of("LakeStMoritz")).commit();
        FavoritesActivity f = launch(FavoritesActivity.class, null);
        String s = screen(f);
        assertTrue(s, s.contains("Graubünden | Lake St Moritz") && s.contains("Wallis | Matterhorn North Face"));
        ListView l = view(f, R.id.listViewHeaderList);
        // Row 0 is Lake St Moritz, the only downloaded clip, so only its download icon is visible.
        for (int i = 0; i < 2; i++) {
            View row = l.getAdapter().getView(i, null, l);
            assertEquals(View.VISIBLE, row.findViewById(R.id.star).getVisibility());
            assertEquals(i == 0 ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.download).getVisibility());
        }
        clickRow(l, 1);
        Intent i = nextIntent();
        assertEquals(ClipTest.id("hd0101"), i.getLongExtra(AConstants.INTENT_EXTRA_LONG_CLIP_ID, 0));
        assertEquals("Wallis", i.getStringExtra("region_name"));
    }

    @Test
    public void noFavorites() {
        FavoritesActivity f = launch(FavoritesActivity.class, null);
        // With no favorites, textView2 is shown with the no_favorites text.
        assertEquals(View.VISIBLE, f.findViewById(R.id.textView2).getVisibility());
        assertTrue(screen(f).contains(f.getString(R.string.no_favorites)));
    }
}
