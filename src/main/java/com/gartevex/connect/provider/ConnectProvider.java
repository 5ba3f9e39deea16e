/*
 * Exposes two SQLite tables, connect_profiles and connect_history, through content URIs under the
 * com.gartevex.connect.ConnectProvider authority. Each operation resolves the URI to a table with
 * getTableNameFromUri, and the connect_history/# form also narrows the selection to that row's
 * _id. The ConnectHelper created in onCreate supplies the database for every call. Writes that
 * change rows notify observers of the URI, and query registers the returned cursor for those
 * notifications, so observers of a URI hear about later inserts, updates and deletes.
 */
package com.gartevex.connect.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.gartevex.connect.data.ConnectHelper;

public class ConnectProvider extends ContentProvider{
	
	private static final String TAG = ConnectProvider.class.getSimpleName();

	public static final String ARG_GROUP_BY = "groupBy";

	private static final int TABLE_INDEX_CONNECT_PROFILES = 1;
	private static final int TABLE_INDEX_CONNECT_HISTORY = 2;
	private static final int TABLE_INDEX_CONNECT_HISTORY_ID = 3;
	private static final int TABLE_INDEX_CONNECT_HISTORY_DISTINCT = 4;
	
	/**
	 * Unregistered paths give NO_MATCH, which getTableNameFromUri turns into a null table; the #
	 * wildcard matches only numeric segments, so connect_history/distinct and connect_history/12
	 * never collide.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		URI_MATCHER.addURI("com.gartevex.connect.ConnectProvider", "connect_profiles",
				TABLE_INDEX_CONNECT_PROFILES);
		URI_MATCHER.addURI("com.gartevex.connect.ConnectProvider", "connect_history/distinct",
				TABLE_INDEX_CONNECT_HISTORY_DISTINCT);
		URI_MATCHER.addURI("com.gartevex.connect.ConnectProvider", "connect_history",
				TABLE_INDEX_CONNECT_HISTORY);
		URI_MATCHER.addURI("com.gartevex.connect.ConnectProvider", "connect_history/#",
				TABLE_INDEX_CONNECT_HISTORY_ID);
	}
	
	/**
	 * The three history URI forms share one table and differ only in how query and the write
	 * methods shape the selection.
	 */
	private static String getTableNameFromUri(Uri uri) {
        String table;
        switch (URI_MATCHER.match(uri)) {
            case TABLE_INDEX_CONNECT_PROFILES:
                table = "connect_profiles";
                break;
            case TABLE_INDEX_CONNECT_HISTORY_DISTINCT:
            case TABLE_INDEX_CONNECT_HISTORY:
            case TABLE_INDEX_CONNECT_HISTORY_ID:
                table = "connect_history";
                break;
            default:
                table = null;
        }
        
        return table;
    }
	
	private ConnectHelper connectHelper;

	/**
	 * Inserts a record into the table matching the uri, replacing on conflict.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Log.d(TAG, "invoked insert");
		SQLiteDatabase db = connectHelper.getWritableDatabase();
		String table = getTableNameFromUri(uri);
		if (table == null) {
			return null;
		}
		// CONFLICT_REPLACE removes a row that clashes on a unique key and inserts the new one; the
		// call returns -1 on failure, which the id > 0 test turns into a null result with no
		// notification.
		long id = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		Log.i(TAG, "Inserting into table (" + table + "): " + id);
		if (id > 0) {
			// For example, inserting through .../connect_history with new row id 7 returns and
			// notifies .../connect_history/7.
			Uri insertedRecord = ContentUris.appendId(uri.buildUpon(), id).build();
			getContext().getContentResolver().notifyChange(insertedRecord, null);
			return insertedRecord;

		}
		return null;
	}

	@Override
	public boolean onCreate() {
		connectHelper = new ConnectHelper(getContext());
		// The database itself is opened by getReadableDatabase or getWritableDatabase inside each
		// operation, so problems opening it surface there rather than here.
		return connectHelper != null;
	}

	/**
	 * Uri: connect/connect_profiles
	 * Retrieve connect profiles.
	 * 
	 * Uri: connect/connect_history
	 * Retrieve connect histories.
	 *
	 * Uri: connect/connect_history/#
	 * Retrieve a single connect history record by id.
	 * 
	 * Uri: connect/connect_history/distinct
	 * Retrieve connect histories grouped by the "groupBy" query parameter.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = connectHelper.getReadableDatabase();
		String table = getTableNameFromUri(uri);
		Cursor c = null;
		boolean distinct = false;
		String groupBy = null;
		
		int currentMatch = URI_MATCHER.match(uri);
		switch (currentMatch) {
		case TABLE_INDEX_CONNECT_HISTORY_DISTINCT:
			// The distinct form groups rows by the groupBy query parameter, e.g.
			// connect_history/distinct?groupBy=remote_party, instead of using SQL DISTINCT; with
			// no parameter groupBy stays null and rows are not grouped.
			distinct = false;
			groupBy = uri.getQueryParameter(ARG_GROUP_BY);
			break;
		case TABLE_INDEX_CONNECT_HISTORY_ID:
			//get the row id
			String id = uri.getLastPathSegment();
			// The id is joined to any caller selection with AND, so selection "status_type = ?" on
			// connect_history/5 becomes "status_type = ? and _id=5"; the selection arguments pass
			// through unchanged.
			if(!TextUtils.isEmpty(selection)) {
				selection = selection + " and " + BaseColumns._ID + "=" + id;
			} else {
				selection = BaseColumns._ID + "=" + id;
			}
			break;
		default:
		}
		
		Log.d(TAG, "selection: " + selection);
		// SQL and argument errors are only logged, and the method then returns null instead of a
		// cursor, so callers must check for null.
		try {
			c = db.query(distinct, table, projection, selection, selectionArgs, groupBy, null, sortOrder, null);
			// Ties the cursor to the requested URI so a notifyChange on that URI marks the
			// cursor's data as changed.
			c.setNotificationUri(getContext().getContentResolver(), uri);
			
		} catch(SQLiteException ex) {
			Log.e(TAG, ex.getMessage());
		} catch (IllegalArgumentException illegalArgException) {
			Log.e(TAG, illegalArgException.getMessage());
		}
		
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = connectHelper.getWritableDatabase();
		String table = getTableNameFromUri(uri);
		int currentMatch = URI_MATCHER.match(uri);
		switch(currentMatch) {
		case TABLE_INDEX_CONNECT_HISTORY_ID:
			//get the row id from last path
			String theId = uri.getLastPathSegment();
			if(!TextUtils.isEmpty(selection)) {
				selection = selection + " and " + BaseColumns._ID + "=" + theId;
			} else {
				selection = BaseColumns._ID + "=" + theId;
			}
			break;
		}
		int returnValue = db.update(table, values, selection, selectionArgs);
		// Observers are notified only when at least one row changed.
		if(returnValue > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		
		return returnValue;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = connectHelper.getWritableDatabase();
		int returnValue = 0;
		String table = getTableNameFromUri(uri);
		
		// Unknown URIs delete nothing and report 0 rows.
		if (table == null) {
			return returnValue;
		}
		
		int currentMatch = URI_MATCHER.match(uri);
		switch (currentMatch) {
		case TABLE_INDEX_CONNECT_HISTORY_ID:
			String theId = uri.getLastPathSegment();
			if (!TextUtils.isEmpty(selection)) {
				selection = selection + " and " + BaseColumns._ID + "="
						+ theId;
			} else {
				selection = BaseColumns._ID + "=" + theId;
			}
			break;
		}
		
		returnValue = db.delete(table, selection, selectionArgs);
		
		if (returnValue > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		
		return returnValue;
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		switch (URI_MATCHER.match(uri)) {
		case TABLE_INDEX_CONNECT_PROFILES:
			type = "vnd.android.cursor.dir/vnd.smart.connect_profiles";
			break;
		case TABLE_INDEX_CONNECT_HISTORY_DISTINCT:
		case TABLE_INDEX_CONNECT_HISTORY:
			type = "vnd.android.cursor.dir/ph.com.voyager.connect.history";
			break;      
		case TABLE_INDEX_CONNECT_HISTORY_ID:
			type = "vnd.android.cursor.item/ph.com.voyager.connect.history";
			break;
		default:
			// Unlike insert and delete, which return null or 0 for an unmatched URI, this raises
			// an exception.
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		return type;
	}
}
