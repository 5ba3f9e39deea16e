/*
 * Opens the app's SQLite database and builds its two tables from the SQL held by ProfileModel and
 * HistoryModel. Any version change drops and recreates both tables, so stored rows do not survive
 * an upgrade.
 */
package com.gartevex.connect.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ConnectHelper extends SQLiteOpenHelper
{
	private static final boolean D = true;
	private static final String DATABASE_NAME = "connect.db";
	/**
	 * Raising this value makes onUpgrade run on existing databases, which wipes both tables.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String TAG = ConnectHelper.class.getSimpleName();
	
	/**
	 * Both ProfileModel and HistoryModel build their content URIs from this authority.
	 */
	public static final String AUTHORITY = "com.gartevex.connect.ConnectProvider";
	
	public ConnectHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(ProfileModel.CREATE);
		db.execSQL(HistoryModel.CREATE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.w(TAG,
				"Upgrading database from version " + oldVersion + " to " +
				newVersion + ", which will destroy all old data");
		
		db.execSQL(ProfileModel.DROP);
		db.execSQL(HistoryModel.DROP);
		
		onCreate(db);
	}
}
