// Stand-in for the push service's sign-up (GoogleCloudMessaging): no push network; register hands back a registration id
// made on this device for the sender, the same one on each call.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private final SharedPreferences mPrefs;

	private GoogleCloudMessaging(Context context) {
		mPrefs = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("MISSING_SENDER");
		}
		String key = "regid_" + senderIds[0];
		String regId = mPrefs.getString(key, null);
		if (regId == null) {
			regId = UUID.randomUUID().toString();
			mPrefs.edit().putString(key, regId).commit();
		}
		return regId;
	}
}
