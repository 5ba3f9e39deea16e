package com.elvitro.heyu.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvitro.heyu.services.constants.IMBroadcastContants;

public class GcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// an incoming push wakes BabbleIMService, which turns its kill switch off
		context.sendBroadcast(new Intent(IMBroadcastContants.GCM_ONRECEIVE));
	}
}
