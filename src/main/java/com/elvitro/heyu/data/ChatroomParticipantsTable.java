/*
 * Defines the chatroom participant table: rows keyed by a text _id that hold a group JID, a
 * username, a status, an integer invited flag, an integer color and a blocked column.
 */
package com.elvitro.heyu.data;

public class ChatroomParticipantsTable {

	
	public static final String ID = "_id";
	public static final String GROUP_JID = "group_jid";
	public static final String USERNAME = "username";
	public static final String STATUS = "status";
	public static final String IS_INVITED = "is_invited";
	public static final String COLOR = "color";
	public static final String BLOCKED = "blocked";
	/**
	 * STATUS_BLOCKED is a value constant, not a column name.
	 */
	public static final String STATUS_BLOCKED = "BLOCKED";
	
	public static final String TABLE_NAME = "chatroom_participants";
	public static final String CREATE = "CREATE TABLE " + TABLE_NAME + "(" + ID + " TEXT PRIMARY KEY, " + GROUP_JID + " TEXT, " + USERNAME + " TEXT, " + STATUS + " TEXT, " + IS_INVITED + " INTEGER, " + COLOR + " INTEGER, " + BLOCKED + " TEXT)";
	
}
