/*
 * Defines the chatrooms table: one row per room JID, held in the _id primary key, with a name and
 * a text timestamp.
 */
package com.elvitro.heyu.data;

public class ChatroomsTable {
	public static final String JID = "_id";
	public static final String NAME = "name";
	public static final String TIMESTAMP = "timestamp";
	
	public static final String TABLE_NAME = "chatrooms";
	public static final String CREATE = "CREATE TABLE " + TABLE_NAME + "(" + JID + " TEXT PRIMARY KEY, " +NAME + " TEXT, " + TIMESTAMP + " TEXT)";
}
