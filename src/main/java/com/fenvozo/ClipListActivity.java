package com.fenvozo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenvozo.db.LocalData;
import com.fenvozo.db.ZsvitemContentProvider;
import com.fenvozo.db.adapters.ClipCursorAdapter;
import com.fenvozo.utils.AConstants;
import com.fenvozo.utils.ALog;

import java.util.HashSet;

/**
 * The clips of one region, sorted by title. A region without clips says so in a dialog.
 */
public class ClipListActivity extends BaseActivity {

	private ClipCursorAdapter adapter;
	private String region;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clip_list);

		long regionId = getIntent().getLongExtra(AConstants.INTENT_EXTRA_LONG_REGION_ID, -1);

		// The region's catalog name (ZTITLE), which the server and the favorites' keys use; the
		// catalog's region rows carry none, so it is looked up. The header shows the device language.
		CharSequence regionName = getIntent().getCharSequenceExtra("region_name");
		region = regionName != null ? regionName.toString() : categoryTitle(this, regionId, "ZTITLE");
		ALog.d(this, "onCreate() regionId = " + regionId + " region = " + region);

		getHeaderHolder().textViewTitle.setText(categoryTitle(this, regionId));
		findViewById(R.id.textView2).setVisibility(View.GONE);

		String[] projection = new String[]{
				"_id",
				"Z_ENT",
				"ZUNIQUEID",
				"ZIMGCLIPID",
				"ZTITLE",
				"ZDURATION" };
		String selection = "Z_ENT = ? AND _id IN (SELECT Z_3CLIPS FROM Z_2CLIPS WHERE Z_2CATEGORIES = ?)";
		String[] selectionArgs = new String[] { "3", String.valueOf(regionId) };

		Cursor c = getContentResolver().query(ZsvitemContentProvider.CONTENT_URI,
				projection, selection, selectionArgs, "ZTITLE ASC");

		adapter = new ClipCursorAdapter(this);
		adapter.region = region;
		adapter.downloads = getSharedPreferences("favorites", Context.MODE_PRIVATE)
				.getStringSet(AConstants.DOWNLOADED, new HashSet<String>());
		adapter.changeCursor(c);

		ListView listView = (ListView) findViewById(R.id.listViewHeaderList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ClipListActivity.this, ClipActivity.class);
				intent.putExtra(AConstants.INTENT_EXTRA_LONG_CLIP_ID, id);
				intent.putExtra("region_name", region);
				startActivity(intent);
			}
		});

		if (c.getCount() == 0) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.clip_empty_title)
					.setMessage(R.string.clip_empty)
					.setPositiveButton(R.string.close_bt, null)
					.show();
		}
	}

	// A region's or theme's title in the device language, or null for an unknown id.
	static String categoryTitle(Context context, long categoryId) {
		return categoryTitle(context, categoryId, LocalData.isGerman() ? "ZTITLE_DE" : "ZTITLE_EN");
	}

	// One title column of a region or theme, or null for an unknown id.
	static String categoryTitle(Context context, long categoryId, String column) {
		String title = null;
		Uri categoryUri = Uri.parse(ZsvitemContentProvider.CONTENT_URI + "/" + categoryId);
		Cursor c = context.getContentResolver().query(categoryUri, new String[] { column }, null, null, null);
		if (c.moveToFirst()) {
			title = c.getString(0);
		}
		c.close();
		return title;
	}

	@Override
	protected void onDestroy() {
		// Closes the cursor the list was showing.
		adapter.changeCursor(null);
		super.onDestroy();
	}

	@Override
	public void refreshView() {
		ALog.v(this, "refreshView()");
	}
}
