/*
 * Opens the app's SQLite database, babbleim_data, through Android's SQLiteOpenHelper and owns its
 * schema. getInstance hands out one cached helper bound to the application context.
 * SQLiteOpenHelper calls onCreate the first time the file is opened, which runs each table class's
 * CREATE statement. It calls onUpgrade when the file's stored version is lower than DB_VERSION,
 * and that path does no migration: it clears the app's shared preferences, drops every table and
 * rebuilds them empty.
 */
package com.elvitro.heyu.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvitro.heyu.BabbleIMApplication;

public class BabbleImDbHelper extends SQLiteOpenHelper {

	/**
	 * Kept so onUpgrade can reach the application object, and compared in getInstance to detect a
	 * helper built on a different application context.
	 */
	private Context context;
	
	public static final String DB_NAME = "babbleim_data";
	public static final int DB_VERSION = 1;
	
	private static BabbleImDbHelper instance;
	
	public static BabbleImDbHelper getInstance(Context context) {
		
		// The cached helper is built on the application context, so every caller shares one
		// helper and one database connection whichever Context it passes.
		if(instance == null || instance.context != context.getApplicationContext()) {
			instance = new BabbleImDbHelper(context.getApplicationContext());
		}
		
		return instance;
	}

	public BabbleImDbHelper(Context context){
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// Create the tables to hold persistent data
		db.execSQL(ConversationsTable.CREATE);
		db.execSQL(MessagesTable.CREATE);
		db.execSQL(ParticipantsTable.CREATE);
		db.execSQL(PresenceTable.CREATE);
		db.execSQL(RosterTable.CREATE);
		db.execSQL(GroupsTable.CREATE);
		db.execSQL(MultiUserMessagesTable.CREATE);
		db.execSQL(NotificationsTable.CREATE);
		db.execSQL(ChatroomsTable.CREATE);
		db.execSQL(ChatroomMessagesTable.CREATE);
		db.execSQL(ChatroomParticipantsTable.CREATE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Clear shared preferences
		BabbleIMApplication app = (BabbleIMApplication)context.getApplicationContext();
		app.clearPreferences();
		
		db.execSQL("DROP TABLE IF EXISTS " + ConversationsTable.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + MessagesTable.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + ParticipantsTable.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + PresenceTable.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + RosterTable.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + GroupsTable.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + MultiUserMessagesTable.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + NotificationsTable.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + ChatroomsTable.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + ChatroomMessagesTable.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + ChatroomParticipantsTable.TABLE_NAME);
		// The tables are dropped before onCreate runs because each CREATE statement lacks IF NOT
		// EXISTS and would fail on a table that still exists.
		onCreate(db);
	}
}
