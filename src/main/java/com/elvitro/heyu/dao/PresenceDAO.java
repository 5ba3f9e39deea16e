package com.elvitro.heyu.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.elvitro.heyu.provider.PresenceProvider;

/**
 * Presence rows are keyed by jid in _id. Single-row calls address a row by appending "/" + jid to
 * CONTENT_URI rather than with a selection.
 */
public class PresenceDAO
{
	public static Cursor queryPresence(Context context)
	{
		Cursor cursor = context.getContentResolver().query(PresenceProvider.CONTENT_URI,null,null, null, null);		
		return cursor;
	}
		
	/**
	 * Queries single jid's presence.
	 * 
	 * @param context the caller's context
	 * @param jid jid of the user
	 * 
	 * @return a cursor containing the presence of the jid.
	 */
	public static Cursor queryPresence(Context context, String jid) 
	{
		// The jid goes into the URI path as given, for example CONTENT_URI + "/alice@host". No
		// suffix is added, so it must be the full stored jid.
		Cursor cursor = context.getContentResolver().query(Uri.parse(PresenceProvider.CONTENT_URI + "/" + jid),null, null, null, null);		
		return cursor;
		
	}
		
	/**
	 * Inserts new presence.
	 * 
	 * @param context the caller's context
	 * @param values the presence values
	 * @return the uri of inserted presence
	 */
	public static Uri insertPresence(Context context, ContentValues values)
	{
		return context.getContentResolver().insert(PresenceProvider.CONTENT_URI, values);		
	}
	
	/**
	 * Parameter names differ from the columns: from is stored in from_tag and to in to_tag.
	 */
	public static Uri insertPresence(Context context, String jid, String status, String type, String from, String to)
	{
		ContentValues values = new ContentValues();
		
		values.put("_id", jid);
		values.put("status", status);
		values.put("type", type);
		values.put("from_tag", from);
		values.put("to_tag", to);
		
		return context.getContentResolver().insert(PresenceProvider.CONTENT_URI, values);		
	}
		

	/**
	 * The row is chosen only by the jid in the URI; values are written as given.
	 */
	public static int updatePresence(Context context, ContentValues values, String jid) 
	{
		return context.getContentResolver().update(Uri.parse(PresenceProvider.CONTENT_URI + "/" + jid), values, null, null);
		
	}
		
	/**
	 * Updates single contact/jid.
	 * 
	 * @param context the calling context
	 * @param jid jid of the user
	 * @param status status of the user
	 * @param type tag value of the status
	 * @param from from tag value of the user
	 * @param to to tag value of the user
	 * 
	 * @return an integer value that represents a boolean value if the update is success or not
	 */
	public static int updatePresence(Context context, String jid, String status, String type, String from, String to)
	{
		ContentValues values = new ContentValues();
		
		// _id is set to the same jid that names the row in the URI.
		values.put("_id", jid);
		values.put("status", status);
		values.put("type", type);
		values.put("from_tag", from);
		values.put("to_tag", to);
		
		return context.getContentResolver().update(Uri.parse(PresenceProvider.CONTENT_URI + "/" + jid), values, null, null);
		
	}
	
	/** 
	 * Clears presence table.
	 * @param context the calling context
	 * 
	 * @return an int representing how many rows are deleted
	 */
	public static int deletePresence(Context context)
	{
		return context.getContentResolver().delete(PresenceProvider.CONTENT_URI,null, null);		
	}
		
	/**
	 * Clears a single contact's presence.
	 * 
	 * @param context the calling context
	 * @param jid jid of the user
	 * 
	 * @return an integer value that represents a boolean value if the delete is success or not
	 */
	public static int deletePresence(Context context, String jid)
	{
		// Returns how many rows were removed, so 0 means there was no presence row for jid.
		return context.getContentResolver().delete(Uri.parse(PresenceProvider.CONTENT_URI + "/" + jid), null, null);		
	}
}
