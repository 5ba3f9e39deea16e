package com.elvitro.heyu.interfaces;

/**
 * Callback from MessageThreadAdapter to the one-to-one chat screen.
 */
public interface ConversationActivityInterface {

	/**
	 * Called when a secret message is opened; starts its countdown.
	 */
	public void handleSecretMessage(String packetId);
}
