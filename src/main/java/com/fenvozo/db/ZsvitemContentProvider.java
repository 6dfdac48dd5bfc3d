/*
 * Maps three URIs onto queries of the one ZSVITEM table through ZsvitemDB. The id URI and the
 * ranked-clips URI put their own condition in front of the caller's selection, and their own
 * values in front of the caller's arguments, so the caller's "?" placeholders bind after them.
 * Every write method throws.
 */
package com.fenvozo.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.fenvozo.utils.ALog;

/**
 * Read-only access to the ZSVITEM catalog: all rows, one row by _id, or the ranked clips.
 */
public class ZsvitemContentProvider extends ContentProvider {

	public static final String AUTHORITY = "com.fenvozo.provider";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/zsvitem");
	public static final Uri CONTENT_URI_RANKED_CLIPS = Uri.parse("content://" + AUTHORITY + "/ranked_clips");

	private static final int ZSVITEMS = 1;
	private static final int ZSVITEM_ID = 2;
	private static final int RANKED_CLIPS = 3;

	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(AUTHORITY, "zsvitem", ZSVITEMS);
		// "#" matches only a segment made of digits.
		uriMatcher.addURI(AUTHORITY, "zsvitem/#", ZSVITEM_ID);
		uriMatcher.addURI(AUTHORITY, "ranked_clips", RANKED_CLIPS);
	}

	private ZsvitemDB database;

	@Override
	public boolean onCreate() {
		database = new ZsvitemDB(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		ALog.d(this, "query() uri = " + uri + " selection = " + selection);

		switch (uriMatcher.match(uri)) {
			case ZSVITEMS:
				break;
			case ZSVITEM_ID:
				// For zsvitem/5 with selection "Z_ENT = ?" and arguments ["2"], the query becomes
				// "(_id = ?) AND (Z_ENT = ?)" with ["5", "2"].
				selection = DatabaseUtils.concatenateWhere("_id = ?", selection);
				selectionArgs = args(new String[] { uri.getLastPathSegment() }, selectionArgs);
				break;
			case RANKED_CLIPS:
				// Clip rows with a rank above zero. ZsvitemDB stores NULL for unranked clips, and
				// NULL > 0 is never true, so those clips are left out. Rank order applies unless
				// the caller gives an order of its own.
				selection = DatabaseUtils.concatenateWhere("Z_ENT = ? AND ZRANK > ?", selection);
				selectionArgs = args(new String[] { "3", "0" }, selectionArgs);
				if (TextUtils.isEmpty(sortOrder)) {
					sortOrder = "ZRANK ASC";
				}
				break;
			default:
				// Any other URI is rejected rather than queried.
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		Cursor c = database.getReadableDatabase().query(ZsvitemDB.TABLE_ZSVITEM,
				projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	// The condition's own values first, then the caller's.
	private static String[] args(String[] values, String[] selectionArgs) {
		// With no caller arguments, only the condition's own values are bound.
		return selectionArgs == null ? values : DatabaseUtils.appendSelectionArgs(values, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read only");
	}
}
