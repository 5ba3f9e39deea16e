// Stand-in for the SIP engine's timer: a java.util.Timer whose schedule() logs, instead of throwing,
// when the task or the timer is already used up (callers reschedule the same task and reuse cancelled timers).
package org.fenvavia.ngn.utils;

import android.util.Log;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class NgnTimer extends Timer {
	private static final String TAG = NgnTimer.class.getCanonicalName();

	@Override
	public void schedule(TimerTask task, long delay, long period) {
		try {
			super.schedule(task, delay, period);
		} catch (IllegalStateException e) {
			Log.w(TAG, "not scheduled: " + e.getMessage());
		}
	}

	@Override
	public void schedule(TimerTask task, Date time) {
		try {
			super.schedule(task, time);
		} catch (IllegalStateException e) {
			Log.w(TAG, "not scheduled: " + e.getMessage());
		}
	}
}
