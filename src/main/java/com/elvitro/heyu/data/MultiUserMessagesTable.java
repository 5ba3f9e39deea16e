/*
 * Names the columns and value constants for multi-user messages and builds the CREATE statement
 * for the messages_multiuser table. Unlike messages it stores a username per row instead of a
 * subject. It shares the direction values, the attachment columns, and the 0/1 read flag with the
 * other message tables.
 */
package com.elvitro.heyu.data;

public class MultiUserMessagesTable {

	public static final String ID = "_id";
	public static final String JID = "jid";
	public static final String USERNAME = "username";
	public static final String BODY = "body";
	public static final String DIRECTION = "direction";
	public static final String INCOMING = "incoming";
	public static final String OUTGOING = "outgoing";
	public static final String TIMESTAMP = "timestamp";
	public static final String STATUS = "status";
	public static final String MEMBER_PRESENCE = "member_presence";
	public static final String READ = "read";
	
	public static final String ATTACHMENT_TYPE = "attachment_type";
	public static final String ATTACHMENT_REMOTE_URL = "attachment_remote_url";
	public static final String ATTACHMENT_LOCAL_URL = "attachment_local_url";

	/**
	 * 0 and 1 are the values for the INTEGER read column, since SQLite has no boolean type.
	 */
	public static final int unread = 0;
	public static final int read = 1;
	
	public static final String TABLE_NAME = "messages_multiuser";
	/**
	 * The _id is TEXT, so callers must supply unique ids; the timestamp, also TEXT, sorts as a
	 * string.
	 */
	public static final String CREATE = "CREATE TABLE " + TABLE_NAME + "(" + ID + " TEXT PRIMARY KEY, " + JID + " TEXT, " + USERNAME + " TEXT, " + DIRECTION + " TEXT, " + BODY + " TEXT, " + TIMESTAMP + " TEXT, " + ATTACHMENT_TYPE + " TEXT, " + ATTACHMENT_REMOTE_URL + " TEXT, " + ATTACHMENT_LOCAL_URL + " TEXT, " + STATUS + " TEXT, " + READ + " INTEGER)";
	
    /**
     * These are the values for the status column, a smaller set than MessagesTable.Status.
     */
    public class Status {
        public static final String UNSENT = "unsent";
        public static final String DELIVERED = "delivered";
        public static final String SENT_AS_SMS = "sent_as_sms";
    }	
    public class Attachment {
        public static final String PHOTO = "photo";
        public String VIDEO = "video";
    }    
}
