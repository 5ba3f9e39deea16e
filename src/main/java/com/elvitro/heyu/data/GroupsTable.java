/*
 * Defines the groups table: one row per group JID, held in _id, with a display name and an owner.
 */
package com.elvitro.heyu.data;

public class GroupsTable {
 	
	public static final String JID = "_id";
	public static final String DISPLAY_NAME = "display_name";
	public static final String OWNER = "owner";
	
	public static final String TABLE_NAME = "groups";
	public static final String CREATE = "CREATE TABLE " + TABLE_NAME + "(" + JID + " TEXT PRIMARY KEY, " + DISPLAY_NAME + " TEXT, " + OWNER + " TEXT)";

}
