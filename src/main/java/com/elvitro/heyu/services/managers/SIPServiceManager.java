/*
 * Builds the connection, messages and calls managers once, all sharing one context and engine, and
 * hands them out through the service AIDL stub. Each getter returns the same instance on every
 * call, so callers share one manager per area.
 */
package com.elvitro.heyu.services.managers;

import android.content.Context;
import android.os.RemoteException;

import com.elvitro.heyu.services.aidls.SIPCallsInterface;
import com.elvitro.heyu.services.aidls.SIPConnectionInterface;
import com.elvitro.heyu.services.aidls.SIPMessagesInterface;
import com.elvitro.heyu.services.aidls.SIPServiceInterface;
import com.gartevex.connect.Engine;

public class SIPServiceManager extends SIPServiceInterface.Stub {
	
	private SIPConnectionManager mSipConnectionManager;
	private SIPMessagesManager mSipMessagesManager;
	private SIPCallsManager mSipCallsManager;

	public SIPServiceManager(Context context, Engine engine)
	{
		mSipConnectionManager = new SIPConnectionManager(context, engine);
		mSipMessagesManager = new SIPMessagesManager(context, engine);
		mSipCallsManager = new SIPCallsManager(context, engine);
	}
	
	@Override
	public SIPConnectionInterface getSipConnectionManager() throws RemoteException {
		return mSipConnectionManager;
	}

	@Override
	public SIPMessagesInterface getSipMessagesManager() throws RemoteException {
		return mSipMessagesManager;
	}
	
	@Override
	public SIPCallsInterface getSipCallsManager() throws RemoteException {
		return mSipCallsManager;
	}
}
