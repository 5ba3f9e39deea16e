/*
 * Holds the column names, content URI and create and drop SQL for a profile table. Every column
 * except the autoincrement _id is TEXT. ConnectHelper executes CREATE and DROP, and the URI joins
 * ConnectHelper.AUTHORITY with the table name.
 */
package com.gartevex.connect.data;

import android.net.Uri;

public class ProfileModel
{
	public static final String TABLE_NAME = "connect_profiles";
	public static final String ID = "_id";
	public static final String FET_NO = "fet_no";
	public static final String CONNECT_VCODE = "connect_vcode";
	public static final String CONNECT_PASSWORD = "connect_password";
	public static final String CONNECT_TOKEN = "connect_token";
	/**
	 * The stored column names use an nvs_ prefix, not the constant names, so raw SQL must use
	 * these string values.
	 */
	public static final String SIP_USERNAME = "nvs_username";
	public static final String SIP_PASSWORD = "nvs_password";
	public static final String CALL_ALOC = "call_aloc";
	public static final String CALL_EXPIRY = "call_expiry";
	public static final String TEXT_ALOC = "text_aloc";
	public static final String TEXT_EXPIRY = "text_expiry";
	/**
	 * These constants map to delta_call_expiry and delta_text_expiry columns, so always refer to
	 * them through the constants.
	 */
	public static final String DELTA_CALL_ALOC = "delta_call_expiry";
	public static final String DELTA_TEXT_ALOC = "delta_text_expiry";
	
	public static final Uri CONTENT_URI = Uri.parse("content://" + ConnectHelper.AUTHORITY + "/"
			+ TABLE_NAME);

	/**
	 * IF NOT EXISTS makes this a no-op when the table exists. All values, including the ALOC and
	 * EXPIRY columns, are stored as TEXT, so readers must parse them.
	 */
	public static final String CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " ("
			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
			+ ", " + FET_NO + " TEXT"
			+ "," + CONNECT_VCODE + " TEXT"
			+ "," + CONNECT_PASSWORD + " TEXT"
			+ "," + CONNECT_TOKEN + " TEXT"
			+ "," + SIP_USERNAME + " TEXT"
			+ "," + SIP_PASSWORD + " TEXT"
			+ "," + CALL_ALOC + " TEXT"
			+ "," + CALL_EXPIRY + " TEXT"
			+ "," + TEXT_ALOC + " TEXT"
			+ "," + TEXT_EXPIRY + " TEXT"
			+ "," + DELTA_CALL_ALOC + " TEXT"
			+ "," + DELTA_TEXT_ALOC + " TEXT"
			+ ");";

	public static final String DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
}
