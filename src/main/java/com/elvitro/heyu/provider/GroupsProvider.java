/*
 * Serves GroupsTable through BabbleImProvider with JID as the key column, so the URI returned by
 * insert ends in the row's JID.
 */
package com.elvitro.heyu.provider;

import android.net.Uri;

import com.elvitro.heyu.data.GroupsTable;

public class GroupsProvider extends BabbleImProvider {

	public static final String AUTHORITY = "com.elvitro.heyu.provider.GroupsProvider";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + GroupsTable.TABLE_NAME);

	public GroupsProvider() {
		super(GroupsTable.TABLE_NAME, GroupsTable.JID);
	}
}
