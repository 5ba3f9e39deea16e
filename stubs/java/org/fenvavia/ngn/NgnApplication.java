// Stand-in for the SIP engine's application base: hands out the application context, its system
// services and a partial wake lock. It knows no device quirks (no buggy-sensor or Telpad list).
package org.fenvavia.ngn;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.PowerManager;
import android.view.Display;
import android.view.WindowManager;

public class NgnApplication extends Application {
	private static NgnApplication sInstance;
	private static PowerManager.WakeLock sPowerLock;

	public NgnApplication() {
		// Set here, not in onCreate: subclasses do work before calling super.onCreate().
		sInstance = this;
	}

	public static Context getContext() {
		return sInstance;
	}

	public static KeyguardManager getKeyguardManager() {
		return (KeyguardManager) sInstance.getSystemService(Context.KEYGUARD_SERVICE);
	}

	public static PowerManager getPowerManager() {
		return (PowerManager) sInstance.getSystemService(Context.POWER_SERVICE);
	}

	public static SensorManager getSensorManager() {
		return (SensorManager) sInstance.getSystemService(Context.SENSOR_SERVICE);
	}

	public static AudioManager getAudioManager() {
		return (AudioManager) sInstance.getSystemService(Context.AUDIO_SERVICE);
	}

	public static Display getDefaultDisplay() {
		return ((WindowManager) sInstance.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	public static boolean isBuggyProximitySensor() {
		return false;
	}

	public static boolean isTelpad() {
		return false;
	}

	public static synchronized boolean acquirePowerLock() {
		if (sPowerLock == null) {
			sPowerLock = getPowerManager().newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, NgnApplication.class.getName());
		}
		if (!sPowerLock.isHeld()) {
			sPowerLock.acquire();
		}
		return sPowerLock.isHeld();
	}

	public static synchronized boolean releasePowerLock() {
		if (sPowerLock != null && sPowerLock.isHeld()) {
			sPowerLock.release();
		}
		return true;
	}
}
