/*
 * Serves MessagesTable through BabbleImProvider with ID as the key column; its authority and table
 * name together form CONTENT_URI.
 */
package com.elvitro.heyu.provider;

import android.net.Uri;

import com.elvitro.heyu.data.MessagesTable;

public class MessagesProvider extends BabbleImProvider {

	public static final String AUTHORITY = "com.elvitro.heyu.provider.MessagesProvider";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + MessagesTable.TABLE_NAME);

	public MessagesProvider() {
		super(MessagesTable.TABLE_NAME, MessagesTable.ID);
	}
}
