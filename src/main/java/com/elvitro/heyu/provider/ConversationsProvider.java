/*
 * Serves ConversationsTable through BabbleImProvider; the key segment after CONTENT_URI matches
 * the JID column, and inserts replace on conflict.
 */
package com.elvitro.heyu.provider;

import android.net.Uri;

import com.elvitro.heyu.data.ConversationsTable;

public class ConversationsProvider extends BabbleImProvider {

	public static final String AUTHORITY = "com.elvitro.heyu.provider.ConversationsProvider";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + ConversationsTable.TABLE_NAME);

	public ConversationsProvider() {
		super(ConversationsTable.TABLE_NAME, ConversationsTable.JID);
	}
}
