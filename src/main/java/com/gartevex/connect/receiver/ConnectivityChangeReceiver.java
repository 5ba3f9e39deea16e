package com.gartevex.connect.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.gartevex.connect.utils.ConnectUtils;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
	private static String TAG = ConnectivityChangeReceiver.class
			.getCanonicalName();
	private AsyncTask<Object, Object, Object> taskReconnect;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "Connectivity change detected.");

		if (!ConnectUtils.isSignedOut(context)) {
			doReconnection(context);
		}
	}

	/*
	 * do reconnection for connectivity changes do again if it returns false upon doing SIP register
	 */
	private void doReconnection(final Context context) {
		taskReconnect = new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				Log.d("CHECKCONNECTION", "connectivity changed. do sip register");
				if (!ConnectUtils.doSipRegister(context)) {			// if false upon doing sip reg, do again!
					doReconnection(context);
				}
				return null;
			}
		};
		taskReconnect.execute();
	}
}
