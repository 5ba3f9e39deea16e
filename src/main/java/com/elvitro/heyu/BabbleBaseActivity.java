/*
 * Base for activities that close themselves on an ACTION_KICK broadcast and report foreground
 * state to BabbleIMApplication. The kick receiver is registered in onCreate and unregistered in
 * onDestroy, so it lasts for the activity's whole life. onResume and onPause switch the in-app
 * flag and the transition timer.
 */
package com.elvitro.heyu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public abstract class BabbleBaseActivity extends FragmentActivity {
	
	public static final String ACTION_KICK = "com.elvitro.heyu.ACTION_KICK";
	BroadcastReceiver kickReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		IntentFilter filter1 = new IntentFilter(ACTION_KICK);
		kickReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Every live subclass instance receives the broadcast, so a single kick closes all
				// of them.
				finish();
			}
		};
		this.registerReceiver(kickReceiver, filter1);
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		// This must pair with the registration in onCreate; unregistering a receiver that was
		// never registered throws.
		this.unregisterReceiver(kickReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		BabbleIMApplication app = (BabbleIMApplication)getApplication();
		app.isInApp(true);
		app.stopActivityTransitionTimer();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		BabbleIMApplication app = (BabbleIMApplication)getApplication();
		app.isInApp(false);
		// Android pauses the old activity before it resumes the next one, so this timer is stopped
		// again when the app only moves between its own screens.
		app.startActivityTransitionTimer();
	}
}
