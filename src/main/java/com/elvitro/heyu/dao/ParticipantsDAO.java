package com.elvitro.heyu.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.elvitro.heyu.provider.ParticipantsProvider;
import com.elvitro.heyu.services.constants.IMConstants;

/**
 * Static helpers over ParticipantsProvider. A row ties one username to one group_jid, and its _id
 * is built from both.
 */
public class ParticipantsDAO
{
	private static final String TAG = ParticipantsDAO.class.getSimpleName();
	
	public static Cursor gueryParticipants(Context context)
	{
		return context.getContentResolver().query(ParticipantsProvider.CONTENT_URI,null,null,null,null);
		
	}
	
	/**
	 * Queries participants for a specific group chat .
	 * 
	 * @param context Current context
	 * @param group_jid jid of the group
	 * @return a cursor of participants
	 */
	public static Cursor queryParticipant(Context context, String group_jid)
	{
		Log.i(TAG,"querying participants for " + group_jid);
		
		// A group name without "@" gets IM_GROUP_SUFFIX appended so it can match the stored
		// group_jid. A null group_jid throws here.
		if(!group_jid.contains("@"))
			group_jid += IMConstants.IM_GROUP_SUFFIX;
	
		return context.getContentResolver().query(ParticipantsProvider.CONTENT_URI,null,"group_jid = ?", new String[]{group_jid},"username ASC");
		
	}
	
	/**
	 * Uses the same suffix rule as queryParticipant. Returns only rows stored with isInvited
	 * false, in the provider's default order.
	 */
	public static Cursor queryToInviteParticipant(Context context, String group_jid)
	{
		Log.i(TAG,"querying participants for " + group_jid);
		
		if(!group_jid.contains("@"))
			group_jid += IMConstants.IM_GROUP_SUFFIX;
	
		return context.getContentResolver().query(ParticipantsProvider.CONTENT_URI,null,"group_jid = ? AND is_invited = ?", new String[]{group_jid, "0"},null);
		
	}
	
	public static Uri insertParticipant(Context context, ContentValues values)
	{
		
		return context.getContentResolver().insert(ParticipantsProvider.CONTENT_URI, values);
		
	}
	
	/**
	 * Inserts new participant.
	 * 
	 * @param context Current context
	 * @param group_jid jid of the group
	 * @param username username of the user
	 * @param status status of the user
	 * @return the uri of inserted participant 
	 */
	public static Uri insertParticipant(Context context, String group_jid, String username, String status, boolean isInvited, int colorIndex)
	{
		ContentValues values = new ContentValues();
		
		// The key joins group and user with "/", so "g1" and "bob" give "g1/bob". getColorIndex
		// looks rows up by this value.
		values.put("_id",  group_jid + "/" + username);
		values.put("group_jid",group_jid);
		values.put("username",username);
		values.put("status",status);
		if(isInvited) 
		{
			values.put("is_invited",1);
		} 
		else
		{
			values.put("is_invited",0);
		}
		
		// -1 means no color: the color column is left out of the insert.
		if(colorIndex != -1)
		{
			values.put("color",colorIndex);
		}
		
		return context.getContentResolver().insert(ParticipantsProvider.CONTENT_URI, values);
		
	}
	
	
	/**
	 * id must be the group_jid + "/" + username key written by insertParticipant. Returns 0 when
	 * no row matches.
	 */
	public static int getColorIndex(Context context, String id)
	{
		int index = 0;
		Cursor cursor = context.getContentResolver().query(ParticipantsProvider.CONTENT_URI,null,"_id= ?", new String[]{id},null);
		if(cursor.moveToFirst())
		{
			index =  cursor.getInt(cursor.getColumnIndex("color"));
		}
		cursor.close();
		return index;
		
	}
	
	
	/**
	 * Deletes all participants in all groups.
	 * 
	 * @param context Current context
	 * @return number of deleted participants
	 */
	public static int deleteParticipants(Context context)
	{
		return context.getContentResolver().delete(ParticipantsProvider.CONTENT_URI, null, null);
	}
	
	public static int deleteParticipants(Context context, String group_jid, String username)
	{
		// group_jid is used as given here; unlike the queries, no suffix is appended.
		return context.getContentResolver().delete(ParticipantsProvider.CONTENT_URI,"group_jid = ? AND username = ?", new String[]{group_jid,username});
	}
	
	public static int deleteParticipant(Context context, String group_jid, String userid)
	{
		return context.getContentResolver().delete(ParticipantsProvider.CONTENT_URI, "group_jid = ? AND username = ?", new String[]{group_jid,userid});
	}
	
	/**
	 * Deletes participants in a single group.
	 * 
	 * @param context Current context
	 * @param group_jid jid of the group to delete
	 * @return integer value indicating how many participants were deleted.
	 */
	public static int deleteParticipants(Context context, String group_jid)
	{
		// group_jid is used as given here, so a bare group name matches only rows stored without a
		// suffix.
		return context.getContentResolver().delete(ParticipantsProvider.CONTENT_URI, "group_jid = ? ", new String[]{group_jid});
	}
	
	/**
	 * Updates the participants of the specific group.
	 * 
	 * @param context Current context
	 * @param group_jid jid of the group
	 * @param username username of the user
	 * @param status status of the user
	 * @return the number of updated rows, 0 if any of the arguments is null
	 */
	public static int updateParticipant(Context context, String group_jid,String username, String status, boolean isInvited)
	{
		int updated = 0;
		
		// If any of group_jid, username or status is null, nothing is written and 0 is returned.
		// isInvited is stored as a Boolean, not as the 0/1 ints insertParticipant writes.
		if(group_jid != null && username != null && status != null)
		{
			ContentValues values = new ContentValues();
			
			values.put("group_jid", group_jid);
			values.put("username", username);
			values.put("status", status);
			values.put("is_invited", isInvited);
			
			updated = context.getContentResolver().update(ParticipantsProvider.CONTENT_URI, values, "group_jid = ? AND username = ?", new String[]{group_jid,username});
		}
		
		return updated;
	}
}
