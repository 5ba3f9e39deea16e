/*
 * Marks the application as on its first run and starts BabbleIMService whenever any broadcast
 * arrives, without reading the intent.
 */
package com.elvitro.heyu.services.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvitro.heyu.BabbleIMApplication;
import com.elvitro.heyu.services.BabbleIMService;

public class ServiceWakerBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		((BabbleIMApplication)context.getApplicationContext()).setFirstRun(true);
		context.startService(new Intent(context,BabbleIMService.class));
	}

}
