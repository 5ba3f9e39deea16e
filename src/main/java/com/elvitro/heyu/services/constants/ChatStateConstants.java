package com.elvitro.heyu.services.constants;

/**
 * Constants used for chat states
 * 
 */
public class ChatStateConstants {
	public static final int CHAT_STATE_COMPOSING = 1;
	public static final int CHAT_STATE_PAUSED = 2;
}
