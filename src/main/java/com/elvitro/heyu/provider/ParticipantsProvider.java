/*
 * Serves ParticipantsTable through BabbleImProvider with ID as the key column; CONTENT_URI on its
 * own addresses the whole table.
 */
package com.elvitro.heyu.provider;

import android.net.Uri;

import com.elvitro.heyu.data.ParticipantsTable;

public class ParticipantsProvider extends BabbleImProvider {

	public static final String AUTHORITY = "com.elvitro.heyu.provider.ParticipantsProvider";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + ParticipantsTable.TABLE_NAME);

	public ParticipantsProvider() {
		super(ParticipantsTable.TABLE_NAME, ParticipantsTable.ID);
	}
}
