/*
 * Runs background work as a bounded, prioritised queue and relays each result to the component
 * that asked for it. A KEY_NEW_TASK command queues its extras bundle, and putTasksToQueue starts
 * an ExecutorThread for the highest STATUS bundles while fewer than three are live; a
 * KEY_TASK_COMPLETE command frees a slot, broadcasts the result to the action named in its SOURCE
 * extra and starts more work. Results are held in savedBundles while the screen is off or the
 * phone rings, then sent in arrival order when the screen turns on or the call ends. The service
 * also follows SIP registration to hold or release a power lock and to trigger message resending.
 */
package com.gartevex.connect.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.elvitro.heyu.R;
import com.gartevex.connect.Connect;
import com.gartevex.connect.Engine;
import com.gartevex.connect.utils.ConnectUtils;
import com.gartevex.connect.utils.ConnectionMonitorThread;

import com.gartevex.connect.utils.ExecutorThread;
import com.gartevex.connect.utils.RequestMethods;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.PriorityQueue;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;

/*
 * starts task as router based on STATUS value
 */
public class ConnectService extends Service {
										 
	private static final String TAG = ConnectService.class.getCanonicalName();
	/**
	 * STATUS values: higher numbers are polled first, so a FOREGROUND_TASK (2) starts before a
	 * BACKGROUND_TASK (1) queued earlier.
	 */
	public static final int FOREGROUND_TASK = 2;
	public static final int BACKGROUND_TASK = 1;
	private static final int MAX_LIVE_THREAD_COUNT = 3;
	public static final String SOURCE = "source";
	public static final String STATUS = "status";
	public static final String KEY_NEW_TASK = "ph.com.voyager.connect.NEW_TASK";
	public static final String KEY_TASK_COMPLETE = "ph.com.voyager.connect.TASK_COMPLETE";
	public static final String START = "ph.com.voyager.connect.START";

	private PriorityQueue<Bundle> taskQueue;
	private PriorityComparator statusComparator;

	/**
	 * Counts ExecutorThreads started and not yet matched by a KEY_TASK_COMPLETE command;
	 * onStartCommand, putTasksToQueue and the registered receivers all run on the main thread, so
	 * this counter, taskQueue and savedBundles are touched there by the methods of this class.
	 */
	private int liveThreadCount;
	
	protected boolean isScreenOff = false;
	protected ArrayList<Bundle> savedBundles; // completed tasks held back while the screen is off

	private DefaultHttpClient httpClient;
	private ThreadSafeClientConnManager threadedConnManager;

	private ConnectionMonitorThread connectionMonitorThread;

	private BroadcastReceiver sipReceiver;
	private BroadcastReceiver screenWatcher;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initializeHttpResources();
		statusComparator = new PriorityComparator();
		taskQueue = new PriorityQueue<Bundle>(10, statusComparator);
		liveThreadCount = 0;
		savedBundles = new ArrayList<Bundle>();
		sipReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				NgnEngine engine = Engine.getInstance();

				// Runs for every registration broadcast, before the event type is checked, so the
				// power lock follows the current registration state whatever the event was.
				if (engine.getSipService().isRegistered()) {
					Connect.acquirePowerLock();
				} else {
					Connect.releasePowerLock();
				}
				
				// Registration Event
				if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)) {
					Log.d(TAG, "registration intent handled");
					final NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
					if (args == null) {
						Log.e(TAG, "Invalid event args");
						return;
					}
					
					// After a successful registration, starts whichever service in this package
					// handles the RESEND_MESSAGES action.
					if (args.getEventType() == NgnRegistrationEventTypes.REGISTRATION_OK) {
						Intent intent2 = new Intent("ph.com.voyager.connect.RESEND_MESSAGES").setPackage(getPackageName());
						startService(intent2);
					} 
				}
			}
		};
		screenWatcher = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				
				// A ringing call counts as screen off and a return to idle counts as screen on, so
				// results are also held back during an incoming call.
				if (Intent.ACTION_SCREEN_OFF.equals(action) || (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action) && intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_RINGING))) {
					isScreenOff = true;
				} else if (Intent.ACTION_SCREEN_ON.equals(action) || (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action) && intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_IDLE))) {
					isScreenOff = false;
					
					Log.d(TAG, "Screen on detected");
					// if logged in or sign out
					if (ConnectUtils.isLoggedIn(context) || ConnectUtils.isSignedOut(context)) {
						// check if has nvs credentials
						Bundle nvsSavedCred = ConnectUtils.getNVSCredentials(context);
				
						String username = nvsSavedCred.getString("nvs_username");
						String password = nvsSavedCred.getString("nvs_password");
	
						boolean hasCustomLogin = ConnectUtils.hasCustomSipLogin(context);
						// The lock check runs only with a custom SIP login, or with both the
						// stored NVS username and password non-empty.
						if (hasCustomLogin || !(username == null || "".equals(username)) && !(password == null || "".equals(password))) {
							NgnEngine engine = Engine.getInstance();
	
							if (engine.getSipService().isRegistered()) {
								Connect.acquirePowerLock();
							} else {
								Connect.releasePowerLock();
							}
						}                            
					}
					
					// Sends held results oldest first, each to the action in its own SOURCE extra.
					while (savedBundles.size() > 0) {
						Log.d(TAG, "sending savedBundles");
						
						Bundle savedBundle = savedBundles.remove(0);
						Intent i = new Intent(savedBundle.getString(SOURCE));
						i.putExtras(savedBundle);
						sendBroadcast(i);
					}
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		registerReceiver(screenWatcher, intentFilter);

		IntentFilter intentFilter2 = new IntentFilter();
		intentFilter2.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
		registerReceiver(sipReceiver, intentFilter2);
	}

	protected void initializeHttpResources() {
		final HttpParams mHttpParams = new BasicHttpParams();
		// The timeout string resource is parsed as milliseconds for both connect and socket read
		// timeouts; a non-numeric value throws NumberFormatException and stops onCreate.
		HttpConnectionParams.setConnectionTimeout(mHttpParams, Integer.parseInt(getString(R.string.timeout)));
		HttpConnectionParams.setSoTimeout(mHttpParams, Integer.parseInt(getString(R.string.timeout)));
		HttpConnectionParams.setStaleCheckingEnabled(mHttpParams, true);

		final Scheme sch = new Scheme("http", new PlainSocketFactory(), RequestMethods.getPort(0));
		final Scheme sch8081 = new Scheme("https", SSLSocketFactory.getSocketFactory(), RequestMethods.getPort(0));

		final SchemeRegistry mSchemeRegistry = new SchemeRegistry();
		mSchemeRegistry.register(sch);
		mSchemeRegistry.register(sch8081);

		// The thread-safe manager lets several ExecutorThreads use the one shared httpClient at
		// the same time.
		threadedConnManager = new ThreadSafeClientConnManager(mHttpParams, mSchemeRegistry);
		httpClient = new DefaultHttpClient(threadedConnManager, mHttpParams);

		
		Log.d(TAG, "Init connection monitor");

		// The monitor gets the same manager and is shut down before it in onDestroy.
		connectionMonitorThread = new ConnectionMonitorThread(threadedConnManager);
		connectionMonitorThread.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "invoked onStartCommand");
		// A null intent, as on a sticky restart, is ignored; START_STICKY asks the system to
		// recreate the service after it is killed.
		if (intent != null) {
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();
			Log.d(TAG, "action = " + action);
			if (KEY_NEW_TASK.equals(action)) {
				taskQueue.offer(bundle);
				putTasksToQueue();
			} else if (KEY_TASK_COMPLETE.equals(action)) {
				// Frees one of the three worker slots before putTasksToQueue below starts more
				// queued tasks.
				liveThreadCount--;

				if (isScreenOff) {
					savedBundles.add(bundle);
				} else {
					Intent i = new Intent(bundle.getString(SOURCE));
				    i.putExtras(bundle);
					sendBroadcast(i);
				}

				putTasksToQueue();
			} else if (START.equals(action)) {
				// Do nothing, just for start_sticky mechanism
				Log.d(TAG, "Service start command");
			}
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(screenWatcher);
		unregisterReceiver(sipReceiver);
		
		// Failures while shutting down are logged so they do not propagate out of onDestroy.
		try {
			Log.d(TAG, "Destroying RestService");
			connectionMonitorThread.shutdown();
			
			Log.d(TAG, "Shutting down connection manager");
			threadedConnManager.shutdown();
		} catch (NullPointerException npe) {
			Log.d(TAG, "What went null?");
		} catch (Exception e) {
			Log.d(TAG, "Something went wrong?");
		}
		
	}

	private void putTasksToQueue() {
		// Example: with two live threads and five queued bundles, one bundle is polled and
		// started, leaving four queued until a completion frees a slot.
		while (liveThreadCount < MAX_LIVE_THREAD_COUNT && taskQueue.size() > 0) {
			liveThreadCount++;
			Log.d(TAG, "before removing. pq size = " + taskQueue.size());
			
			Bundle nextBundle = taskQueue.poll();
			Log.d(TAG, "next bundle status = " + nextBundle.getInt(STATUS));
			new ExecutorThread(this, nextBundle, httpClient).start();
			
			Log.d(TAG, "after removing. pq size = " + taskQueue.size());
		}
	}
	
	static class PriorityComparator implements Comparator<Bundle> {
		@Override
		public int compare(Bundle lhs, Bundle rhs) {
			int lhsP = lhs.getInt(STATUS);
			int rhsP = rhs.getInt(STATUS);
			
			// Reverses natural order: compare(2, 1) returns -1, so the PriorityQueue, a min-heap,
			// hands out the largest STATUS first; equal statuses come out in no defined order.
			return (lhsP < rhsP) ? 1 : (lhsP > rhsP) ? -1 : 0;
		}
	}
}
