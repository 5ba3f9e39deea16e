/*
 * Routes call audio to a Bluetooth headset. start registers a receiver for headset connection and
 * SCO audio broadcasts and asks for the headset profile proxy. The proxy callback picks up a
 * headset that is already connected, and the receiver follows later connects and disconnects. A
 * headset connect requests the SCO link. Audio is switched to SCO only when the SCO broadcast
 * reports CONNECTED, and the subclass hears of each change. stop undoes all of this and resets
 * every flag, so start can be called again.
 */
package com.gartevex.connect.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import java.util.List;

/**
 * Routes call audio to a connected Bluetooth headset over SCO while started, and reports headset
 * and SCO audio changes to the subclass.
 */
public abstract class BluetoothHeadsetUtils {

	private static final String TAG = BluetoothHeadsetUtils.class.getSimpleName();

	private final Context mContext;
	private final AudioManager mAudioManager;
	private final BluetoothAdapter mBluetoothAdapter;
	private BluetoothHeadset mBluetoothHeadset;
	/**
	 * The headset audio is routed to, or null. When it is set, stop tears SCO down and a
	 * disconnect broadcast is acted on.
	 */
	private BluetoothDevice mConnectedHeadset;
	/**
	 * Set only once SCO audio reports CONNECTED, so an initial DISCONNECTED broadcast does not
	 * reach onScoAudioDisconnected.
	 */
	private boolean mIsOnHeadsetSco;
	/**
	 * Keeps stop from unregistering a receiver that was never registered, and lets a proxy that
	 * arrives after stop close itself.
	 */
	private boolean mIsStarted;

	public BluetoothHeadsetUtils(Context context) {
		mContext = context;
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Returns false when the device has no Bluetooth or cannot use SCO outside a phone call.
	 */
	public boolean start() {
		// Without off-call SCO, audio can't go to the headset during a VoIP call. Nothing is
		// registered in that case, and a later stop returns at once.
		if (mBluetoothAdapter == null || !mAudioManager.isBluetoothScoAvailableOffCall())
			return false;
		IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		mContext.registerReceiver(mHeadsetReceiver, filter);
		// Set before the proxy request because onServiceConnected checks it, and the callback may
		// arrive at any time after the request.
		mIsStarted = true;
		// The request is asynchronous; the proxy arrives in mProfileListener.onServiceConnected.
		mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.HEADSET);
		return true;
	}

	public void stop() {
		if (!mIsStarted)
			return;
		mIsStarted = false;
		mContext.unregisterReceiver(mHeadsetReceiver);
		// SCO was only requested if a headset had connected.
		if (mConnectedHeadset != null)
			stopSco();
		if (mBluetoothHeadset != null) {
			mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
			mBluetoothHeadset = null;
		}
		mConnectedHeadset = null;
		mIsOnHeadsetSco = false;
	}

	public abstract void onScoAudioDisconnected();

	public abstract void onScoAudioConnected();

	public abstract void onHeadsetDisconnected();

	public abstract void onHeadsetConnected();

	private void startSco() {
		mAudioManager.startBluetoothSco();
	}

	private void stopSco() {
		// Routing is switched off before the link is stopped, so audio leaves the SCO path first.
		mAudioManager.setBluetoothScoOn(false);
		mAudioManager.stopBluetoothSco();
	}

	private void headsetConnected(BluetoothDevice device) {
		Log.d(TAG, "headset connected: " + device);
		mConnectedHeadset = device;
		// startBluetoothSco only starts bringing the link up. Audio is routed only when the
		// SCO_AUDIO_STATE_UPDATED broadcast reports CONNECTED.
		startSco();
		onHeadsetConnected();
	}

	private final BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			// The proxy can arrive after stop has run. It is closed here so it isn't kept, and no
			// headset state is set again.
			if (!mIsStarted) {
				mBluetoothAdapter.closeProfileProxy(profile, proxy);
				return;
			}
			mBluetoothHeadset = (BluetoothHeadset) proxy;
			List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
			// Only the first connected device is used. The null check skips it if the receiver has
			// already reported a connect, so SCO is not requested twice.
			if (!devices.isEmpty() && mConnectedHeadset == null)
				headsetConnected(devices.get(0));
		}

		@Override
		public void onServiceDisconnected(int profile) {
			// The connected headset stays recorded; only the proxy is gone.
			mBluetoothHeadset = null;
		}
	};

	private final BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
				// A missing extra counts as DISCONNECTED, which only acts if a headset is
				// recorded.
				int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
				if (state == BluetoothProfile.STATE_CONNECTED) {
					// Every CONNECTED broadcast records the device and requests SCO again, even
					// when a headset is already recorded.
					headsetConnected((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
				} else if (state == BluetoothProfile.STATE_DISCONNECTED && mConnectedHeadset != null) {
					Log.d(TAG, "headset disconnected");
					stopSco();
					mConnectedHeadset = null;
					onHeadsetDisconnected();
				}
			} else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
				// A missing extra gives ERROR, which matches neither branch, so the broadcast is
				// ignored.
				int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
				if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
					mIsOnHeadsetSco = true;
					mAudioManager.setBluetoothScoOn(true);
					onScoAudioConnected();
				} else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED && mIsOnHeadsetSco) {
					mIsOnHeadsetSco = false;
					onScoAudioDisconnected();
				}
			}
		}
	};
}
