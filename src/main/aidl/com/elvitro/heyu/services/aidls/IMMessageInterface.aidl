package com.elvitro.heyu.services.aidls;

interface IMMessageInterface {
	void handleSecretMessages(String packetId);
	boolean isMessageTicking(String packetId);
	void cleanSecretMessages();
	void sendMessage(String message, String to);
	void sendSecretMessage(String message, String to);
	void sendSecretAttachment(String uniqueID, String remoteUrl, String localUrl, String to_jid, String attachmentType);
	void setActiveThread(String thread);
	String getActiveThread();
	void sendChatState(String to_jid, int chatState);
	void sendAttachment(String uniqueID, String remoteUrl, String localUrl, String to_jid, String attachmentType);
	void sendDisplayedNotification(String to_jid, String uid);
	void addEventRequestListener();
	void addEventNotificationListener();
	void initMessageEventListener();
	void sendUnsents();
	void sendVcard(String uniqueID, String formFieldValue, String to_jid, String attachmentType);
	void sendLocation(String uniqueID, String formFieldValue, String to_jid, String attachmentType);
	void sendSticker(String url, String json, String JID, String type);
	void resendMessageWithAttachment(String uniqueID, String body, String to_jid, String remoteUrl, String attachmentType);
	void resendMessage(String uniqueID, String body, String to_jid);
}
