package com.elvitro.heyu.services.constants;

/**
 * List of constants used in sending and receiving notifications in the IM
 *
 */
public class IMNotificationCodeConstants {
	public static final int NOTIFICATION_XMPP_CONNECTION_LOST = 1;
	public static final int NOTIFICATION_XMPP_CONNECTION_LOST_DUE_TO_EXCEPTION = 2;
}
