package com.elvitro.heyu.receivers;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

public class LocationAttachmentOnClickListener implements View.OnClickListener{

	public LocationAttachmentOnClickListener(){}

	@Override
	public void onClick(View v) {
		// The tag is the message body "latitude,longitude"; a map app shows that point.
		String location = v.getTag().toString();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + location + "?q=" + location));
		v.getContext().startActivity(intent);
	}
}
