/*
 * Serves NotificationsTable through BabbleImProvider, keyed by JID; a JID containing '/' still
 * works as the key after CONTENT_URI.
 */
package com.elvitro.heyu.provider;

import android.net.Uri;

import com.elvitro.heyu.data.NotificationsTable;

public class NotificationsProvider extends BabbleImProvider {

	public static final String AUTHORITY = "com.elvitro.heyu.provider.NotificationsProvider";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + NotificationsTable.TABLE_NAME);

	public NotificationsProvider() {
		super(NotificationsTable.TABLE_NAME, NotificationsTable.JID);
	}
}
