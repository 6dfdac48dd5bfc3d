/*
 * Binds region or theme rows into a layout chosen by the caller, showing the German or English
 * title depending on LocalData.isGerman() and loading a small image keyed by the row's ZIMGCLIPID
 * column.
 */
package com.fenvozo.db.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.fenvozo.R;
import com.fenvozo.db.LocalData;
import com.fenvozo.utils.AConstants;

public class RegionOrThemeCursorAdapter extends SimpleCursorAdapter {

    public RegionOrThemeCursorAdapter(Context context, int layout) {
        super(context, layout, null, new String[]{}, new int[]{}, 0);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView textView = (TextView) view.findViewById(R.id.textViewListItemTitle);
        // Checked on every bind, so a language change shows on the next redraw without a new
        // adapter.
        if (LocalData.isGerman()) {
            textView.setText(cursor.getString(cursor.getColumnIndex("ZTITLE_DE")));
        } else {
            textView.setText(cursor.getString(cursor.getColumnIndex("ZTITLE_EN")));
        }
        ImageView imageView = (ImageView) view.findViewById(R.id.imageViewListItem);
        String imageId = cursor.getString(cursor.getColumnIndex("ZIMGCLIPID"));
        String url = String.format(AConstants.URL_REGION_THEME_IMAGE_SMALL, imageId);
        // AQuery loads asynchronously with memory caching off and file caching on.
        new AQuery(view).id(imageView).image(url, false, true, 800, 0);
    }

}
