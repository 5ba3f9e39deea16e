/*
 * Serves ChatroomsTable through BabbleImProvider, keyed by JID, so CONTENT_URI/room@host selects
 * the rows whose JID column equals room@host.
 */
package com.elvitro.heyu.provider;

import android.net.Uri;

import com.elvitro.heyu.data.ChatroomsTable;

public class ChatroomsProvider extends BabbleImProvider {

	public static final String AUTHORITY = "com.elvitro.heyu.provider.ChatroomsProvider";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + ChatroomsTable.TABLE_NAME);

	public ChatroomsProvider() {
		super(ChatroomsTable.TABLE_NAME, ChatroomsTable.JID);
	}
}
