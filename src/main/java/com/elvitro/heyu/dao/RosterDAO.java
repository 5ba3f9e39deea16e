package com.elvitro.heyu.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.elvitro.heyu.provider.RosterProvider;
import com.elvitro.heyu.services.constants.IMConstants;

/**
 * Roster rows use the contact's jid as _id. queryJIDsExcludingSelf, getUsername and updateUsername
 * append IM_SUFFIX to a jid lacking "@". The URI-based calls and updateRoster use the jid as
 * given.
 */
public class RosterDAO
{
	public static Uri insertRoster(Context context, ContentValues values)
	{
		return context.getContentResolver().insert(RosterProvider.CONTENT_URI, values);
	}

	/**
	 * Leaves is_available and is_away unset, unlike buildRosterContentValues.
	 */
	public static Uri insertRoster(Context context, String jid, String username, String pic_url, String number)
	{
		ContentValues values = new ContentValues();

		values.put("_id", jid);
		values.put("username", username);
		values.put("pic_url", pic_url);
		values.put("number", number);

		return context.getContentResolver().insert(RosterProvider.CONTENT_URI, values);
	}

	public static int bulkInsertRoster(Context context, ContentValues[] contentValues)
	{
		return context.getContentResolver().bulkInsert(RosterProvider.CONTENT_URI, contentValues);
	}

	/**
	 * Builds one row for bulkInsertRoster without touching the resolver; no suffix is applied to
	 * jid.
	 */
	public static ContentValues buildRosterContentValues(String jid, String username, int is_available, int is_away, String pic_url, String number)
	{
		ContentValues values = new ContentValues();

		values.put("_id", jid);
		values.put("username", username);
		values.put("is_available", is_available);
		values.put("is_away", is_away);
		values.put("pic_url", pic_url);
		values.put("number", number);

		return values;
	}

	/**
	 * Queries all jids in roster.
	 * 
	 * @return a cursor with all Jids
	 */
	public static Cursor queryJIDs(Context context)
	{
		Uri contactURI = RosterProvider.CONTENT_URI;
		Cursor userCursor = context.getContentResolver().query(contactURI, null, null, null, "username ASC");

		return userCursor;
	}

	/**
	 * Queries all JIDs except from self.
	 * 
	 * @param self_jid
	 *            the jid of the self to be excluded
	 * @return a cursor with all JIDs except from self.
	 */
	public static Cursor queryJIDsExcludingSelf(Context context, String self_jid)
	{
		// A bare user name is completed so the != comparison matches the stored _id. A null
		// self_jid throws.
		if (!self_jid.contains("@"))
		{
			self_jid += IMConstants.IM_SUFFIX;
		}

		Uri contactURI = RosterProvider.CONTENT_URI;
		Cursor userCursor = context.getContentResolver().query(contactURI, null, "_id != ? ", new String[] { self_jid }, "username ASC");

		return userCursor;
	}

	/**
	 * Updates existing contact/jid in roster table.
	 * 
	 * @param context
	 *            the calling context
	 * @param values
	 *            values to update
	 * @param jid
	 *            jid of the contact
	 * 
	 * @return an int representing number of affected rows
	 */
	public static int updateRoster(Context context, ContentValues values, String jid)
	{
		return context.getContentResolver().update(Uri.parse(RosterProvider.CONTENT_URI + "/" + jid), values, null, null);
	}

	/**
	 * Updates the given fields of a contact; null strings and -1 values are left unchanged.
	 */
	public static int updateRoster(Context context, String jid, int is_available, int is_away, String pic_url, String number)
	{
		// Because null and -1 mean "unchanged", this method cannot clear pic_url or number or
		// store -1 in is_available or is_away.
		ContentValues list_values = new ContentValues();

		if (pic_url != null)
		{
			list_values.put("pic_url", pic_url);
		}
		if (number != null)
		{
			list_values.put("number", number);
		}
		if (is_available != -1)
		{
			list_values.put("is_available", is_available);
		}
		if (is_away != -1)
		{
			list_values.put("is_away", is_away);
		}

		// Selects by _id rather than by URI path, and jid is used as given.
		return context.getContentResolver().update(RosterProvider.CONTENT_URI, list_values, "_id = ?", new String[] { jid });
	}

	/**
	 * Deletes all JIDs in the roster. USE WITH CAUTION!
	 * 
	 * @return int value that indicates how many contacts were deleted.
	 */
	public static int deleteJIDS(Context context)
	{
		return context.getContentResolver().delete(RosterProvider.CONTENT_URI, null, null);
	}

	/**
	 * Deletes single JIDs in the roster.
	 * 
	 * @param context
	 *            the calling context
	 * @param jid
	 *            jid that is to be deleted
	 * 
	 * @return an integer value that indicates if the delete is successful or
	 *         not
	 */
	public static int deleteJID(Context context, String jid)
	{
		return context.getContentResolver().delete(Uri.parse(RosterProvider.CONTENT_URI + "/" + jid), null, null);
	}

	/**
	 * Returns the profile picture URL from the roster.
	 * 
	 * @param jid
	 *            the Jid to look up for profile pic
	 * @return the URL of the profile pic
	 */
	public static String getPicUrl(Context context, String jid)
	{
		String profile_pic_url = null;

		// Returns null when no row exists for jid or its pic_url is null.
		Uri jidURI = Uri.parse(RosterProvider.CONTENT_URI + "/" + jid);

		Cursor contactCursor = context.getContentResolver().query(jidURI, new String[] {
				"pic_url"
		}, null, null, null);

		if (contactCursor.moveToFirst())
		{
			profile_pic_url = contactCursor.getString(contactCursor.getColumnIndex("pic_url"));
		}
		contactCursor.close();

		return profile_pic_url;
	}

	public static String getNumber(Context context, String jid)
	{
		String number = null;

		// Returns null when no row exists for jid or its number is null.
		Uri jidURI = Uri.parse(RosterProvider.CONTENT_URI + "/" + jid);

		Cursor contactCursor = context.getContentResolver().query(jidURI, new String[] {
				"number"
		}, null, null, null);

		if (contactCursor.moveToFirst())
		{
			number = contactCursor.getString(contactCursor.getColumnIndex("number"));
		}
		contactCursor.close();

		return number;
	}

	/**
	 * Returns the username of specific JIDs in the roster.
	 * 
	 * @param context
	 *            the calling context
	 * @param jid
	 *            jid of the user
	 * @return the username of the jid
	 */
	public static String getUsername(Context context, String jid)
	{
		String username = null;

		// A null jid returns null without querying.
		if (jid != null)
		{
			if (!jid.contains("@"))
				jid += IMConstants.IM_SUFFIX;

			Cursor usernameCursor = context.getContentResolver().query(RosterProvider.CONTENT_URI, new String[] {
					"username"
			}, "_id = ?", new String[] { jid }, null);

			if (usernameCursor.moveToFirst())
			{
				username = usernameCursor.getString(usernameCursor.getColumnIndex("username"));
			}
			usernameCursor.close();

		}

		return username;
	}

	/**
	 * Updates the username of a contact.
	 * 
	 * @param context
	 *            the calling context
	 * @param jid
	 *            jid of the user
	 * @param username
	 *            new username of the user
	 * 
	 * @return integer value that indicates if the update is successful or not
	 */
	public static int updateUsername(Context context, String jid, String username)
	{
		if (!jid.contains("@"))
			jid += IMConstants.IM_SUFFIX;

		ContentValues list_values = new ContentValues();
		list_values.put("username", username);

		// Returns the number of rows changed, so 0 means no contact had this _id.
		return context.getContentResolver().update(RosterProvider.CONTENT_URI, list_values, "_id = ? ", new String[] { jid });
	}

	public static Cursor filterSearch(Context context, String filter)
	{
		Uri contactFilter = RosterProvider.CONTENT_URI;

		// Substring match on _id, not username: "ann" matches "joanne". Any % or _ in filter also
		// acts as a LIKE wildcard.
		return context.getContentResolver().query(contactFilter, null, "_id LIKE ?", new String[] { "%" + filter + "%" }, null);
	}

	public static int deleteRoster(Context context)
	{
		return context.getContentResolver().delete(RosterProvider.CONTENT_URI, null, null);
	}

}
