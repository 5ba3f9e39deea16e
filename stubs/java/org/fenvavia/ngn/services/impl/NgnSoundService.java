// Stand-in for the SIP engine's sound service: remembers which tone would be playing; plays no audio.
package org.fenvavia.ngn.services.impl;

import android.util.Log;

import org.fenvavia.ngn.services.INgnSoundService;

public class NgnSoundService implements INgnSoundService {
	private static final String TAG = NgnSoundService.class.getCanonicalName();

	private boolean mRingTone;
	private boolean mRingBackTone;

	@Override
	public synchronized void startRingTone() {
		mRingTone = true;
		Log.d(TAG, "ring tone on");
	}

	@Override
	public synchronized void stopRingTone() {
		if (mRingTone) {
			mRingTone = false;
			Log.d(TAG, "ring tone off");
		}
	}

	@Override
	public synchronized void startRingBackTone() {
		mRingBackTone = true;
		Log.d(TAG, "ringback tone on");
	}

	@Override
	public synchronized void stopRingBackTone() {
		if (mRingBackTone) {
			mRingBackTone = false;
			Log.d(TAG, "ringback tone off");
		}
	}
}
