/*
 * Defines the roster table: one row per contact JID, held in _id, with a username, INTEGER
 * availability and away flags, a picture URL and a number.
 */
package com.elvitro.heyu.data;

public class RosterTable {
public static final String JID = "_id";
	
	public static final String USERNAME = "username"; 
	
	public static final String IS_AVAILABLE = "is_available"; 
	public static final String IS_AWAY = "is_away"; 
	public static final String PIC_URL = "pic_url"; 
	public static final String NUMBER = "number";
	
	public static final String TABLE_NAME = "roster";
	public static final String CREATE = "CREATE TABLE " + TABLE_NAME + "(" + JID + " TEXT PRIMARY KEY, " + USERNAME + " TEXT, " + IS_AVAILABLE + " INTEGER, " + IS_AWAY + " INTEGER, " + PIC_URL + " TEXT, " + NUMBER + " TEXT)";
}
