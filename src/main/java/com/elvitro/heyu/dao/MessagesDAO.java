package com.elvitro.heyu.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.elvitro.heyu.provider.MessagesProvider;

import java.io.File;

/**
 * This class performs CRUD operations and helper methods used for saving and retrieving
 * message information into the phone's content provider.
 *
 */
public class MessagesDAO {

    public static final String TAG = MessagesDAO.class.getSimpleName();

    /*
     * retrieves all message
     *
     * @return Cursor with all the messages
     */
    public static Cursor queryMessages(Context context) {
        // Returns every message in the provider's default order.
        return context.getContentResolver().query(MessagesProvider.CONTENT_URI,
                null, null, null, null);
    }

    /*
     * Queries a single or many messages depending on the sender/receiver param
     *
     * @param jid Account or Group chat room
     *
     * @return Cursor with the message related to the queried id
     */
    public static Cursor queryMessage(Context context, String jid, String accountDomain) {
        // The stored jid equals the argument, or is the argument plus "@domain" (a jid given
        // without its domain), as in the limited query below. Rows come back oldest first.
        Log.d(TAG, "queryMessage " + MessagesProvider.CONTENT_URI + " jid = " + jid);
        return context.getContentResolver().query(MessagesProvider.CONTENT_URI,
                null, "jid = ? OR jid LIKE ?",
                new String[]{jid, jid + "@%"}, "timestamp ASC");
    }

    /*
     * Queries a single or many messages depending on the sender/receiver param
     *
     * @param id Unique message id assigned by the server
     *
     * @return Cursor with the message related to the queried id
     */
    public static Cursor queryMessage(Context context, String id) {
        // Exact match on the message _id.
        Log.d(TAG, "queryMessage " + MessagesProvider.CONTENT_URI + " id = " + id);
        return context.getContentResolver().query(MessagesProvider.CONTENT_URI,
                null, "_id =? ",
                new String[]{id}, null);
    }

    /*
     * Queries a single or many messages depending on the sender/receiver param
     *
     * @param jid Account or Group chat room
     * @param limit limits the returned messages into the assigned value from the most recent to the
     *              oldest
     *
     * @return Cursor with the messages related to the queried id and limit
     */
    public static Cursor queryMessage(Context context, String jid, int limit) {
        // This is a two-step selection. The subquery picks the ids of the newest `limit` rows by
        // timestamp, and the outer sort returns those same rows oldest first. For example, with
        // limit 20 over 100 matching rows, it returns rows 81 to 100 in ascending order. A
        // negative limit means no limit in SQLite.
        Log.d(TAG, "queryMessage " + MessagesProvider.CONTENT_URI + " jid = " + jid);
        Log.d(TAG, "limit " + limit);
        // limit is an int concatenated into the SQL text. The jid still goes through the ?
        // placeholder. The table name "messages" here must name the table behind
        // MessagesProvider.CONTENT_URI. A jid given without its domain (as the contact details
        // screen passes it) also matches the rows stored under that jid plus "@domain".
        String queryString = "SELECT _id" +
                " FROM messages" +
                " WHERE (jid = ? OR jid LIKE ?)" +
                " ORDER BY timestamp" +
                " DESC LIMIT " + limit;

        String constraintString = "_id" +
                " IN (" +
                queryString
                + ")";
        return context.getContentResolver().query(MessagesProvider.CONTENT_URI,
                null,
                constraintString,
                new String[]{jid, jid + "@%"},
                "timestamp ASC ");
    }

    /*
     * marks all messages of this jid as read by updating the 'read' column to be 1
     *
     * @param jid contains the jid we are looking for
     *
     * @return number of rows affected
     */
    public static int markAllRead(Context context, String jid) {
        // Matches the jid exactly, not by LIKE. Rows in both directions are marked read, whereas
        // MultiUserMessagesDAO.markAllRead touches only incoming rows.
        ContentValues contentValues = new ContentValues();
        contentValues.put("read", 1);
        return context.getContentResolver().update(MessagesProvider.CONTENT_URI,
                contentValues,
                "jid=?",
                new String[]{jid});

    }

    /*
     * queries the number of unread messages from sender
     *
     * @param jid contains the sender we are looking for
     * @return the number of unread messages from that particular user
     */
    public static int getUnreadCount(Context context, String jid) {
        Log.d(TAG, "getUnreadCount " + MessagesProvider.CONTENT_URI + " jid = " + jid);
        // Counts only incoming rows whose read column is 0. The count is the cursor's row count.
        Cursor cursor = context.getContentResolver()
                .query(MessagesProvider.CONTENT_URI,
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
     * Checks if message exists in the content provider based on the queries id
     *
     * @param id Unique message id assigned by the server
     *
     * @return true if the id matches, false if no match is found
     */
    public static boolean isMessageExisting(Context context, String id) {
        Log.d(TAG, "isMessageExisting " + MessagesProvider.CONTENT_URI + " id = " + id);
        // True when any row has this _id.
        Cursor cursor = context.getContentResolver().query(MessagesProvider.CONTENT_URI,
                null, "_id = ?",
                new String[]{id}, null);
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    /*
     * inserts message info into the content provider
     *
     * @param values ContentValues contains all the values to be inserted
     *
     * @return the Uri of the new row
     */
    public static Uri insertMessage(Context context, ContentValues values) {
        // The values are passed through unchanged, so the caller must supply _id and every other
        // column needed.
        return context.getContentResolver().insert(MessagesProvider.CONTENT_URI, values);
    }

    public static Uri insertMessage(Context context, String id, String destination,
                                    String subject, String message, String direction,
                                    String timestamp, String attachmentType, String remote_url,
                                    String localUrl, String status, int isRead) {
        // Every column is written even when its argument is null, so null arguments store SQL
        // NULL. isRead is stored as given, 0 for unread and 1 for read.
        ContentValues initialValues = new ContentValues();
        initialValues.put("_id", id);
        initialValues.put("jid", destination);
        initialValues.put("subject", subject);
        initialValues.put("body", message);
        initialValues.put("direction", direction);
        initialValues.put("timestamp", timestamp);
        initialValues.put("attachment_type", attachmentType);
        initialValues.put("attachment_remote_url", remote_url);
        initialValues.put("attachment_local_url", localUrl);
        initialValues.put("status", status);
        initialValues.put("read", isRead);

        return context.getContentResolver().insert(MessagesProvider.CONTENT_URI, initialValues);
    }

    /*
     * updates all messages in the content provider that matches the jid (sender or receiver)
     *
     * @param values ContentValues contains the data to be updated in the content provider
     * @param jid Account or Group chat room
     *
     * @return number of rows affected
     */
    public static int updateMessage(Context context, ContentValues values, String jid) {
        // Applies the values to every row whose jid equals the argument exactly.
        return context.getContentResolver().update(MessagesProvider.CONTENT_URI,
                values, "jid = ?", new String[]{jid});
    }

    /*
     * update secret messages in the content provider based on the packetId or the id of the saved
     * message
     *
     * @param values ContentValues contains the data to be updated
     * @param packetId Unique message id assigned by the server
     *
     * @return number of rows affected
     */
    public static int updateSecretMessage(Context context, ContentValues values, String packetId) {
        // Selects by _id only. No attachment_type check is made here.
        return context.getContentResolver().update(MessagesProvider.CONTENT_URI,
                values, "_id = ?", new String[]{packetId});
    }

    /*
     * queries secret messages from the content provider
     *
     * @return cursor with the queried messages
     */
    public static Cursor getSecretMessages(Context context) {
        // Secret messages are the rows whose attachment_type equals "text/secret".
        return context.getContentResolver().query(MessagesProvider.CONTENT_URI,
                null, "attachment_type = ? ",
                new String[]{"text/secret"}, null);
    }

    /*
     * updates message in the content provider based on the packetId or the message's unique id
     *
     * @param destination Account or Group chat room
     * @param subject null for a message
     * @param from The message's sender
     * @param to The message's receiver
     * @param message The message itself
     * @param direction If you sent the message, the value will be outgoing, else incoming
     * @param timestamp The message's timestamp
     * @param attachmenttype The attachment type of the message
     * @param remote_url The url of the message in the server
     * @param local_url The url of the message in the phone's storage
     * @param status outgoing - received | delivered
     *               incoming - received | read
     * @param isRead 0 if unread, 1 is read
     *
     * @return number of rows affected
     */
    public static int updateMessage(Context context, String packetId,
                                    String destination, String subject, String from, String to,
                                    String message, String direction, String timestamp,
                                    String attachmenttype, String remote_url, String local_url,
                                    String status, int isRead) {
        // Only non-null arguments are written, so a null leaves that column unchanged. For isRead,
        // -1 is the "leave unchanged" marker. from and to are accepted but never written.
        ContentValues values = new ContentValues();
        if (destination != null) {
            values.put("jid", destination);
        }
        if (subject != null) {
            values.put("subject", subject);
        }
        if (message != null) {
            values.put("body", message);
        }
        if (direction != null) {
            values.put("direction", direction);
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
        if (local_url != null) {
            values.put("attachment_local_url", local_url);
        }
        if (status != null) {
            values.put("status", status);
        }
        if (isRead != -1) {
            values.put("read", isRead);
        }

        return context.getContentResolver().update(MessagesProvider.CONTENT_URI,
                values, "_id=?", new String[]{packetId});
    }

    /*
     * updates message in the content provider based on the packetId or the message's unique id
     *
     * @param packetId Unique message id assigned by the server
     * @param read 0 if unread, 1 is read
     *
     * @return number of rows affected
     */
    public static int updateMessageRead(Context context, String packetId, int read) {
        ContentValues values = new ContentValues();
        values.put("read", read);
        return context.getContentResolver().update(MessagesProvider.CONTENT_URI,
                values, "_id=?", new String[]{packetId});
    }

    /*
     * updates message in the content provider only on the column for remote (from the server) url
     * and local (in the phone's storage) url
     *
     * @param destination Account or Group chat room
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
            return context.getContentResolver().update(MessagesProvider.CONTENT_URI,
                    values, "jid=?", new String[]{destination});
        } else {
            return context.getContentResolver().update(MessagesProvider.CONTENT_URI,
                    values, "jid =? AND " +
                            "attachment_remote_url =?",
                    new String[]{destination, remote_url});
        }

    }

    /*
     * updates message in the content provider on the column for remote (from the server) url
     * and sets its status to unsent
     *
     * @param packetId Unique message id assigned by the server
     * @param remote_url The url of the message in the server
     *
     * @return number of rows affected
     */
    public static int updateMessageAttachmentUpload(Context context, String packetId,
                                                    String remote_url) {
        // _id is rewritten to the same value it is matched on. status is always set to "unsent",
        // so a row with a null subject is then returned by getUnsents.
        ContentValues values = new ContentValues();
        if (packetId != null) {
            values.put("_id", packetId);
        }
        if (remote_url != null) {
            values.put("attachment_remote_url", remote_url);
        }
        values.put("status", "unsent");
        return context.getContentResolver().update(MessagesProvider.CONTENT_URI,
                values, "_id=?", new String[]{packetId});
    }

    /*
     * deletes all saved message info
     *
     * @return number of rows affected
     */
    public static int deleteMessages(Context context) {
        return context.getContentResolver().delete(MessagesProvider.CONTENT_URI,
                null, null);
    }

    /*
     * deletes messages from the content provider based on the message's unique id
     *
     * @param packetId Unique message id assigned by the server
     *
     * @return number of rows affected
     */
    public static int deleteMessage(Context context, String packetId) {
        // The local file path is read before the row is deleted, because the path is lost once the
        // row is gone.
        Cursor cursor = context.getContentResolver().query(MessagesProvider.CONTENT_URI,
                new String[]{"attachment_local_url",
                        "direction"},
                "_id = ?",
                new String[]{packetId}, null);
        if (cursor.moveToFirst()) {
            String localUrl = cursor.getString(cursor.getColumnIndex
                    ("attachment_local_url"));
            // if saved to media storage via picture or sound and direction is
            // incoming then delete file
            String direction = cursor.getString(cursor.getColumnIndex
                    ("direction"));
            // Only incoming attachments have their local file deleted. Files from outgoing
            // messages are kept.
            if (localUrl != null && "incoming".equals(direction)) {
                File fileToDelete = new File(localUrl);
                fileToDelete.delete();
                // A scan request for the removed path lets the media scanner drop its entry for
                // the file.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri fileContentUri = Uri.fromFile(fileToDelete);
                mediaScanIntent.setData(fileContentUri);
                context.sendBroadcast(mediaScanIntent);
            }
            cursor.close();
        } else {
            cursor.close();
        }
        // The row is deleted whether or not the lookup found it.
        return context.getContentResolver().delete(MessagesProvider.CONTENT_URI,
                "_id = ?", new String[]{packetId});
    }

    /*
     * deletes all messages regardless of the unique id from the content provider
     *
     * @param jid Account or Group chat room
     *
     * @return number of rows affected
     */
    public static int deleteAllFrom(Context context, String jid) {
        // Deletes rows whose jid equals the argument exactly.
        return context.getContentResolver().delete(MessagesProvider.CONTENT_URI,
                "jid = ?", new String[]{jid});
    }

    /*
     * gets the status of the first message matching the jid
     *
     * @param jid Account or Group chat room
     *
     * @return String type of status
     */
    public static String getStatus(Context context, String jid) {
        // Uses a substring LIKE match and returns the status of the first matching row in the
        // provider's default order. Returns an empty string when nothing matches, and null when
        // the stored status is null.
        Cursor cursor = context.getContentResolver().query(MessagesProvider.CONTENT_URI,
                null, "jid LIKE ?",
                new String[]{"%" + jid + "%"}, null);
        String status = "";
        if (cursor.moveToFirst()) {
            status = cursor.getString(cursor.getColumnIndex("status"));
        }
        cursor.close();
        return status;
    }

    /*
     * gets all messages without a subject whose status is unsent
     *
     * @return Cursor containing all the messages with unsent as their status
     */
    public static Cursor getUnsents(Context context) {
        // Only rows with a null subject are returned, unlike MultiUserMessagesDAO.getUnsents,
        // which does not filter on subject.
        return context.getContentResolver().query(MessagesProvider.CONTENT_URI, null,
                "status = ? " + "AND " +
                        "subject IS NULL ",
                new String[]{"unsent"}, null);
    }

    /*
     * gets the message's direction
     *
     * @param id typically the packet id
     *
     * @return String value of the message's direction
     */
    public static String getMessageDirection(Context context, String id) {
        Cursor cursor = context.getContentResolver().query(MessagesProvider.CONTENT_URI,
                new String[]{"direction"}, "_id" +
                        " = ? ", new String[]{id}, null);
        // Stays null when no row matches.
        String direction = null;
        if (cursor.moveToFirst()) {
            direction = cursor.getString(cursor.getColumnIndex("direction"));
        }
        cursor.close();
        return direction;
    }

    /*
     * gets the message's status
     *
     * @param id typically the packet id
     *
     * @return String value of the message's status
     */
    public static String getMessageStatus(Context context, String id) {
        Cursor cursor = context.getContentResolver().query(MessagesProvider.CONTENT_URI,
                new String[]{"status"}, "_id = ? ",
                new String[]{id}, null);
        // Stays null when no row matches.
        String status = null;
        if (cursor.moveToFirst()) {
            status = cursor.getString(cursor.getColumnIndex("status"));
        }
        cursor.close();
        return status;
    }
}
