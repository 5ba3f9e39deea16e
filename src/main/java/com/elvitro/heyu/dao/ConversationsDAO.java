/*
 * Static helpers over conversation-list rows at ConversationsProvider.CONTENT_URI. Each row is
 * keyed by a jid in _id and holds subject, snippet, type, timestamp, a mute int and a message_id.
 * The listing and filter queries return cursors sorted newest timestamp first. queryConversation
 * and the ContentValues form of updateConversation address a row by appending a string to the
 * content URI path, while the other methods select with an "_id = ?" clause.
 */
package com.elvitro.heyu.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.elvitro.heyu.provider.ConversationsProvider;

public class ConversationsDAO {

    public static Cursor queryConversations(Context context) {
        return context.getContentResolver().query(
                ConversationsProvider.CONTENT_URI,
                null,
                null,
                null,
                "timestamp DESC"
                );
    }
    public static Cursor filterSearch(Context context, String value) {
        // Substring match on the jid in _id, newest first.
        return context.getContentResolver().query(
                ConversationsProvider.CONTENT_URI,
                null,
                "_id LIKE ?",
                new String[] {"%" + value + "%"},
                "timestamp DESC"
        );
    }

    public static Cursor queryConversation(Context context, String jid) {
        return context.getContentResolver().query(
                Uri.parse(ConversationsProvider.CONTENT_URI+"/"+jid),
                null,
                null,
                null,
                null
        );
    }

    public static Uri insertConversation(Context context, ContentValues values) {
        return context.getContentResolver().insert(ConversationsProvider.CONTENT_URI, values);
    }

    public static Uri insertConversation(Context context, String jid, String subject, String snippet, String type, String timestamp, int mute, String id) {
        ContentValues values = new ContentValues();
        // The jid becomes the primary key, which the _id-based update and delete below select on.
        values.put("_id",jid);
        values.put("subject",subject);
        values.put("snippet",snippet);
        values.put("type",type);
        values.put("timestamp",timestamp);
        values.put("mute",mute);
        values.put("message_id",id);
        return context.getContentResolver().insert(ConversationsProvider.CONTENT_URI, values);
    }

    public static Cursor queryWithFilter(Context context, String type) {
        return context.getContentResolver().query(
                ConversationsProvider.CONTENT_URI,
                null,
                "type = ?",
                new String[]{type},
                "timestamp DESC"
        );
    }

    public static int updateConversation(Context context, ContentValues values, String where) {
        // where is appended to the URI as a path segment rather than used as a SQL clause, and the
        // selection is left null.
        return context.getContentResolver().update(Uri
                .parse(ConversationsProvider.CONTENT_URI+"/"+where), values, null, null);
    }

    public static int updateConversation(Context context, String jid, String subject,String snippet,String type, String timestamp, int mute, String messageId) {
        ContentValues values = new ContentValues();
        // Null strings and a mute of -1 mean the column stays unchanged. For example, passing only
        // snippet and timestamp with mute -1 keeps the stored subject, type, mute and message_id.
        if (subject != null) values.put("subject",subject);
        if (snippet != null) values.put("snippet",snippet);
        if (type != null) values.put("type",type);
        if (timestamp != null) values.put("timestamp",timestamp);
        if (mute != -1) values.put("mute",mute);
        if (messageId != null) values.put("message_id",messageId);

        return context.getContentResolver().update(
                ConversationsProvider.CONTENT_URI,
                values,
                "_id = ?",
                new String[]{jid});
    }

    public static int deleteConversations(Context context) {
        // A null selection removes every conversation row.
        return context.getContentResolver().delete(ConversationsProvider.CONTENT_URI,null,null);
    }

    public static int deleteConversation(Context context, String jid) {
        return context.getContentResolver().delete(
                ConversationsProvider.CONTENT_URI,
                "_id = ?",
                new String[] {jid}
        );
    }
}
