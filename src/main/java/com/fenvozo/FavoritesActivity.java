/*
 * Shows the clips stored as favorites, rebuilt from the "favorites" preference set each time the
 * screen resumes. onCreate only wires the adapter, the empty view and the click handler. onResume
 * splits each key into a clip's ZUNIQUEID and its region, keeps the region in the adapter's
 * regionClips map, and queries the clip rows (Z_ENT 3) whose ZUNIQUEID is among the distinct ids.
 * The new cursor is then swapped into the adapter. A tap looks up the tapped row's ZUNIQUEID in
 * that map, so ClipActivity gets back the region the favorite was saved under.
 */
package com.fenvozo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvozo.db.ZsvitemContentProvider;
import com.fenvozo.db.adapters.ClipCursorAdapter;
import com.fenvozo.utils.AConstants;
import com.fenvozo.utils.ALog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The favorite clips. Favorites are keyed "<ZUNIQUEID>@<region>" and change in ClipActivity, so
 * the list is queried again on every resume.
 */
public class FavoritesActivity extends BaseActivity {

	private ClipCursorAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clip_list);

		getHeaderHolder().textViewTitle.setText(R.string.favorites);

		adapter = new ClipCursorAdapter(this);
		adapter.isFromFavorite = true;

		TextView textViewEmpty = (TextView) findViewById(R.id.textView2);
		textViewEmpty.setText(R.string.no_favorites);

		ListView listView = (ListView) findViewById(R.id.listViewHeaderList);
		// The empty view shows whenever the adapter has no rows, which includes the null cursor
		// set in onResume when there are no favorites.
		listView.setEmptyView(textViewEmpty);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A cursor adapter's item is its cursor moved to that row, so the column is read
				// from the tapped clip.
				Cursor c = (Cursor) parent.getItemAtPosition(position);
				String uniqueId = c.getString(c.getColumnIndex("ZUNIQUEID"));
				Intent intent = new Intent(FavoritesActivity.this, ClipActivity.class);
				intent.putExtra(AConstants.INTENT_EXTRA_LONG_CLIP_ID, id);
				// regionClips holds one region per clip. With "A@North" and "A@South" both stored,
				// it keeps whichever key the set yielded last.
				intent.putExtra("region_name", adapter.regionClips.get(uniqueId));
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences prefs = getSharedPreferences("favorites", Context.MODE_PRIVATE);
		Set<String> favorites = prefs.getStringSet("favorites", new HashSet<String>());

		// A key saved without a region ends in "@null"; it maps back to null, so ClipActivity
		// rebuilds the same key.
		Map<String, String> regionClips = new HashMap<String, String>();
		ArrayList<String> uniqueIds = new ArrayList<String>();
		StringBuilder placeholders = new StringBuilder();
		for (String key : favorites) {
			// A key without '@' is taken whole as the id with a null region. "A@North" gives id
			// "A" and region "North".
			int at = key.indexOf('@');
			String uniqueId = at < 0 ? key : key.substring(0, at);
			String region = at < 0 ? null : key.substring(at + 1);
			regionClips.put(uniqueId, "null".equals(region) ? null : region);
			// A clip favorited in two regions is queried once. For the keys "A@x", "A@y" and
			// "B@null", this gives ids [A, B] and placeholders "?,?".
			if (!uniqueIds.contains(uniqueId)) {
				uniqueIds.add(uniqueId);
				placeholders.append(placeholders.length() == 0 ? "?" : ",?");
			}
		}
		ALog.d(this, "onResume() favorites = " + favorites);

		adapter.regionClips = regionClips;
		// Downloads are reread as well, since they may have changed while another screen was
		// showing.
		adapter.downloads = prefs.getStringSet(AConstants.DOWNLOADED, new HashSet<String>());

		Cursor c = null;
		if (!uniqueIds.isEmpty()) {
			// "3" goes first because it binds the first "?" (Z_ENT = ?), before the IN list. Ids
			// [A, B] become the arguments ["3", "A", "B"].
			uniqueIds.add(0, "3");
			String[] projection = new String[]{
					"_id",
					"Z_ENT",
					"ZUNIQUEID",
					"ZIMGCLIPID",
					"ZTITLE",
					"ZDURATION" };
			c = getContentResolver().query(ZsvitemContentProvider.CONTENT_URI, projection,
					"Z_ENT = ? AND ZUNIQUEID IN (" + placeholders + ")",
					uniqueIds.toArray(new String[uniqueIds.size()]), "ZTITLE ASC");
		}
		// Closes the previous cursor; without favorites the list is empty and shows textView2.
		adapter.changeCursor(c);
	}

	@Override
	protected void onDestroy() {
		// changeCursor(null) closes the cursor the adapter last held.
		adapter.changeCursor(null);
		super.onDestroy();
	}

	@Override
	public void refreshView() {
		ALog.v(this, "refreshView()");
	}
}
