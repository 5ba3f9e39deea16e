/*
 * Static helpers that read and write chat-room message rows through the content resolver at
 * ChatroomMessagesProvider.CONTENT_URI. In these rows, jid selects the room, _id the message, and
 * the direction and status strings ("incoming", "read", "unsent") track delivery and read state.
 * Query methods hand back open cursors that the caller must close, while the counting and
 * single-value lookups close their own cursors. Both insert paths first call
 * ChatroomParticipantsDAO.isBlocked with the row's jid and username, and they return null instead
 * of storing when the sender is blocked in that room. Update and delete methods return the row
 * count that the provider reports.
 */
package com.elvitro.heyu.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.elvitro.heyu.provider.ChatroomMessagesProvider;
import com.elvitro.heyu.services.constants.IMConstants;

public class ChatroomMessagesDAO {
    public static final String TAG = ChatroomMessagesDAO.class.getSimpleName();


    /* PROVIDERS */
    public static Cursor queryMessages(Context context) {
        return context.getContentResolver().query(ChatroomMessagesProvider.CONTENT_URI, null, null, null, null);
    }

    public static Cursor queryMessage(Context context, String jid) {
        Log.d(TAG,"queryMessage " + ChatroomMessagesProvider.CONTENT_URI + " jid = " +  jid);
        // Matches every message whose jid contains the given text, not only equal ones, ordered
        // oldest first. For example, "room" matches both "room@x" and "myroom@x".
        return context.getContentResolver().query(ChatroomMessagesProvider.CONTENT_URI, null, "jid LIKE ?", new String[] {"%" + jid + "%"}, "timestamp ASC");
    }

    public static Cursor queryMessageById(Context context, String id) {
        Log.d(TAG,"queryMessage " + ChatroomMessagesProvider.CONTENT_URI + " id = " +  id);
        return context.getContentResolver().query(ChatroomMessagesProvider.CONTENT_URI, null, "_id =?", new String[] {id}, null);
    }

    public static Cursor queryMessage(Context context, String jid, String username, int limit) {
        Log.d(TAG,"queryMessage " + ChatroomMessagesProvider.CONTENT_URI + " jid = " +  jid);
        Log.d(TAG,"limit " + limit );

        // The subquery picks the ids of the newest limit messages by descending timestamp, and the
        // outer sort returns those same rows oldest first. A chat view therefore gets the latest
        // messages in reading order. For example, with 50 messages and limit 20, messages 31 to 50
        // come back in ascending time. The subquery names the table chatroommessages directly, so
        // it relies on the provider storing rows under that table name.
        String subWhereClause = "SELECT _id FROM chatroommessages WHERE jid LIKE ? ORDER BY timestamp DESC LIMIT " + limit;
        String whereClause = "_id IN (" +subWhereClause + ")";
        return context.getContentResolver().query(ChatroomMessagesProvider.CONTENT_URI,
                null,
                whereClause,
                new String[] {"%" + jid + "%"},
                "timestamp ASC "
        );
    }

    public static Cursor queryMessage(Context context, String jid, String username) {
        Log.d(TAG,"queryMessage " + ChatroomMessagesProvider.CONTENT_URI + " jid = " +  jid);

        // Same shape as the limited form but without LIMIT, so the subquery selects every matching
        // id. The result equals the plain jid LIKE query sorted ascending.
        String subWhereClause = "SELECT _id FROM chatroommessages WHERE jid LIKE ? ORDER BY timestamp DESC";
        String whereClause = "_id IN (" +subWhereClause + ")";
        return context.getContentResolver().query(ChatroomMessagesProvider.CONTENT_URI,
                null,
                whereClause,
                new String[] {"%" + jid + "%"},
                "timestamp ASC "
                );
    }

    public static int getUnreadCount(Context context, String jid) {
        Log.d(TAG,"getUnreadCount " + ChatroomMessagesProvider.CONTENT_URI + " jid = " +  jid);
        // Counts incoming rows of room jid whose status is anything other than "read". Here jid
        // must match exactly, unlike the LIKE queries above.
        Cursor cursor = context.getContentResolver().query(
                ChatroomMessagesProvider.CONTENT_URI, null, "jid =? AND direction = ? AND status != ?", new String[]{jid, "incoming", "read"}, null
            );
        // Only the number is needed, so the cursor is closed right after counting its rows.
        int count = cursor.getCount();
        cursor.close();
        Log.d(TAG, "getUnreadCount: " + count);
        return count;
    }

    public static int markAllRead(Context context, String jid) {
        ContentValues values = new ContentValues();
        values.put("status", "read");
        // Sets status to "read" on every incoming row of the room, whatever its previous status,
        // and returns how many rows changed. After this call, getUnreadCount for the same jid
        // gives 0.
        return context.getContentResolver().update(ChatroomMessagesProvider.CONTENT_URI, values, "jid= ? AND direction = ?", new String[]{jid, "incoming"});
    }

    public static boolean isMessageExisting(Context context, String id) {
        Log.d(TAG,"isMessageExisting " + ChatroomMessagesProvider.CONTENT_URI + " id = " +  id);
        Cursor cursor = context.getContentResolver().query(
                ChatroomMessagesProvider.CONTENT_URI, null, "_id = ?", new String[]{id}, null
            );
        int count = cursor.getCount();
        cursor.close();
        // True when at least one row has the given _id.
        return (count > 0)? true : false;
    }

    public static Uri insertMessage(Context context, ContentValues values) {
        // A sender blocked in this room gets no row at all, so callers see null both for a blocked
        // sender and for a failed insert.
        if (ChatroomParticipantsDAO.isBlocked(context, values.getAsString("jid"), values.getAsString("username"))) {
            return null;
        }
        return context.getContentResolver().insert(ChatroomMessagesProvider.CONTENT_URI, values);
    }

    public static Uri insertMessage(Context context, String id, String jid, String username, String subject, String body, String direction, String timestamp, String attachment_type, String attachment_url, String attachment_local_url, String status) {
        if (ChatroomParticipantsDAO.isBlocked(context, jid, username)) {
            return null;
        }
        Log.i(TAG, "insert " + id + " body " + body);
        ContentValues values = new ContentValues();
        // The caller-supplied id becomes the primary key, so queryMessageById, isMessageExisting
        // and the _id-based updates can find this message later. The remote and local attachment
        // URLs go into separate columns.
        values.put("_id", id);
        values.put("jid", jid);
        values.put("username", username);
        values.put("direction", direction);
        values.put("body", body);
        values.put("timestamp", timestamp);
        values.put("attachment_type", attachment_type);
        values.put("attachment_remote_url", attachment_url);
        values.put("attachment_local_url", attachment_local_url);
        values.put("status", status);

        return context.getContentResolver().insert(ChatroomMessagesProvider.CONTENT_URI, values);
    }

    public static int updateMessage(Context context, ContentValues values, String jid) {
        // Applies the values to every message of room jid, not to a single message.
        return context.getContentResolver().update(ChatroomMessagesProvider.CONTENT_URI, values, "jid = ?", new String[]{jid});
    }

    public static int updateMessage(Context context, String id, String jid, String username, String subject, String from, String to, String body, String direction, String timestamp, String attachment_type, String attachment_url, String status) {
        Log.i(TAG, "updating message " + id + " status is: " + status);
        ContentValues values = new ContentValues();
        // Only non-null arguments are written, so a null leaves that column as stored. For
        // example, passing null everywhere except status "read" changes only the status of row id.
        if (jid != null) values.put("jid", jid);
        if (username != null) values.put("username", username);
        if (direction != null) values.put("direction", direction);
        if (body != null) values.put("body", body);
        if (timestamp != null) values.put("timestamp", timestamp);
        if (attachment_type != null) values.put("attachment_type", attachment_type);
        if (attachment_url != null) values.put("attachment_remote_url", attachment_url);
        if (status != null) values.put("status", status);

        // Targets exactly the row whose _id equals id.
        return context.getContentResolver().update(ChatroomMessagesProvider.CONTENT_URI, values, "_id=?", new String[]{id});
    }


    //update attachment_remote_url
    public static int updateMessageAttachment(Context context, String jid, String attachment_remote_url, String attachment_local_url) {
        ContentValues values = new ContentValues();
        if (jid != null) values.put("jid", jid);
        if (attachment_remote_url != null) values.put("attachment_remote_url", attachment_remote_url);
        if (attachment_local_url != null) values.put("attachment_local_url", attachment_local_url);

        // Without a remote URL, the values apply to every message in the room. With one, only rows
        // already holding that remote URL are touched, so the matching attachment row gets its
        // local path set.
        if (attachment_remote_url == null) {
            return context.getContentResolver().update(ChatroomMessagesProvider.CONTENT_URI, values, "jid=?", new String[]{jid});
        }
        else {
            return context.getContentResolver().update(ChatroomMessagesProvider.CONTENT_URI, values, "jid =? AND attachment_remote_url =?", new String[]{jid, attachment_remote_url});
        }
    }


    //update attachment_remote_url
    public static int updateMessageAttachmentUpload(Context context, String id, String attachment_remote_url) {
        ContentValues values = new ContentValues();

        if (id != null) values.put("_id", id);
        if (attachment_remote_url != null) values.put("attachment_remote_url", attachment_remote_url);

        // Selects the row by _id. Because _id is also put into values, that key is rewritten with
        // the same value.
        return context.getContentResolver().update(ChatroomMessagesProvider.CONTENT_URI, values, "_id=?", new String[]{id});
    }


    public static int deleteMessages(Context context) {
        // A null selection removes every message row the provider holds.
        return context.getContentResolver().delete(ChatroomMessagesProvider.CONTENT_URI, null, null);
    }

    public static int deleteMessage(Context context, String id) {
        return context.getContentResolver().delete(ChatroomMessagesProvider.CONTENT_URI, "_id = ?", new String[] {id});
    }

    public static int deleteMessagesFrom(Context context, String jid) {
        return context.getContentResolver().delete(ChatroomMessagesProvider.CONTENT_URI, "jid = ?", new String[]{jid});
    }

    public static int deleteAllFromGroup(Context context, String jid) {
        Log.i(TAG, "deleting " + jid);
        // A bare room name gets IM_CHATROOM_SUFFIX appended so it equals the full jid stored in
        // the rows, while a value already containing "@" is used as is. jid must not be null here.
        if(!jid.contains("@")){
            jid += IMConstants.IM_CHATROOM_SUFFIX;
        }
        return  context.getContentResolver().delete(ChatroomMessagesProvider.CONTENT_URI, "jid= ? ", new String[] {jid});
    }

    public static Cursor getUnsents(Context context) {
        // Returns a cursor over rows still marked "unsent"; the caller must close it.
        return context.getContentResolver().query(
                ChatroomMessagesProvider.CONTENT_URI,
                null,
                "status = ? ",
                new String[] {"unsent"} ,
                null);
    }

    public static String getMessageDirection(Context context, String packetID) {
        Cursor cursor = context.getContentResolver().query(
                ChatroomMessagesProvider.CONTENT_URI,
                new String[] {"direction"},
                "_id = ? ",
                new String[] {packetID},
                null
        );
        // Returns the direction of the first row with this _id, or null when none matches. The
        // cursor is closed on both paths.
        if (cursor.moveToFirst()) {
            String ret = cursor.getString(cursor.getColumnIndex("direction"));
            cursor.close();
            return ret;
        }
        cursor.close();
        return null;
    }

    public static String getMessageStatus(Context context, String packetID) {
        Cursor cursor = context.getContentResolver().query(
                ChatroomMessagesProvider.CONTENT_URI,
                new String[] {"status"},
                "_id = ? ",
                new String[] {packetID},
                null
        );
        // Same lookup pattern as getMessageDirection, reading the status column instead. It
        // returns null when the packet id is unknown.
        if (cursor.moveToFirst()) {
            String ret = cursor.getString(cursor.getColumnIndex("status"));
            cursor.close();
            return ret;
        }
        cursor.close();
        return null;
    }
}
