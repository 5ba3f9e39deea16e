/*
 * Serves MultiUserMessagesTable through BabbleImProvider, keyed by ID; writes through CONTENT_URI
 * notify that URI's observers when rows change.
 */
package com.elvitro.heyu.provider;

import android.net.Uri;

import com.elvitro.heyu.data.MultiUserMessagesTable;

public class MultiUserMessagesProvider extends BabbleImProvider {

	public static final String AUTHORITY = "com.elvitro.heyu.provider.MultiUserMessagesProvider";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + MultiUserMessagesTable.TABLE_NAME);

	public MultiUserMessagesProvider() {
		super(MultiUserMessagesTable.TABLE_NAME, MultiUserMessagesTable.ID);
	}
}
