/*
 * Maps content-provider calls onto one SQLite table named by the subclass. getKey checks the URI
 * and extracts an optional key, and the two withKey overloads add that key to the caller's
 * selection and arguments for query, update and delete. Writes that change rows notify observers
 * of the URI, and the database comes from the shared helper fetched in onCreate.
 */
package com.elvitro.heyu.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.elvitro.heyu.data.BabbleImDbHelper;

import java.util.Arrays;
import java.util.List;

/**
 * One table of BabbleImDbHelper behind one authority. Uri: <authority>/<table> for the whole table,
 * <authority>/<table>/<key> for the rows whose key column equals key (a jid may hold '/').
 * Inserts replace a row with the same primary key.
 */
public abstract class BabbleImProvider extends ContentProvider {

	private static final String TAG = BabbleImProvider.class.getSimpleName();

	private final String table;
	private final String keyColumn;

	private BabbleImDbHelper dbHelper;

	protected BabbleImProvider(String table, String keyColumn) {
		this.table = table;
		this.keyColumn = keyColumn;
	}

	@Override
	public boolean onCreate() {
		dbHelper = BabbleImDbHelper.getInstance(getContext());
		return true;
	}

	/**
	 * Rejoins the path segments after the table, so a key containing '/' survives:
	 * <table>/room@host/nick gives room@host/nick. An empty path or a different first segment
	 * throws.
	 */
	private String getKey(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (segments.isEmpty() || !table.equals(segments.get(0))) {
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		if (segments.size() == 1) {
			return null;
		}
		return TextUtils.join("/", segments.subList(1, segments.size()));
	}

	/**
	 * The caller's selection is parenthesized so an OR inside it cannot bypass the key test. The
	 * trailing '?' binds to the argument that the array overload appends last.
	 */
	private String withKey(String key, String selection) {
		if (key == null) {
			return selection;
		}
		if (TextUtils.isEmpty(selection)) {
			return keyColumn + " = ?";
		}
		return "(" + selection + ") AND " + keyColumn + " = ?";
	}

	private String[] withKey(String key, String[] selectionArgs) {
		if (key == null) {
			return selectionArgs;
		}
		if (selectionArgs == null) {
			return new String[] { key };
		}
		// Copying leaves the caller's array unchanged.
		String[] args = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
		args[selectionArgs.length] = key;
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String key = getKey(uri);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query(table, projection, withKey(key, selection), withKey(key, selectionArgs), null, null, sortOrder);
		// Lets notifyChange calls from the write methods reach this cursor's observers.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only validates the URI: any key in it is ignored, and the row comes wholly from values.
		getKey(uri);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// CONFLICT_REPLACE deletes a row that clashes on a unique or primary key before inserting.
		// A result of -1 means the insert failed, and nothing is notified.
		long id = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		Log.d(TAG, "Inserting into table (" + table + "): " + id);
		if (id == -1) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return Uri.parse(uri + "/" + values.getAsString(keyColumn));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		String key = getKey(uri);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = db.update(table, values, withKey(key, selection), withKey(key, selectionArgs));
		// No notification is sent when nothing changed.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String key = getKey(uri);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = db.delete(table, withKey(key, selection), withKey(key, selectionArgs));
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		if (getKey(uri) == null) {
			return "vnd.android.cursor.dir/vnd.com.elvitro.heyu." + table;
		}
		return "vnd.android.cursor.item/vnd.com.elvitro.heyu." + table;
	}
}
