package com.elvitro.heyu.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.elvitro.heyu.AsyncSendUnsentInGroups;
import com.elvitro.heyu.AsyncSendUnsents;
import com.elvitro.heyu.services.aidls.IMServiceInterface;
import com.elvitro.heyu.services.interfaces.PacketManager;
import com.elvitro.heyu.services.managers.IMServiceManager;

/**
 * Started after each login: binds BabbleIMService and resends the stored unsent one-to-one and
 * group messages through AsyncSendUnsents and AsyncSendUnsentInGroups, then stops. Rows left when
 * the connection drops wait for the next login.
 */
public class ResendMessagesService extends Service {
	private static final String TAG = ResendMessagesService.class.getSimpleName();

	private boolean isBound = false;
	private PacketManager packetManager;

	ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// In the same process the binder is BabbleIMService's own IMServiceManager.
			packetManager = ((IMServiceManager) IMServiceInterface.Stub.asInterface(service)).getPacketManager();
			resend();
		}
	};

	private void resend() {
		Log.i(TAG, "resending unsent messages");
		new AsyncSendUnsents(packetManager).execute();
		new AsyncSendUnsentInGroups(packetManager).execute();
		stopSelf();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!isBound) {
			isBound = bindService(new Intent(this, BabbleIMService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		} else if (packetManager != null) {
			resend();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (isBound) {
			unbindService(mServiceConnection);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
