/*
 * Binds one clip row per cursor position into the list_item_clip layout: a region label, the
 * title, a formatted duration, a thumbnail fetched by unique id, and star, download and HD
 * markers. Callers set the public fields region, regionClips, downloads and isFromFavorite before
 * rows are bound, while favorites are reread from shared preferences on each bind. The download
 * marker matches the title with non-word characters stripped. The star matches the unique id
 * joined to the current region with "@".
 */
package com.fenvozo.db.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.fenvozo.R;
import com.fenvozo.utils.AConstants;
import com.fenvozo.utils.ALog;
import com.fenvozo.utils.ViewUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ClipCursorAdapter extends SimpleCursorAdapter {
    public String region;
    /**
     * Maps a clip's unique id to the text shown in the region field; when non-null it takes
     * precedence over region, and an id missing from the map leaves that field with null text.
     */
    public Map<String, String> regionClips;
    private SharedPreferences prefs;
    /**
     * Overwritten from preferences in every bindView, so a set assigned by a caller does not
     * survive the next bind.
     */
    public Set<String> favorites;
    /**
     * Compared against sanitized titles, not unique ids; null hides the download marker on every
     * row.
     */
    public Set<String> downloads;

    /**
     * When true, every row shows the star whatever the stored favorites hold.
     */
    public boolean isFromFavorite = false;




    public ClipCursorAdapter(Context context) {
        // The from/to arrays are empty because bindView fills each view itself; the null cursor
        // leaves the adapter empty until a cursor is supplied.
        super(context, R.layout.list_item_clip, null, new String[]{}, new int[]{}, 0);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Reading on each row bind means a change to the stored set shows on the next redraw
        // without rebuilding the adapter, and the empty-set default keeps favorites non-null here.
        prefs = context.getSharedPreferences("favorites", Context.MODE_PRIVATE);
        favorites = prefs.getStringSet("favorites", new HashSet<String>());
        String favUnique = cursor.getString(cursor.getColumnIndex("ZUNIQUEID"));
        String title = cursor.getString(cursor.getColumnIndex("ZTITLE"));
        // Removes each run of non-word characters, e.g. "Alpine Lake #2" becomes "AlpineLake2";
        // this form is the download key and the last-resort region label.
        title = title.replaceAll("\\W+", "");
        // Only logs the ZTITLE_DE value when the cursor has that column; no view depends on it.
        for ( String columnName : cursor.getColumnNames()) {
            if (columnName.equals("ZTITLE_DE")) {
                ALog.d("result :"+cursor.getString(cursor.getColumnIndex(columnName)));
            }
        }
        TextView textViewRegion = (TextView) view.findViewById(R.id.textViewListItemClipRegion);
        if (regionClips != null) {
            textViewRegion.setText(regionClips.get(cursor.getString(cursor.getColumnIndex("ZUNIQUEID"))));
        } else if (region != null) {
            textViewRegion.setText(region);
        } else {
            textViewRegion.setText(title);
        }

        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewListItemClipTitle);
        textViewTitle.setText(cursor.getString(cursor.getColumnIndex("ZTITLE")));

        TextView textViewDuration = (TextView) view.findViewById(R.id.textViewListItemClipDuration);
        int durationInSeconds = cursor.getInt(cursor.getColumnIndex("ZDURATION"));
        textViewDuration.setText(ViewUtils.formatDuration(durationInSeconds));

        ImageView imageFavorite = (ImageView) view.findViewById(R.id.star);
        ImageView imageDownload = (ImageView) view.findViewById(R.id.download);

        if (downloads != null) {
            if (downloads.contains(title)) {
                imageDownload.setVisibility(View.VISIBLE);
            } else {
                imageDownload.setVisibility(View.INVISIBLE);
            }
        } else {
            imageDownload.setVisibility(View.INVISIBLE);
        }

        // This sets the baseline star state; the preference check below can only switch the star
        // on, never off.
        if (isFromFavorite) {
            imageFavorite.setVisibility(View.VISIBLE);
        } else {
            imageFavorite.setVisibility(View.INVISIBLE);
        }

        if (favorites != null) {
            // Favorites are stored per region, e.g. id "abc" with region "Alps" matches
            // "abc@Alps"; with region null the key ends in "@null".
            if (favorites.contains(favUnique+"@"+region)) {
                ALog.d("show star");
                imageFavorite.setVisibility(View.VISIBLE);
            }
        }

        ImageView imageViewClip = (ImageView) view.findViewById(R.id.imageViewListItemClip);
        String imageId = cursor.getString(cursor.getColumnIndex("ZUNIQUEID"));
        String url = String.format(AConstants.URL_CLIPS_IMAGE_SMALL, imageId);
        // Loaded asynchronously through AQuery with memory caching off and file caching on.
        new AQuery(view).id(imageViewClip).image(url, false, true, 300, 420);

        ImageView imageViewHd = (ImageView) view.findViewById(R.id.imageViewListItemClipHD);
        // Lower-casing first makes the check case-insensitive, so ids starting with "HD" or "hd"
        // both show the HD badge.
        if (imageId.toLowerCase().startsWith("hd")) {
            imageViewHd.setVisibility(View.VISIBLE);
        } else {
            imageViewHd.setVisibility(View.INVISIBLE);
        }

    }

}
