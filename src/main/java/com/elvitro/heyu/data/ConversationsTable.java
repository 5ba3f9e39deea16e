/*
 * Defines the conversations table: one row per JID, held in _id, with a subject, a snippet, a
 * type, a timestamp, an integer mute flag and a message id.
 */
package com.elvitro.heyu.data;

public class ConversationsTable {
		
	public static final String JID = "_id";
	public static final String SUBJECT = "subject";
	public static final String TYPE = "type";
	public static final String SNIPPET = "snippet";
	public static final String TIMESTAMP = "timestamp";
	public static final String MESSAGE_ID = "message_id";
	public static final String MUTE = "mute";
	
	public static final String TABLE_NAME = "conversations";
	/**
	 * The timestamp is TEXT, so sorting on it is lexicographic, and numeric strings of different
	 * lengths sort out of numeric order.
	 */
	public static final String CREATE = "CREATE TABLE " + TABLE_NAME + "(" + JID + " TEXT PRIMARY KEY, " + SUBJECT + " TEXT, " + SNIPPET + " TEXT,"
									   + TYPE + " TEXT, " + TIMESTAMP + " TEXT, " + MUTE + " INTEGER, " + MESSAGE_ID + " TEXT)";

	//constants for values of TYPE
	public static final String TYPE_PRIVATE = "private_message";
	/**
	 * TYPE_PRIVATE above holds the same string as MessagesTable.Subject.PRIVATE; the type column
	 * accepts any text.
	 */
	public static final String TYPE_1_TO_1 = "one-to-one";
	public static final String TYPE_CHATROOM = "chatroom";
	public static final String TYPE_GROUP_CHAT = "group_chat";
}
