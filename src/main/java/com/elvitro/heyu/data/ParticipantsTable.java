/*
 * Defines the participants table: rows keyed by a text _id, each naming a group JID and a username
 * with a status, an integer invited flag and an integer color. It matches
 * ChatroomParticipantsTable without the blocked column.
 */
package com.elvitro.heyu.data;

public class ParticipantsTable {
	
	public static final String ID = "_id";
	public static final String GROUP_JID = "group_jid";
	public static final String USERNAME = "username";
	public static final String STATUS = "status";
	public static final String IS_INVITED = "is_invited";
	public static final String COLOR = "color";
	
	public static final String TABLE_NAME = "participants";
	public static final String CREATE = "CREATE TABLE " + TABLE_NAME + "(" + ID + " TEXT PRIMARY KEY, " + GROUP_JID + " TEXT, " + USERNAME + " TEXT, " + STATUS + " TEXT, " + IS_INVITED + " INTEGER, " + COLOR + " INTEGER)";
	
}
