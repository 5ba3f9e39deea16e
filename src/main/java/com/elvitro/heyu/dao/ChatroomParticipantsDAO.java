/*
 * Static helpers over chat-room participant rows at ChatroomParticipantsProvider.CONTENT_URI. Each
 * row is identified by group_jid and username, and also stores an _id of the form
 * "group_jid/username", an is_invited flag, a color index and a blocked string. The query and
 * block-check methods append IM_GROUP_SUFFIX to a group_jid lacking "@", while the delete, update
 * and block-setting helpers use group_jid exactly as given. isBlocked is the check
 * ChatroomMessagesDAO runs before storing a message. Once setParticipantBlocked stores "blocked"
 * for a user, that user's later messages in the group are not inserted.
 */
package com.elvitro.heyu.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.elvitro.heyu.provider.ChatroomParticipantsProvider;
import com.elvitro.heyu.services.constants.IMConstants;

public class ChatroomParticipantsDAO {
    private static final String TAG = ChatroomParticipantsDAO.class.getSimpleName();

    public static Cursor gueryParticipants(Context context) {
        // Returns every participant row of every group, with no filter or ordering.
        return context.getContentResolver().query(ChatroomParticipantsProvider.CONTENT_URI, null, null, null, null);
    }

    public static Cursor queryParticipant(Context context, String group_jid) {
        Log.i(TAG, "querying participants for " + group_jid);
        // A bare group name is completed with IM_GROUP_SUFFIX before matching, and a value
        // containing "@" is used unchanged. group_jid must not be null.
        if(!group_jid.contains("@")){
            group_jid += IMConstants.IM_GROUP_SUFFIX;
        }
        return context.getContentResolver().query(
                ChatroomParticipantsProvider.CONTENT_URI,
                null,
                "group_jid = ?",
                new String[]{group_jid},
                "username ASC");
    }

    public static Cursor queryToInviteParticipant(Context context, String group_jid) {
        Log.i(TAG, "querying participants for " + group_jid);
        if(!group_jid.contains("@")){
            group_jid += IMConstants.IM_GROUP_SUFFIX;
        }
        // Keeps only participants whose is_invited is stored as 0, i.e. those not yet invited to
        // the group.
        return context.getContentResolver().query(
                ChatroomParticipantsProvider.CONTENT_URI,
                null,
                "group_jid = ? AND is_invited = ?",
                new String[]{group_jid, "0"},
                null);
    }

    public static Uri insertParticipant(Context context, ContentValues values) {
        return context.getContentResolver().insert(ChatroomParticipantsProvider.CONTENT_URI, values);
    }

    public static Uri insertParticipant(Context context, String group_jid, String username, String status, boolean isInvited, int colorIndex, String blocked) {
        ContentValues values = new ContentValues();
        // The composite _id gives one row per user per group, and getColorIndex looks rows up by
        // this form. For example, group "g@h" and user "ann" give the id "g@h/ann".
        values.put("_id", group_jid + "/" + username);
        values.put("group_jid", group_jid);
        values.put("username", username);
        values.put("status", status);
        values.put("blocked", blocked);
        // The flag is stored as 1 or 0 so that the comparison with "0" in queryToInviteParticipant
        // finds uninvited members.
        if(isInvited) {
            values.put("is_invited", 1);
        }
        else {
            values.put("is_invited", 0);
        }
        // A colorIndex of -1 means no colour was chosen, so the color column is left out of the
        // insert.
        if(colorIndex != -1) {
            values.put("color", colorIndex);
        }
        return context.getContentResolver().insert(ChatroomParticipantsProvider.CONTENT_URI, values);
    }

    public static int getColorIndex(Context context, String id) {
        Cursor cursor = context.getContentResolver().query(
                ChatroomParticipantsProvider.CONTENT_URI,
                null,
                "_id= ?",
                new String[]{id},
                null);
        // Returns the stored color of the row whose _id equals id (a "group_jid/username" key), or
        // 0 when no row matches. The cursor is closed on both paths.
        if(cursor.moveToFirst()) {
            int color = cursor.getInt(cursor.getColumnIndex("color"));
            cursor.close();
            return color;
        }

        cursor.close();
        return 0;
    }

    public static int deleteParticipants(Context context) {
        return context.getContentResolver().delete(ChatroomParticipantsProvider.CONTENT_URI, null, null);
    }

    public static int deleteParticipants(Context context, String group_jid, String username) {
        // Removes one member's row from one group; group_jid is matched exactly, with no suffix
        // completion.
        return context.getContentResolver().delete(
                ChatroomParticipantsProvider.CONTENT_URI,
                "group_jid = ? AND username = ?",
                new String[]{group_jid, username});
    }

    public static int deleteParticipant(Context context, String group_jid, String userid) {
        return context.getContentResolver().delete(
                ChatroomParticipantsProvider.CONTENT_URI,
                "group_jid = ? AND username = ?",
                new String[]{group_jid, userid});
    }

    public static int deleteParticipants(Context context, String group_jid) {
        // Removes every member row of the given group.
        return context.getContentResolver().delete(
                ChatroomParticipantsProvider.CONTENT_URI,
                "group_jid = ? ",
                new String[]{group_jid});
    }

    public static int updateParticipant(Context context, String group_jid, String username, String status, boolean isInvited) {
        // Returns 0 without touching the provider when any of the three keys is null. is_invited
        // is written from the boolean as given.
        if(group_jid != null && username != null && status != null) {
            ContentValues values = new ContentValues();
            values.put("group_jid", group_jid);
            values.put("username", username);
            values.put("status", status);
            values.put("is_invited", isInvited);

            return context.getContentResolver().update(
                    ChatroomParticipantsProvider.CONTENT_URI,
                    values,
                    "group_jid = ? AND username = ?",
                    new String[]{group_jid, username});
        }
        else {
            return 0;
        }
    }

    public static int setParticipantBlocked(Context context, String group_jid, String username, String blocked) {
        // A null context yields 0 rows updated instead of a call to the resolver.
        if(context != null) {
            ContentValues values = new ContentValues();
            // blocked is a free string. isBlocked and getBlockedParticipants match only the exact
            // value "blocked", so storing any other value lifts the block.
            values.put("blocked",blocked);
            return context.getContentResolver().update(
                    ChatroomParticipantsProvider.CONTENT_URI,
                    values,
                    "group_jid = ? AND username = ? ",
                    new String[]{group_jid, username}
            );
        }
        else {
            return 0;
        }
    }

    public static Cursor getBlockedParticipants(Context context, String group_jid) {
        if(context != null) {
            if(!group_jid.contains("@")){
                group_jid += IMConstants.IM_GROUP_SUFFIX;
            }
            // Returns the group's participants whose blocked value is "blocked", or null when
            // context is null; the caller must close the cursor.
            return context.getContentResolver().query(
                    ChatroomParticipantsProvider.CONTENT_URI,
                    null,
                    "group_jid = ? AND blocked = ? ",
                    new String[]{group_jid, "blocked"},
                    null
            );
        }
        else {
            return null;
        }
    }

    public static boolean isBlocked(Context context, String group_jid, String username) {
        if(context != null) {
            if(!group_jid.contains("@")){
                group_jid += IMConstants.IM_GROUP_SUFFIX;
            }
            Cursor blockedCursor = context.getContentResolver().query(
                    ChatroomParticipantsProvider.CONTENT_URI,
                    null,
                    "group_jid = ? AND username = ? AND blocked = ? ",
                    new String[]{group_jid, username, "blocked"},
                    null
            );
            // On a fresh cursor, moveToNext is true exactly when at least one matching row exists,
            // so one row suffices to report the user as blocked.
            boolean isBlocked = blockedCursor.moveToNext();
            blockedCursor.close();
            return isBlocked;
        }
        else {
            return false;
        }
    }
}
