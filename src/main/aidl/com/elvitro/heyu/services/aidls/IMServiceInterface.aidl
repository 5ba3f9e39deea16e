package com.elvitro.heyu.services.aidls;

import com.elvitro.heyu.services.aidls.IMConnectionInterface;
import com.elvitro.heyu.services.aidls.IMMessageInterface;
import com.elvitro.heyu.services.aidls.IMRosterInterface;
import com.elvitro.heyu.services.aidls.IMMultiUserChatInterface;
import com.elvitro.heyu.services.aidls.IMChatRoomInterface;

interface IMServiceInterface {
	IMConnectionInterface getConnectionManager();
	IMMessageInterface getMessageManager();
	IMRosterInterface getRosterManager();
	IMMultiUserChatInterface getMultiUserChatManager();
	IMChatRoomInterface getChatRoomManager();
	long getIdleTime(String userid);
	String getStatusMessage(String userid);
}
