package com.gartevex.connect.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gartevex.connect.utils.ConnectUtils;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
	private static String TAG = ConnectivityChangeReceiver.class
			.getCanonicalName();
	private static final int MAX_RETRIES = 5;
	private static final long RETRY_DELAY_MS = 10000;
	private AsyncTask<Object, Object, Object> taskReconnect;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "Connectivity change detected.");

		if (!ConnectUtils.isSignedOut(context)) {
			doReconnection(context, 0);
		}
	}

	/*
	 * do reconnection for connectivity changes do again (after a delay, at most MAX_RETRIES times) if it returns false upon doing SIP register
	 */
	private void doReconnection(final Context context, final int attempt) {
		taskReconnect = new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				Log.d("CHECKCONNECTION", "connectivity changed. do sip register");
				if (!ConnectUtils.doSipRegister(context) && attempt < MAX_RETRIES) {			// if false upon doing sip reg, do again later!
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						public void run() {
							doReconnection(context, attempt + 1);
						}
					}, RETRY_DELAY_MS);
				}
				return null;
			}
		};
		taskReconnect.execute();
	}
}
