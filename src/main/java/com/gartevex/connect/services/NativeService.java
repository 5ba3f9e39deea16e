/*
 * Ties the app's power lock to SIP registration and refreshes the audio/video call notification
 * when a call ends. One receiver listens for the engine's registration and invite broadcasts. It
 * is created and registered in onCreate and unregistered in onDestroy, so it lives exactly as long
 * as the service.
 */
package com.gartevex.connect.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.elvitro.heyu.R;
import com.gartevex.connect.Connect;
import com.gartevex.connect.Engine;

import org.fenvavia.ngn.NgnNativeService;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventTypes;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;

/**
 * The engine's native service (started by Engine.start()). It holds the power lock while
 * registered and drops the call notification once no call is left.
 */
public class NativeService extends NgnNativeService {
	private static final String TAG = NativeService.class.getCanonicalName();

	private BroadcastReceiver mBroadcastReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		// A null binder means binding yields no interface, so the service only works as a started
		// service.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate()");

		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				final Engine engine = (Engine) Engine.getInstance();

				if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)) {
					// The lock follows the SIP service's current state, not the event's details,
					// so any registration event (success, failure or unregister) brings the lock
					// back in line.
					if (engine.getSipService().isRegistered()) {
						Connect.acquirePowerLock();
					} else {
						Connect.releasePowerLock();
					}
				} else if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
					// Invite events carry their details as a parcelable under EXTRA_EMBEDDED; a
					// broadcast without one is logged and dropped.
					final NgnInviteEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
					if (args == null) {
						Log.e(TAG, "Invalid event args");
						return;
					}
					// Only termination refreshes the notification; every other invite event type
					// passes through with no effect.
					if (args.getEventType() == NgnInviteEventTypes.TERMINATED) {
						engine.refreshAVCallNotif(R.drawable.phone_call_25);
					}
				}
			}
		};
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
		intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		// This registration must be matched by the unregisterReceiver in onDestroy, or the
		// receiver outlives the service.
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		// Clearing the field after unregistering makes a second onDestroy skip the unregister,
		// which the platform would reject for a receiver that is no longer registered.
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
		super.onDestroy();
	}
}
