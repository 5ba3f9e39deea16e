package com.elvitro.heyu.services.aidls;

interface IMChatRoomInterface {
	void addIdleRomm(String jid);
	void removeIdleRoom(String jid);
	String joinRoom(String displayname, String roomId);
	void leaveRoom(String room_jid);
	void flushRooms();
	void clearRoom(String room_jid);
	void sendMessage(String jid, String message, String displayName);
	void resendMessage(String packetId, String to, String body);
	void sendVcard(String packetId, String vcard, String jid, String userDisplayname);
	void sendLocation(String packetId, String location, String jid, String userDisplayname);
	void sendSticker(String packetId, String stickerName, String jid, String userDisplayname);
	void sendAttachment(String packetId, String attachmentUrl, String localUrl, String jid, String mimeType);
	void addMucToMap(String roomJid, String name);
	void getChatRooms();
	void changeNickname(String jid, String displayname);
	String getNickname(String jid);
	String getOwner(String userID, String recipientId);
	boolean isJoined(String jid);
}
