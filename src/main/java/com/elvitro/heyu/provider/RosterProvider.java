/*
 * Serves RosterTable through BabbleImProvider with JID as the key column; getType reports dir for
 * CONTENT_URI and item when a key is added.
 */
package com.elvitro.heyu.provider;

import android.net.Uri;

import com.elvitro.heyu.data.RosterTable;

public class RosterProvider extends BabbleImProvider {

	public static final String AUTHORITY = "com.elvitro.heyu.provider.RosterProvider";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + RosterTable.TABLE_NAME);

	public RosterProvider() {
		super(RosterTable.TABLE_NAME, RosterTable.JID);
	}
}
