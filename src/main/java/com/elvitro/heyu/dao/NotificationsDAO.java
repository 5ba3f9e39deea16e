package com.elvitro.heyu.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.elvitro.heyu.provider.NotificationsProvider;

/**
 * Static helpers over NotificationsProvider's table. Rows are looked up and deleted by their
 * notif_from value, which is matched exactly.
 */
public class NotificationsDAO
{
	private static final String TAG = NotificationsDAO.class.getSimpleName();
	
	/**
	 * Inserts a notification.
	 * 
	 * @param context Current context
	 * @param from notification's from
	 * @param message_count message count
	 * @param snippet notification's snippet
	 * @return the URI of the inserted notification
	 */
	public static Uri insertNotification(Context context, String from, int message_count, String snippet) 
	{
		Log.i(TAG,"inserting notification for " + from);
				
		ContentValues values = new ContentValues();
		
		values.put("notif_from",from);
		values.put("notif_count", message_count);
		values.put("snippet", snippet);

		return context.getContentResolver().insert(NotificationsProvider.CONTENT_URI, values);
	}

	/**
	 * Returns notif_count from the first row whose notif_from equals from. Any further matching
	 * rows are ignored, and 0 is returned when nothing matches.
	 */
	public static int getMessageCount(Context context, String from)
	{
		int messages = 0;
		Cursor cursor = context.getContentResolver().query(NotificationsProvider.CONTENT_URI, new String[]{"notif_count"}, "notif_from = ?", new String[]{from}, null);
		if(cursor.moveToFirst())
		{
			messages = cursor.getInt(cursor.getColumnIndex("notif_count"));
		}
		cursor.close();
		
		return messages;
	}
	
	/**
	 * @param context   Current context
	 * @return the total message count of all notifications
	 */
	public static int getMessageCount(Context context)
	{
		// Sums notif_count over every row: rows holding 2, 3 and 5 give 10, and an empty table
		// gives 0.
		int messages = 0;
		Cursor cursor = context.getContentResolver().query(NotificationsProvider.CONTENT_URI, new String[]{"notif_count"}, null, null, null);
		if(cursor.moveToFirst())
		{
			do
			{
				messages += cursor.getInt(cursor.getColumnIndex("notif_count"));
			}while(cursor.moveToNext());
		}
		cursor.close();
		
		return messages;
		
	}
	
	/**
	 * @param context    Current context
	 * @return integer value that represents how many conversation a user has
	 */
	public static int getConversationCount(Context context)
	{
		// This is the number of rows the provider returns, so each notification row counts once.
		Cursor cursor = context.getContentResolver().query(NotificationsProvider.CONTENT_URI, new String[]{"notif_from"}, null, null, null);
		
		int count = cursor.getCount();
		cursor.close();
		
		return count;
	}
	
	/**
	 * @param context Current context
	 * @param from notification's from
	 * @return the number of deleted notifications
	 */
	public static int deleteJID(Context context, String from)
	{
		return context.getContentResolver().delete(NotificationsProvider.CONTENT_URI, "notif_from = ? ", new String[]{from});
	}

}
