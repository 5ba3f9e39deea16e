/*
 * Exposes SIP registration over AIDL: login delegates to ConnectUtils, logout unregisters and
 * stops the stack, and login events tie the app's power lock to whether the service is registered.
 */
package com.elvitro.heyu.services.managers;

import android.content.Context;
import android.util.Log;

import com.elvitro.heyu.BabbleIMApplication;
import com.elvitro.heyu.services.aidls.SIPConnectionInterface;
import com.gartevex.connect.Engine;
import com.gartevex.connect.utils.ConnectUtils;

import org.fenvavia.ngn.services.INgnSipService;

public class SIPConnectionManager extends SIPConnectionInterface.Stub {
	private static final String TAG = SIPConnectionManager.class.getSimpleName();

	private INgnSipService mSipService;
	private Engine engine;
	private Context context;

	public SIPConnectionManager(Context context, Engine engine)
	{
		mSipService = engine.getSipService();
		
		this.engine = engine;
		this.context = context;
	}

	@Override
	public void sipLogin()
	{
		ConnectUtils.doSipRegister(context);
	}

	@Override
	public void sipLogout()
	{
		// With no stack, logout does nothing.
		if(mSipService.getSipStack() != null){
			if(mSipService.isRegistered()) {
				mSipService.unRegister();
			}
			
			// The stack is stopped even when it was not registered.
			mSipService.getSipStack().stop();
		}
	}
	
	@Override
	public void handleSipLoginEvent(boolean bTrying)
	{
		Log.d(TAG, "handle sip login event");
		
		// bTrying is ignored; the power lock is held while registered and released otherwise.
		if (mSipService.isRegistered()){
			BabbleIMApplication.acquirePowerLock();
			Log.d(TAG, "at handle sip login event, is registered");
		}else{
			BabbleIMApplication.releasePowerLock();
			Log.d(TAG, "at handle sip login event, not registered");
		}
	}
}
