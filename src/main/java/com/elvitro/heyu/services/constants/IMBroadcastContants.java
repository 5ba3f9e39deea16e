/*
 * Defines the action strings that IM components broadcast and listen for, grouped by connection,
 * login, reconnection, disconnection, message, roster, chat-state, push and chat-room events. Each
 * value is built once at class load by appending a fixed suffix to the package description, so all
 * actions share one prefix and senders and receivers must use these fields rather than retyped
 * literals.
 */
package com.elvitro.heyu.services.constants;

/**
 * Holds the list of IM broadcast actions.
 * 
 */
public class IMBroadcastContants {

	//Application package used for broadcasting.
	private static final String APP_PACKAGE = IMBroadcastContants.class.getPackage().toString();

	//Connection broadcasts
	public static final String IM_CONNECTING = APP_PACKAGE + "IM_CONNECTING";
	/**
	 * Success and failure actions in each group differ only by suffix, so each is its own action a
	 * receiver must match.
	 */
	public static final String IM_CONNECTING_SUCCESS = APP_PACKAGE + "IM_CONNECTING_SUCCESS";
	public static final String IM_CONNECTING_FAILED = APP_PACKAGE + "IM_CONNECTING_FAILED";

	//Account logging in broadcasts
	public static final String IM_LOGING_IN = APP_PACKAGE + "IM_LOGING_IN";
	/**
	 * Login follows the connection group with the same three-stage pattern.
	 */
	public static final String IM_LOGING_IN_SUCCESS = APP_PACKAGE + "IM_LOGING_IN_SUCCESS";
	public static final String IM_LOGING_IN_FAILED = APP_PACKAGE + "IM_LOGING_IN_FAILED";

	//Reconnection broadcasts
	public static final String IM_RECONNECTING = APP_PACKAGE + "IM_RECONNECTING";
	public static final String IM_RECONNECTING_FAILED = APP_PACKAGE + "IM_RECONNECTING_FAILED";
	public static final String IM_RECONNECTING_SUCCESS = APP_PACKAGE + "IM_RECONNECTING_SUCCESS";

	//Disconnection broadcasts
	public static final String IM_DISCONNECTING = APP_PACKAGE + "IM_DISCONNECTING";
	public static final String IM_DISCONNECTING_SUCCESS = APP_PACKAGE + "IM_DISCONNECTING_SUCCESS";
	public static final String IM_DISCONNECTING_FAILED = APP_PACKAGE + "IM_DISCONNECTING_FAILED";

	//Message delivery
	public static final String IM_MESSAGE_RECEIVED = APP_PACKAGE + "IM_MESSAGE_RECEIVED";

	//Roster download
	public static final String IM_ROSTER_RECEIVED = APP_PACKAGE + "IM_ROSTER_RECEIVED";
	/**
	 * Separate from IM_ROSTER_RECEIVED, so a receiver of one does not get the other.
	 */
	public static final String IM_EMPTY_ROSTER_RECEIVED = APP_PACKAGE + "IM_EMPTY_ROSTER_RECEIVED";

	//Custom rtt-ish chat status
	public static final String IM_CURRENT_THREAD_COMPOSING = APP_PACKAGE + "IM_CURRENT_THREAD_COMPOSING";
	/**
	 * Composing and paused are distinct actions.
	 */
	public static final String IM_CURRENT_THREAD_PAUSED = APP_PACKAGE + "IM_CURRENT_THREAD_PAUSED";

	//GCM onreceive
	public static final String GCM_ONRECEIVE = APP_PACKAGE + "GCM_ONRECEIVE";

	//Chat room
	public static final String CHATROOM_LEFT_ROOM = APP_PACKAGE + "CHATROOM_LEFT_ROOM";
}
