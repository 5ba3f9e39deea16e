package com.elvitro.heyu.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.elvitro.heyu.provider.MultiUserMessagesProvider;
import com.elvitro.heyu.services.constants.IMConstants;

/**
 * This class performs CRUD operations and helper methods used for saving and retrieving
 * group chat message information into the phone's content provider.
 *
 */
public class MultiUserMessagesDAO {
    /**
     * The tag is built from MessagesDAO, so this class's log lines appear under the MessagesDAO
     * tag.
     */
    public static final String TAG = MessagesDAO.class.getSimpleName();

    /*
     * retrieves all group chat messages saved in the phone's content provider
     *
     * @return Cursor with all the queried messages
     */
    public static Cursor queryMessages(Context context) {
        return context.getContentResolver().query(MultiUserMessagesProvider.CONTENT_URI,
                null, null, null, null);
    }

    /*
     * retrieves all group chat messages sent or received from or to the queried jid from the
     * phone's content provider
     *
     * @param jid Group chat jid
     *
     * @return Cursor with all the queried messages
     */
    public static Cursor queryMessage(Context context, String jid) {
        // Substring LIKE match on jid, oldest first.
        Log.d(TAG, "queryMessage " + MultiUserMessagesProvider.CONTENT_URI + " jid = " + jid);
        return context.getContentResolver().query(MultiUserMessagesProvider.CONTENT_URI,
                null, "jid LIKE ?",
                new String[]{"%" + jid + "%"}, "timestamp ASC");
    }

    /*
     * retrieves one group chat message based on the packet id queried from the phone's content provider
     *
     * @param id typically the packet id
     *
     * @return Cursor with the queried message
     */
    public static Cursor queryMessageById(Context context, String id) {
        Log.d(TAG, "queryMessage " + MultiUserMessagesProvider.CONTENT_URI + " id = " + id);
        // Exact match on the message _id.
        return context.getContentResolver().query(MultiUserMessagesProvider.CONTENT_URI,
                null, "_id =?", new String[]{id}, null);
    }

    /*
     * retrieves group chat messages sent or received from or to the queried jid from the phone's
     * content provider and limit the number of messages being retrieved
     *
     * @param jid Group chat jid
     * @param username User's username
     * @param limit Limit the query based on this value
     *
     * @return Cursor with the queried messages up to the limited value
     */
    public static Cursor queryMessage(Context context, String jid, String username, int limit) {
        // Newest `limit` ids by timestamp are returned in ascending order, as in MessagesDAO. For
        // example, limit 20 over 100 rows returns rows 81 to 100. username is accepted but not
        // used. The table name "messages_multiuser" must name the table behind
        // MultiUserMessagesProvider.CONTENT_URI.
        Log.d(TAG, "queryMessage " + MultiUserMessagesProvider.CONTENT_URI + " jid = " + jid);
        Log.d(TAG, "limit " + limit);
        String queryString = "SELECT _id" +
                " FROM messages_multiuser" +
                " WHERE jid" +
                " LIKE ?" +
                " ORDER BY timestamp" +
                " DESC LIMIT " + limit;

        String constraintString = "_id" +
                " IN (" +
                queryString
                + ")";
        return context.getContentResolver().query(MultiUserMessagesProvider.CONTENT_URI,
                null,
                constraintString,
                new String[]{"%" + jid + "%"},
                "timestamp ASC ");
    }

    /*
     * queries and retrieves all group chat messages whose jid matches the queried jid, oldest first
     *
     * @param jid Group chat jid
     * @param username User's username
     *
     * @return Cursor with the queried messages
     */
    public static Cursor queryMessage(Context context, String jid, String username) {
        Log.d(TAG, "queryMessage " + MultiUserMessagesProvider.CONTENT_URI + " jid = " + jid);
        // The subquery has no limit, so it selects every row matching the jid and its inner ORDER
        // BY has no effect. The result is the same rows as queryMessage(context, jid), oldest
        // first. username is accepted but not used.
        String queryString = "SELECT _id" +
                " FROM messages_multiuser" +
                " WHERE jid" +
                " LIKE ?" +
                " ORDER BY timestamp DESC";
        String constraintString = "_id" +
                " IN (" +
                queryString
                + ")";
        return context.getContentResolver().query(MultiUserMessagesProvider.CONTENT_URI,
                null,
                constraintString,
                new String[]{"%" + jid + "%"},
                "timestamp ASC ");
    }

    /*
     * marks all incoming group chat messages of the queried jid as read
     *
     * @param jid Group chat jid
     *
     * @return number of rows affected
     */
    public static int markAllRead(Context context, String jid) {
        // Matches the jid exactly, and only incoming rows are marked read. Outgoing rows keep
        // their read value.
        ContentValues contentValues = new ContentValues();
        contentValues.put("read", 1);
        return context.getContentResolver().update(MultiUserMessagesProvider.CONTENT_URI,
                contentValues, "jid= ? " + "AND " +
                        "direction = ?",
                new String[]{jid, "incoming"});
    }

    /*
     * queries the number of unread group chat messages based on the jid
     *
     * @param jid Group chat jid
     *
     * @return Number of unread messages
     */
    public static int getUnreadCount(Context context, String jid) {
        Log.d(TAG, "getUnreadCount " + MultiUserMessagesProvider.CONTENT_URI + " jid = " + jid);
        // Counts only incoming rows whose read column is 0. The count is the cursor's row count.
        Cursor cursor = context.getContentResolver()
                .query(MultiUserMessagesProvider.CONTENT_URI,
                        null,
                        "jid =? AND direction = ? AND read = ?",
                        new String[]{jid, "incoming", "0"},
                        null);
        int count = cursor.getCount();
        cursor.close();
        Log.d(TAG, "getUnreadCount: " + count);
        return count;
    }

    /*
     * checks if group chat message exists in the phone's content provider queried
     * through the message's unique id, this is usually the packet id
     *
     * @param id Unique id of the message, also known as the packet id
     *
     * @return true if there is a match, else false
     */
    public static boolean isMessageExisting(Context context, String id) {
        Log.d(TAG, "isMessageExisting " + MultiUserMessagesProvider.CONTENT_URI + " id = " + id);
        // True when any row has this _id.
        Cursor cursor = context.getContentResolver().query(MultiUserMessagesProvider.CONTENT_URI,
                null, "_id = ?",
                new String[]{id}, null);
        boolean existing = cursor.getCount() > 0;
        cursor.close();
        return existing;
    }

    /*
     * inserts group chat message info into the phone's content provider
     *
     * @param values ContentValues contains all the values to be inserted
     *
     * @return the Uri returned is the URI of the new row that was created.
     */
    public static Uri insertMessage(Context context, ContentValues values) {
        // The values are passed through unchanged, so the caller must supply _id and every other
        // column needed.
        return context.getContentResolver().insert(MultiUserMessagesProvider.CONTENT_URI, values);
    }

    /*
     * inserts group chat message info into the phone's content provider
     *
     * @param id packet id
     * @param jid Account or group chat jid
     * @param username User's username
     * @param subject not stored
     * @param message The message itself
     * @param direction If you sent the message, the value will be outgoing, else incoming
     * @param timestamp The message's timestamp
     * @param attachmenttype The attachment type of the message
     * @param remoteUrl The url of the message in the server
     * @param localUrl The url of the message in the phone's storage
     * @param status outgoing - received | delivered
     *               incoming - received | read
     * @param isRead 0 if unread, 1 is read
     *
     * @return the Uri returned is the URI of the new row that was created.
     */
    public static Uri insertMessage(Context context, String id, String jid, String username,
                                    String subject, String message, String direction,
                                    String timestamp, String attachmenttype, String remoteUrl,
                                    String localUrl, String status, int isRead) {
        Log.i(TAG, "insert " + id + " body " + message);
        // subject is never written by this method. Every other column is written even when its
        // argument is null, storing SQL NULL.
        ContentValues initialValues = new ContentValues();
        initialValues.put("_id", id);
        initialValues.put("jid", jid);
        initialValues.put("username", username);
        initialValues.put("direction", direction);
        initialValues.put("body", message);
        initialValues.put("timestamp", timestamp);
        initialValues.put("attachment_type", attachmenttype);
        initialValues.put("attachment_remote_url", remoteUrl);
        initialValues.put("attachment_local_url", localUrl);
        initialValues.put("status", status);
        initialValues.put("read", isRead);
        return context.getContentResolver().insert(MultiUserMessagesProvider.CONTENT_URI, initialValues);
    }

    /*
     * updates all saved group chat messages with this jid
     *
     * @param values ContentValues contains all the updated values
     * @param jid Account or group chat room jid
     *
     * @return number of rows affected
     */
    public static int updateMessage(Context context, ContentValues values, String jid) {
        // Applies the values to every row whose jid equals the argument exactly.
        return context.getContentResolver().update(MultiUserMessagesProvider.CONTENT_URI,
                values, "jid = ?", new String[]{jid});
    }

    /*
     * updates group chat message in the phone's content provider queried through the
     * message's unique id, this is usually the packet id
     *
     * @param packetId Unique id of the message, also known as the packet id
     * @param destination Account or group chat jid
     * @param username User's username
     * @param subject not stored
     * @param from The message's sender
     * @param to The message's receiver
     * @param message The message itself
     * @param direction If you sent the message, the value will be outgoing, else incoming
     * @param timestamp The message's timestamp
     * @param attachmenttype The attachment type of the message
     * @param remote_url The url of the message in the server
     * @param status outgoing - received | delivered
     *               incoming - received | read
     * @param isRead 0 if unread, 1 is read
     *
     * @return number of rows affected
     */
    public static int updateMessage(Context context, String packetId, String destination,
                                    String username, String subject, String from, String to,
                                    String message, String direction, String timestamp,
                                    String attachmenttype, String remote_url, String status,
                                    int isRead) {
        Log.i(TAG, "updating message " + packetId
                + " status is: " + status);
        // Only non-null arguments are written, so a null leaves that column unchanged. For isRead,
        // -1 is the "leave unchanged" marker. subject, from and to are accepted but never written.
        ContentValues values = new ContentValues();
        if (destination != null) {
            values.put("jid", destination);
        }
        if (username != null) {
            values.put("username", username);
        }
        if (direction != null) {
            values.put("direction", direction);
        }
        if (message != null) {
            values.put("body", message);
        }
        if (timestamp != null) {
            values.put("timestamp", timestamp);
        }
        if (attachmenttype != null) {
            values.put("attachment_type", attachmenttype);
        }
        if (remote_url != null) {
            values.put("attachment_remote_url", remote_url);
        }
        if (status != null) {
            values.put("status", status);
        }
        if (isRead != -1) {
            values.put("read", isRead);
        }
        return context.getContentResolver().update(MultiUserMessagesProvider.CONTENT_URI,
                values, "_id=?", new String[]{packetId});
    }

    /*
     * updates the attachment url in the phone's content provider queried through the
     * message's sender or receiver and the remote url (url in the server) sent by the server
     *
     * @param destination Account or group chat jid
     * @param remote_url The url of the message in the server
     * @param local_url The url of the message in the phone's storage
     *
     * @return number of rows affected
     */
    public static int updateMessageAttachment(Context context, String destination,
                                              String remote_url, String local_url) {
        // With a null remote_url, every row of destination is updated. With a non-null remote_url,
        // only rows already holding that remote url are updated. The jid column is rewritten to
        // the same value it is matched on.
        ContentValues values = new ContentValues();
        if (destination != null) {
            values.put("jid", destination);
        }
        if (remote_url != null) {
            values.put("attachment_remote_url", remote_url);
        }
        if (local_url != null) {
            values.put("attachment_local_url", local_url);
        }
        if (remote_url == null) {
            return context.getContentResolver().update(MultiUserMessagesProvider.CONTENT_URI,
                    values, "jid=?", new String[]{destination});
        } else {
            return context.getContentResolver().update(MultiUserMessagesProvider.CONTENT_URI,
                    values, "jid =? AND " +
                            "attachment_remote_url =?",
                    new String[]{destination, remote_url});
        }
    }

    /*
     * updates the attachment url in the phone's content provider queried through its unique id or
     * packet id
     *
     * @param packetId Unique id of the message, also known as the packet id
     * @param remote_url The url of the message in the server
     *
     * @return number of rows affected
     */
    public static int updateMessageAttachmentUpload(Context context, String packetId,
                                                    String remote_url) {
        // _id is rewritten to the same value it is matched on. As in
        // MessagesDAO.updateMessageAttachmentUpload, the row is unsent until the send stores it again.
        ContentValues values = new ContentValues();
        if (packetId != null) {
            values.put("_id", packetId);
        }
        if (remote_url != null) {
            values.put("attachment_remote_url", remote_url);
        }
        values.put("status", "unsent");
        return context.getContentResolver().update(MultiUserMessagesProvider.CONTENT_URI,
                values, "_id=?", new String[]{packetId});
    }

    /*
     * deletes all group chat messages from the phone's content provider
     *
     * @return number of rows affected
     */
    public static int deleteMessages(Context context) {
        return context.getContentResolver().delete(MultiUserMessagesProvider.CONTENT_URI,
                null, null);
    }

    /*
     * deletes one group chat message from the phone's content provider queried through the
     * message's unique id or packet id
     *
     * @param packetId Unique id of the message, also known as the packet id
     *
     * @return number of rows affected
     */
    public static int deleteMessage(Context context, String packetId) {
        // Only the row is deleted. No local attachment file is removed here, unlike
        // MessagesDAO.deleteMessage.
        return context.getContentResolver().delete(MultiUserMessagesProvider.CONTENT_URI,
                "_id = ?", new String[]{packetId});
    }

    /*
     * delete all message saved from or to the queried account
     *
     * @param destination Account or group chat jid
     *
     * @return number of rows affected
     */
    public static int deleteMessagesFrom(Context context, String destination) {
        // The destination is matched exactly, with no group suffix added.
        return context.getContentResolver().delete(MultiUserMessagesProvider.CONTENT_URI,
                "jid = ?", new String[]{destination});
    }

    /*
     * delete messages saved with the queried group chat room
     *
     * @param jid Group chat jid or group id
     *
     * @return number of rows affected
     */
    public static int deleteAllFromGroup(Context context, String jid) {
        Log.i(TAG, "deleting " + jid);
        // A bare group id without "@" gets IMConstants.IM_GROUP_SUFFIX appended so it matches the
        // stored jid. A null jid throws NullPointerException.
        if (!(jid.contains("@")))
            jid = jid + IMConstants.IM_GROUP_SUFFIX;
        return context.getContentResolver().delete(MultiUserMessagesProvider.CONTENT_URI,
                "jid= ? ", new String[]{jid});
    }

    /*
     * gets all messages whose status is unsent
     *
     * @return Cursor with all the queried messages
     */
    public static Cursor getUnsents(Context context) {
        // Returns every unsent row regardless of subject.
        return context.getContentResolver().query(MultiUserMessagesProvider.CONTENT_URI, null,
                "status = ? ",
                new String[]{"unsent"}, null);
    }

    /*
     * queries and gets the message's direction
     *
     * @param id Unique id of the message, also known as the packet id
     *
     * @return String value of the message's direction, or null if there is no match
     */
    public static String getMessageDirection(Context context, String id) {
        Cursor cursor = context.getContentResolver().query(MultiUserMessagesProvider.CONTENT_URI,
                new String[]{"direction"}, "_id" +
                        " = ? ", new String[]{id}, null);
        // Stays null when no row matches. The cursor is closed on both branches.
        String direction = null;
        if (cursor.moveToFirst()) {
            direction = cursor.getString(cursor.getColumnIndex("direction"));
            cursor.close();
        } else {
            cursor.close();
        }
        return direction;
    }

    /*
     * get one group chat message's status based on its packet id
     *
     * @param id typically the packet id
     *
     * @return String value of the message's status
     */
    public static String getMessageStatus(Context context, String id) {
        Cursor cursor = context.getContentResolver().query(MultiUserMessagesProvider.CONTENT_URI,
                new String[]{"status"}, "_id" +
                        " = ? ", new String[]{id}, null);
        // Stays null when no row matches.
        String status = null;
        if (cursor.moveToFirst()) {
            status = cursor.getString(cursor.getColumnIndex("status"));
        }
        cursor.close();
        return status;
    }
}
