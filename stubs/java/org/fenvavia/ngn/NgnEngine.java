// Stand-in for the SIP engine: owns the configuration, SIP, history and sound services (all made
// in the constructor) and starts/stops the native service. No audio, video or network.
package org.fenvavia.ngn;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnHistoryService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.services.INgnSoundService;
import org.fenvavia.ngn.services.impl.NgnConfigurationService;
import org.fenvavia.ngn.services.impl.NgnHistoryService;
import org.fenvavia.ngn.services.impl.NgnSipService;
import org.fenvavia.ngn.services.impl.NgnSoundService;

public abstract class NgnEngine {
	protected static NgnEngine sInstance;

	protected boolean mStarted;
	protected NotificationManager mNotifManager;

	private final INgnConfigurationService mConfigurationService;
	private final INgnSipService mSipService;
	private final INgnHistoryService mHistoryService;
	private final INgnSoundService mSoundService;

	protected NgnEngine(NgnHistoryService.HistoryServiceListener historyServiceListener) {
		final Context context = NgnApplication.getContext();
		mNotifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mConfigurationService = new NgnConfigurationService(context);
		mSipService = new NgnSipService(mConfigurationService);
		mHistoryService = new NgnHistoryService(historyServiceListener);
		mSoundService = new NgnSoundService();
	}

	/** The engine made by the subclass' getInstance(); null until then. */
	public static NgnEngine getInstance() {
		return sInstance;
	}

	public synchronized boolean start() {
		if (!mStarted) {
			final Context context = NgnApplication.getContext();
			context.startService(new Intent(context, getNativeServiceClass()));
			mStarted = true;
		}
		return true;
	}

	public synchronized boolean stop() {
		if (mStarted) {
			final Context context = NgnApplication.getContext();
			context.stopService(new Intent(context, getNativeServiceClass()));
			mStarted = false;
		}
		return true;
	}

	public boolean isStarted() {
		return mStarted;
	}

	public INgnConfigurationService getConfigurationService() {
		return mConfigurationService;
	}

	public INgnSipService getSipService() {
		return mSipService;
	}

	public INgnHistoryService getHistoryService() {
		return mHistoryService;
	}

	public INgnSoundService getSoundService() {
		return mSoundService;
	}

	public abstract Class<? extends NgnNativeService> getNativeServiceClass();
}
