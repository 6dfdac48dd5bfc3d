/*
 * Lists the regions that share at least one clip with the theme whose id comes in the intent,
 * sorted by the title column of the device language. The list is one query over ZSVITEM and
 * Z_2CLIPS through the content provider. Its cursor is owned by the adapter and closed in
 * onDestroy. A tap passes the row's _id and its ZTITLE to ClipListActivity.
 */
package com.fenvozo;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenvozo.db.LocalData;
import com.fenvozo.db.ZsvitemContentProvider;
import com.fenvozo.db.adapters.RegionOrThemeCursorAdapter;
import com.fenvozo.utils.AConstants;
import com.fenvozo.utils.ALog;

/**
 * The regions that hold clips of one theme; a tap lists the region's clips.
 */
public class RegionListActivity extends BaseActivity {

	private RegionOrThemeCursorAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clip_list);

		// Without the extra the id is -1.
		long themeId = getIntent().getLongExtra(AConstants.INTENT_EXTRA_LONG_THEME_ID, -1);
		ALog.d(this, "onCreate() themeId = " + themeId);

		// The header uses the theme's title in the device language, looked up by
		// ClipListActivity's helper.
		getHeaderHolder().textViewTitle.setText(ClipListActivity.categoryTitle(this, themeId));
		findViewById(R.id.textView2).setVisibility(View.GONE);

		String[] projection = new String[]{
				"_id",
				"ZUNIQUEID",
				"ZIMGCLIPID",
				"ZTITLE",
				"ZTITLE_DE",
				"ZTITLE_EN" };
		// The innermost query finds the clips linked to the theme, the middle one finds every
		// category linked to those clips, and the outer one keeps the regions among them. If theme
		// 7 links clips 10 and 11, and clip 10 also links region 4, then row 4 is listed. Theme 7
		// itself is in the middle set but fails ZTYPE = 'region'.
		String selection = "Z_ENT = ? AND ZTYPE = ? AND _id IN (SELECT Z_2CATEGORIES FROM Z_2CLIPS "
				+ "WHERE Z_3CLIPS IN (SELECT Z_3CLIPS FROM Z_2CLIPS WHERE Z_2CATEGORIES = ?))";
		String[] selectionArgs = new String[] { "2", "region", String.valueOf(themeId) };
		// The sort follows the same language choice as categoryTitle, so both read ZTITLE_DE or
		// ZTITLE_EN.
		String sortOrder = LocalData.isGerman() ? "ZTITLE_DE ASC" : "ZTITLE_EN ASC";

		Cursor c = getContentResolver().query(ZsvitemContentProvider.CONTENT_URI,
				projection, selection, selectionArgs, sortOrder);

		adapter = new RegionOrThemeCursorAdapter(this, R.layout.list_item);
		adapter.changeCursor(c);

		ListView listView = (ListView) findViewById(R.id.listViewHeaderList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The region's catalog name, not the title the row shows in the device language.
				Cursor region = (Cursor) parent.getItemAtPosition(position);
				Intent intent = new Intent(RegionListActivity.this, ClipListActivity.class);
				intent.putExtra(AConstants.INTENT_EXTRA_LONG_REGION_ID, id);
				intent.putExtra("region_name", region.getString(region.getColumnIndex("ZTITLE")));
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// changeCursor(null) closes the cursor before the activity goes away.
		adapter.changeCursor(null);
		super.onDestroy();
	}

	@Override
	public void refreshView() {
		ALog.v(this, "refreshView()");
	}
}
