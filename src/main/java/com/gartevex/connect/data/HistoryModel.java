/*
 * Holds the table name, column names, content URIs and create and drop SQL for a table of call and
 * message history entries. ConnectHelper executes CREATE and DROP. Both URIs join
 * ConnectHelper.AUTHORITY with the table name.
 */
package com.gartevex.connect.data;

import android.net.Uri;

public class HistoryModel
{
	public static final String TABLE_NAME = "connect_history";
	public static final String ID = "_id";
	public static final String COLUMN_TIME_START = "start_time";
	public static final String COLUMN_TIME_END = "end_time";
	public static final String COLUMN_REMOTE_PARTY = "remote_party";
	public static final String COLUMN_IS_SEEN = "is_seen";
	public static final String COLUMN_STATUS_TYPE = "status_type";
	public static final String COLUMN_IS_MESSAGE = "is_message";
	public static final String COLUMN_REF_NO = "ref_no";
	public static final String COLUMN_MESSAGE_CONTENT = "message_content";
	
	public static final Uri CONTENT_URI = Uri.parse("content://" + ConnectHelper.AUTHORITY + "/"
			+ TABLE_NAME);
	
	/**
	 * Same path as CONTENT_URI with a /distinct segment appended.
	 */
	public static final Uri CONTENT_URI_DISTINCT = Uri.parse("content://" + ConnectHelper.AUTHORITY + "/"
			+ TABLE_NAME + "/distinct");
	
	/**
	 * Values meant for the status_type column: 0 to 3 stand for failed, outgoing, incoming and
	 * missed.
	 */
	public static final int STATUS_TYPE_FAILED = 0;
	
	public static final int STATUS_TYPE_OUTGOING = 1;
	
	public static final int STATUS_TYPE_INCOMING = 2;
	
	public static final int STATUS_TYPE_MISSED = 3;

	/**
	 * Unlike ProfileModel.CREATE, this has no IF NOT EXISTS, so it fails if the table already
	 * exists. ConnectHelper runs it only from onCreate, or right after DROP in onUpgrade.
	 */
	public static final String CREATE = "CREATE TABLE " + TABLE_NAME +
			"(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT" +
			", " + COLUMN_TIME_START + " INTEGER" +
			", " + COLUMN_TIME_END + " INTEGER" +
			", " + COLUMN_REMOTE_PARTY + " TEXT" +
			", " + COLUMN_IS_SEEN + " INTEGER" +
			", " + COLUMN_STATUS_TYPE + " INTEGER" +
			", " + COLUMN_IS_MESSAGE + " INTEGER" +
			", " + COLUMN_REF_NO + " INTEGER" +
			", " + COLUMN_MESSAGE_CONTENT + " TEXT" +
			" )";

	public static final String DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
}
