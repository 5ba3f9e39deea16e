/*
 * Opens the system screen for inserting a contact, filled in from the tapped view's tag.
 */
package com.elvitro.heyu.receivers;

import android.content.Intent;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Intents;
import android.view.View;

public class VcardAttachmentOnClickListener implements View.OnClickListener{

	public VcardAttachmentOnClickListener(){}

	@Override
	public void onClick(View v) {
		// The pipe is escaped because split takes a regex. "Ann|555" gives name Ann and phone 555,
		// while "Ann" alone leaves the phone empty.
		String[] contactInfo = v.getTag().toString().split("\\|");
		
		String name = contactInfo[0];
		String phone = contactInfo.length > 1 ? contactInfo[1] : "";
		
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType(Contacts.CONTENT_TYPE);
		intent.putExtra(Intents.Insert.NAME, name);
		intent.putExtra(Intents.Insert.PHONE, phone);
		intent.putExtra("finishActivityOnSaveCompleted", true);
		
		v.getContext().startActivity(intent);
	}
}
