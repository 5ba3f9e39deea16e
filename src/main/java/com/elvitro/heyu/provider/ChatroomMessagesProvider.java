/*
 * Serves ChatroomMessagesTable through BabbleImProvider, keyed by its ID column; CONTENT_URI ends
 * in the table name that getKey requires as the first segment.
 */
package com.elvitro.heyu.provider;

import android.net.Uri;

import com.elvitro.heyu.data.ChatroomMessagesTable;

public class ChatroomMessagesProvider extends BabbleImProvider {

	public static final String AUTHORITY = "com.elvitro.heyu.provider.ChatroomMessagesProvider";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + ChatroomMessagesTable.TABLE_NAME);

	public ChatroomMessagesProvider() {
		super(ChatroomMessagesTable.TABLE_NAME, ChatroomMessagesTable.ID);
	}
}
