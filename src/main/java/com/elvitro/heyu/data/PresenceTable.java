/*
 * Defines the presence table and the presence type values for its type column. Here _id carries no
 * PRIMARY KEY, so several rows may share one JID and inserts never conflict.
 */
package com.elvitro.heyu.data;

public class PresenceTable {

	
	public static final String JID = "_id";
	/**
	 * The column names end in _tag, since a bare from or to would clash with SQL keywords in the
	 * CREATE statement.
	 */
	public static final String FROM = "from_tag";
	public static final String TYPE = "type";
	public static final String STATUS = "status";
	public static final String TO = "to_tag";
	
	public static final String TABLE_NAME = "presence";
	public static final String CREATE = "CREATE TABLE " + TABLE_NAME + "(" + JID + " TEXT, " + STATUS + " TEXT, " + TYPE + " TEXT," + FROM + " TEXT, " + TO + " TEXT)";
	
	/**
	 * These values match the presence types of the XMPP presence stanza.
	 */
	public static final String TYPE_UNAVAILABLE = "unavailable";
	public static final String TYPE_SUBSCRIBE = "subscribe";
	public static final String TYPE_SUBSCRIBED = "subscribed";
	public static final String TYPE_UNSUBSCRIBE = "unsubscribe";
	public static final String TYPE_UNSUBSCRIBED = "unsubscribed";
	public static final String TYPE_PROBE = "probe";
	public static final String TYPE_ERROR = "error";
	
}
