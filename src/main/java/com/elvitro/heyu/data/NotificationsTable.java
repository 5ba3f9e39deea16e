/*
 * Defines the notifications table: notif_from is the primary key, so it holds at most one row per
 * sender, with a count and a snippet.
 */
package com.elvitro.heyu.data;

public class NotificationsTable {
	
	public static final String JID = "notif_from";
	public static final String COUNT = "notif_count";
	public static final String SNIPPET = "snippet";

	public static final String TABLE_NAME = "notifications";
	public static final String CREATE = "CREATE TABLE " + TABLE_NAME + "(" + JID + " TEXT PRIMARY KEY, " + COUNT + " INTEGER, " + SNIPPET + " TEXT)";
}
