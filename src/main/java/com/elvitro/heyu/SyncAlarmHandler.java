package com.elvitro.heyu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvitro.heyu.activities.contacts.AsyncBuddyMatch;

/**
 * Intent receiver for the sync alarm; runs buddy matching when a token is
 * available.
 */
public class SyncAlarmHandler extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Matching only runs once a token exists; without one, this alarm is ignored and nothing
		// is scheduled here.
		if(((BabbleIMApplication) context.getApplicationContext()).getToken() != null) {
			new AsyncBuddyMatch(context, null, ((BabbleIMApplication)context.getApplicationContext()).getBuddyMatchingApi()).execute();
		}
	}
}
