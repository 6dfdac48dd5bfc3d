/*
 * Creates the catalog's two tables on first open and fills them from the JSON asset during that
 * same onCreate; onUpgrade drops both tables and repeats the whole process. Categories are
 * inserted first so their row ids are known when clips link to them. Each clip's "categories"
 * array is resolved through a map from catalog id to row id, and every link is written to
 * Z_2CLIPS. Any read, parse or insert failure throws out of onCreate. SQLiteOpenHelper runs
 * onCreate in a transaction, so nothing partial is kept and the next open tries again.
 */
package com.fenvozo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenvozo.utils.ALog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The clip catalog in its Core Data form: ZSVITEM holds categories (Z_ENT = 2, ZTYPE "region" or
 * "theme") and clips (Z_ENT = 3), Z_2CLIPS joins them. Filled once from assets/catalog.json.
 */
public class ZsvitemDB extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "zsvitem.db";
	/**
	 * Raising the version makes SQLiteOpenHelper call onUpgrade, which rebuilds everything from
	 * the asset.
	 */
	private static final int DATABASE_VERSION = 1;

	public static final String TABLE_ZSVITEM = "ZSVITEM";
	public static final String TABLE_Z_2CLIPS = "Z_2CLIPS";

	private static final String CATALOG_ASSET = "catalog.json";

	/**
	 * These match the literal "2" and "3" that the activities and the provider bind for Z_ENT.
	 */
	private static final int ENT_CATEGORY = 2;
	private static final int ENT_CLIP = 3;

	private static final String[] ALL_COLUMNS = {
			"_id",
			"Z_ENT",
			"ZTYPE",
			"ZUNIQUEID",
			"ZIMGCLIPID",
			"ZTITLE",
			"ZTITLE_DE",
			"ZTITLE_EN",
			"ZTEXT_DE",
			"ZTEXT_EN",
			"ZKEYWORDS",
			"ZDURATION",
			"ZLATITUDE",
			"ZLONGITUDE",
			"ZROUTE",
			"ZRANK" };

	private final Context context;

	public ZsvitemDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	public static String[] getAllColumnNames() {
		// The array is cloned so callers cannot change the shared copy.
		return ALL_COLUMNS.clone();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		ALog.d(this, "onCreate()");
		// "_id INTEGER PRIMARY KEY" is SQLite's rowid alias, so insertOrThrow returns the row's
		// _id, which fillCatalog keeps for the links.
		db.execSQL("CREATE TABLE " + TABLE_ZSVITEM + " ("
				+ "_id INTEGER PRIMARY KEY, "
				+ "Z_ENT INTEGER, "
				+ "ZTYPE TEXT, "
				+ "ZUNIQUEID TEXT, "
				+ "ZIMGCLIPID TEXT, "
				+ "ZTITLE TEXT, "
				+ "ZTITLE_DE TEXT, "
				+ "ZTITLE_EN TEXT, "
				+ "ZTEXT_DE TEXT, "
				+ "ZTEXT_EN TEXT, "
				+ "ZKEYWORDS TEXT, "
				+ "ZDURATION INTEGER, "
				+ "ZLATITUDE REAL, "
				+ "ZLONGITUDE REAL, "
				+ "ZROUTE INTEGER, "
				+ "ZRANK INTEGER)");
		// The composite key rejects a repeated link between the same category and clip;
		// insertOrThrow then throws and creation fails.
		db.execSQL("CREATE TABLE " + TABLE_Z_2CLIPS + " ("
				+ "Z_2CATEGORIES INTEGER, "
				+ "Z_3CLIPS INTEGER, "
				+ "PRIMARY KEY (Z_2CATEGORIES, Z_3CLIPS))");

		try {
			fillCatalog(db, new JSONObject(readAsset(CATALOG_ASSET)));
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + CATALOG_ASSET, e);
		} catch (JSONException e) {
			throw new IllegalStateException("cannot parse " + CATALOG_ASSET, e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The catalog is shipped data only, so it is simply rebuilt.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_Z_2CLIPS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ZSVITEM);
		onCreate(db);
	}

	// Categories first, then clips with their category links; all values go in as bound arguments.
	private void fillCatalog(SQLiteDatabase db, JSONObject catalog) throws JSONException {
		// Maps each category's catalog id to its ZSVITEM row id.
		Map<String, Long> categoryIds = new HashMap<String, Long>();

		JSONArray categories = catalog.getJSONArray("categories");
		for (int i = 0; i < categories.length(); i++) {
			JSONObject category = categories.getJSONObject(i);
			ContentValues values = new ContentValues();
			values.put("Z_ENT", ENT_CATEGORY);
			values.put("ZTYPE", category.getString("type"));
			values.put("ZUNIQUEID", category.getString("id"));
			values.put("ZIMGCLIPID", category.getString("img"));
			values.put("ZTITLE", category.getString("title"));
			values.put("ZTITLE_DE", category.getString("title_de"));
			values.put("ZTITLE_EN", category.getString("title_en"));
			// A category id that repeats in the JSON overwrites its map entry, so later clip links
			// point to the later row.
			categoryIds.put(category.getString("id"), db.insertOrThrow(TABLE_ZSVITEM, null, values));
		}

		JSONArray clips = catalog.getJSONArray("clips");
		for (int i = 0; i < clips.length(); i++) {
			JSONObject clip = clips.getJSONObject(i);
			ContentValues values = new ContentValues();
			values.put("Z_ENT", ENT_CLIP);
			values.put("ZUNIQUEID", clip.getString("id"));
			// A clip's image id is its own catalog id.
			values.put("ZIMGCLIPID", clip.getString("id"));
			values.put("ZTITLE", clip.getString("title"));
			values.put("ZTITLE_DE", clip.getString("title_de"));
			values.put("ZTITLE_EN", clip.getString("title_en"));
			values.put("ZTEXT_DE", clip.getString("text_de"));
			values.put("ZTEXT_EN", clip.getString("text_en"));
			values.put("ZKEYWORDS", clip.getString("keywords"));
			values.put("ZDURATION", clip.getInt("duration"));
			values.put("ZLATITUDE", clip.getDouble("lat"));
			values.put("ZLONGITUDE", clip.getDouble("lng"));
			values.put("ZROUTE", clip.getInt("route"));
			// A missing rank, or one of zero or less, is stored as NULL, which keeps the clip out
			// of the provider's ranked_clips.
			int rank = clip.optInt("rank", 0);
			if (rank > 0) {
				values.put("ZRANK", rank);
			} else {
				values.putNull("ZRANK");
			}
			long clipId = db.insertOrThrow(TABLE_ZSVITEM, null, values);

			JSONArray links = clip.getJSONArray("categories");
			for (int j = 0; j < links.length(); j++) {
				Long categoryId = categoryIds.get(links.getString(j));
				// The throw turns into IllegalStateException in onCreate, and the whole creation
				// is undone.
				if (categoryId == null) {
					throw new JSONException("clip " + clip.getString("id") + ": unknown category " + links.getString(j));
				}
				ContentValues link = new ContentValues();
				link.put("Z_2CATEGORIES", categoryId);
				link.put("Z_3CLIPS", clipId);
				db.insertOrThrow(TABLE_Z_2CLIPS, null, link);
			}
		}
		ALog.d(this, "fillCatalog() categories = " + categories.length() + " clips = " + clips.length());
	}

	private String readAsset(String name) throws IOException {
		InputStream in = context.getAssets().open(name);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			// read returns -1 at the end of the asset.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			// The file is decoded once, as a whole, so multi-byte characters that span two buffers
			// stay intact.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
