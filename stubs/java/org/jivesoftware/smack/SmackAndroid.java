// Stand-in for asmack's SmackAndroid: Smack 3.2.1 on this JVM reads its own configuration, so init only keeps the context.
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {
	private static SmackAndroid sInstance;
	private final Context mContext;

	private SmackAndroid(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized SmackAndroid init(Context context) {
		if (sInstance == null) {
			sInstance = new SmackAndroid(context);
		}
		return sInstance;
	}
}
