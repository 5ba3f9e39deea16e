package com.elvitro.heyu.chatrooms;

import com.elvitro.heyu.ConversationActivity;

/**
 * Private one-to-one chat with a chatroom occupant; "username" is "room@host/nickname". Its rows
 * are stored as "private_message" and the title is the nickname.
 */
public class PrivateConversationActivity extends ConversationActivity {

	@Override
	protected String getTitleName() {
		return toUsername.substring(toUsername.indexOf('/') + 1);
	}

	@Override
	protected String getSubject() {
		return "private_message";
	}
}
