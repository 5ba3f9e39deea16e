/*
 * Serves PresenceTable through BabbleImProvider, keyed by JID, so CONTENT_URI/<jid> names the rows
 * for that JID.
 */
package com.elvitro.heyu.provider;

import android.net.Uri;

import com.elvitro.heyu.data.PresenceTable;

public class PresenceProvider extends BabbleImProvider {

	public static final String AUTHORITY = "com.elvitro.heyu.provider.PresenceProvider";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PresenceTable.TABLE_NAME);

	public PresenceProvider() {
		super(PresenceTable.TABLE_NAME, PresenceTable.JID);
	}
}
