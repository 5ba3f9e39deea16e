package com.elvitro.heyu.services.aidls;

interface IMMultiUserChatInterface {
	void joinRoom(String nickname, String roomName);
	void leaveRoom(String roomName);
	void sendMessage(String to_jid, String message, String jid);
	void resendMessage(String packetId, String jid, String message);
	void resendMessageWithAttachment(String packetId, String msg, String jid, String remoteData, String mimeType);
	boolean isJoined(String roomName);
	void getJoinedRoom();
	String createRoom(String toId, String subject, String nickName);
	void addInvitationListener();
	void sendVcard(String packetId, String vcard, String roomName, String mimeType);
	void sendLocation(String packetId, String location, String roomName, String mimeType);
	void sendSticker(String packetId, String sticker, String roomName, String mimeType);
	void sendAttachment(String packetId, String remoteUrl, String localUrl, String roomName, String mimeType);
	String getOwner(String username, String roomName);
	String inviteUsers(String roomName, in String[] userName);
	void addMucToMap(String roomName, String subject);
	boolean kickUser(String group_jid, String jid);
	boolean changeSubject(String jid, String subject);
	void getRoomSubject(String group_jid);
	void getRoomSubjectAndNotify(String group_jid);
}
