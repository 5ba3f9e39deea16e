// Stand-in for the SIP engine's SIP service: register()/unRegister() of the configured account,
// with ACTION_REGISTRATION_EVENT broadcasts (in progress, then the result). No network: an account
// with an identity (IMPU, IMPI) and a realm registers at once.
package org.fenvavia.ngn.services.impl;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.sip.NgnSipStack;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.ngn.utils.NgnStringUtils;

public class NgnSipService implements INgnSipService {
	private static final String TAG = NgnSipService.class.getCanonicalName();

	private final INgnConfigurationService mConfigurationService;
	private NgnSipStack mSipStack;
	private boolean mRegistered;

	public NgnSipService(INgnConfigurationService configurationService) {
		mConfigurationService = configurationService;
	}

	@Override
	public synchronized boolean isRegistered() {
		return mRegistered && mSipStack != null && mSipStack.isStarted();
	}

	@Override
	public synchronized boolean register(Context context) {
		broadcastEvent(NgnRegistrationEventTypes.REGISTRATION_INPROGRESS);

		final String impu = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPU, null);
		final String impi = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, null);
		final String realm = mConfigurationService.getString(NgnConfigurationEntry.NETWORK_REALM, null);
		if (NgnStringUtils.isNullOrEmpty(impu) || NgnStringUtils.isNullOrEmpty(impi) || NgnStringUtils.isNullOrEmpty(realm)) {
			Log.d(TAG, "no SIP account to register");
			mRegistered = false;
			broadcastEvent(NgnRegistrationEventTypes.REGISTRATION_NOK);
			return false;
		}

		if (mSipStack == null) {
			mSipStack = new NgnSipStack();
		}
		mSipStack.start();
		mRegistered = true;
		Log.d(TAG, "registered " + impu);
		broadcastEvent(NgnRegistrationEventTypes.REGISTRATION_OK);
		return true;
	}

	@Override
	public synchronized boolean unRegister() {
		if (!isRegistered()) {
			return false;
		}
		broadcastEvent(NgnRegistrationEventTypes.UNREGISTRATION_INPROGRESS);
		mRegistered = false;
		mSipStack.stop();
		broadcastEvent(NgnRegistrationEventTypes.UNREGISTRATION_OK);
		return true;
	}

	@Override
	public synchronized NgnSipStack getSipStack() {
		return mSipStack;
	}

	private void broadcastEvent(NgnRegistrationEventTypes type) {
		final Intent intent = new Intent(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
		intent.putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnRegistrationEventArgs(type));
		NgnApplication.getContext().sendBroadcast(intent);
	}
}
