/*
 * Serves ChatroomParticipantsTable through BabbleImProvider, keyed by ID; appending a key to
 * CONTENT_URI selects the rows whose ID column equals it.
 */
package com.elvitro.heyu.provider;

import android.net.Uri;

import com.elvitro.heyu.data.ChatroomParticipantsTable;

public class ChatroomParticipantsProvider extends BabbleImProvider {

	public static final String AUTHORITY = "com.elvitro.heyu.provider.ChatroomParticipantsProvider";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + ChatroomParticipantsTable.TABLE_NAME);

	public ChatroomParticipantsProvider() {
		super(ChatroomParticipantsTable.TABLE_NAME, ChatroomParticipantsTable.ID);
	}
}
