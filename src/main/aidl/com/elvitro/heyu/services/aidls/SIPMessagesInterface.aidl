package com.elvitro.heyu.services.aidls;

interface SIPMessagesInterface {
	boolean sendMessage(String content, String sRemoteParty);
	void handleMessageEvent(int status, String content, String remoteParty, String receivedDate, int smsRefNo, int smsSeqNo, int smsMaxNo);
	void handleMRSPEvent(long sessionId, String content);
}
