/*
 * Keeps one Smack XMPP connection to the IM server open for an Android service and exposes control
 * of it through an AIDL stub. The constructor builds the configuration and connection and calls
 * connect(), which opens the socket on a background thread. Smack then calls connectionCreated,
 * which attaches the packet manager and logs in through validateAuthentication and login. Closes
 * and connect failures go to falloverReconnect, which runs connect() again from a Timer after 10
 * s, or after a random 3–5 minutes once the server has reported a shutdown. A static kill-switch
 * flag is checked before each socket connect and login call; killSwitch sets it and disconnects,
 * and turnOffKillSwitch clears it and connects.
 */
package com.elvitro.heyu.services.managers;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.elvitro.heyu.BabbleIMApplication;
import com.elvitro.heyu.activities.registration.login.LoginActivity;
import com.elvitro.heyu.gcm.MyGCM;
import com.elvitro.heyu.services.ResendMessagesService;
import com.elvitro.heyu.services.aidls.IMConnectionInterface;
import com.elvitro.heyu.services.constants.IMBroadcastContants;
import com.elvitro.heyu.services.constants.IMConstants;
import com.elvitro.heyu.services.interfaces.PacketManager;
import com.elvitro.heyu.smack.packet.IMPacketFilter;
import com.gartevex.connect.utils.ConnectUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.math.RandomUtils;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;

/**
 * Serves as the AIDL binder stub, and also as Smack's listener for connection-established, close
 * and reconnection events on the connection it owns.
 */
public class IMConnectionManager extends IMConnectionInterface.Stub implements
		ConnectionListener, ConnectionCreationListener {

	private static final String TAG = IMConnectionManager.class.getSimpleName();
	
	private final static String SERVICE_NAME = IMConstants.IM_SERVICE_NAME;
	/**
	 * Static, so its value is shared by every instance in the process and survives resetConnection
	 * or a new manager.
	 */
	private static boolean killedViaKillSwitch = false;
	
	private PacketManager mPacketManager;
	private ConnectionConfiguration mConnectionConfig;
	private Connection mConnection;
	private PacketFilter mPacketFilter;
	/**
	 * Thread of the latest connect attempt; connect() checks it so only one attempt runs at a
	 * time.
	 */
	private Thread mConnectThread;
	private ConnectivityManager mConnectivityManager;
	
	/**
	 * At most one pending fallover task is kept; it is cancelled and purged from the timer's queue
	 * before a new one is scheduled or once the connection comes up.
	 */
	private TimerTask mReconnectTask; 
	private Timer mReconnectTimer = new Timer();
	/**
	 * Set after a "(system-shutdown)" close so the next fallover uses the random 3–5 minute delay;
	 * cleared when a connection is created or a reconnect succeeds.
	 */
	boolean randomizeReconnection = false;

	/**
	 * we create the connection here
	 */
	public IMConnectionManager(PacketManager packetManager) {
		mPacketManager = packetManager;
		final String host = ((BabbleIMApplication) mPacketManager.getContext().getApplicationContext()).getHost();
		final int port = ((BabbleIMApplication) mPacketManager.getContext().getApplicationContext()).getPort();

		Log.i(TAG, "host: " + host);

		// A negative interval turns off Smack's keep-alive pings, so a dead socket is only noticed
		// through read errors or close callbacks.
		SmackConfiguration.setKeepAliveInterval(-1);
		SmackConfiguration.setLocalSocks5ProxyEnabled(false);

		// set config info
		mConnectionConfig = new ConnectionConfiguration(host, port, SERVICE_NAME);
		mConnectionConfig.setServiceName(IMConstants.IM_SERVICE_NAME);
		mConnectionConfig.setSendPresence(true);
		mConnectionConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		mConnectionConfig.setDebuggerEnabled(false);
		// Smack's own reconnection is switched off in this config; recovery after a close goes
		// through falloverReconnect.
		mConnectionConfig.setReconnectionAllowed(false);
		mConnectionConfig.setRosterLoadedAtLogin(false);
		mConnectionConfig.setEntityCaps(false);

		// create the filter
		mPacketFilter = new IMPacketFilter();

		// create the connection
		mConnection = new XMPPConnection(mConnectionConfig);
		// The established-connection listener is static in Smack, so connectionCreated fires when
		// the socket of this connection comes up.
		Connection.addConnectionCreationListener(this);

		// initiate connection here
		try {
			// The constructor starts connecting at once; a RemoteException is only logged.
			connect();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void resetConnection() throws RemoteException {
		final String host = ((BabbleIMApplication) mPacketManager.getContext().getApplicationContext()).getHost();
		final int port = ((BabbleIMApplication) mPacketManager.getContext().getApplicationContext()).getPort();

		Log.i(TAG, "resetting connection to: " + host + ": " + port);
		
		// The connection listener is removed before disconnecting, so closing the old connection
		// does not reach connectionClosed and schedule a fallover reconnect against the connection
		// being replaced.
		mConnection.removeConnectionListener(this);
		mConnection.removePacketListener(mPacketManager);
		mConnection.disconnect();
		
		// The configuration is rebuilt with the current host and port; the settings are the same
		// as in the constructor.
		mConnectionConfig = new ConnectionConfiguration(host, port, SERVICE_NAME);
		mConnectionConfig.setServiceName(IMConstants.IM_SERVICE_NAME);
		mConnectionConfig.setSendPresence(true);
		mConnectionConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		mConnectionConfig.setDebuggerEnabled(false);
		mConnectionConfig.setReconnectionAllowed(false);
		mConnectionConfig.setRosterLoadedAtLogin(false);
		mConnectionConfig.setEntityCaps(false);
		
		mPacketFilter = new IMPacketFilter();

		// create the connection
		mConnection = new XMPPConnection(mConnectionConfig);
		Connection.addConnectionCreationListener(this);

		// initiate connection here
		try {
			// Clearing the kill switch is part of a reset, so a manager stopped by killSwitch
			// connects again here.
			turnOffKillSwitch();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This is the connection of the XMPP connection
	 * Executed in a thread
	 */
	public synchronized void connect() throws RemoteException {

		// Outside the allowed region no socket is opened; listeners get a disconnected status and
		// the geoblock notice instead.
		if(!((BabbleIMApplication) mPacketManager.getContext().getApplicationContext()).isInPh()) {
			Log.i(TAG,"IP is not in PH, not connecting...");
			mPacketManager.sendBroadcast(IMBroadcastContants.IM_DISCONNECTING_SUCCESS);
			mPacketManager.sendGeoblockedNotif();
			return;
		}
		
		// Without a stored password there is nothing to log in with, so the connect is skipped and
		// a disconnected status is sent.
		if(((BabbleIMApplication) mPacketManager.getContext().getApplicationContext()).getPassword() == null) {
			mPacketManager.sendBroadcast(IMBroadcastContants.IM_DISCONNECTING_SUCCESS);
			return;
		}
		// a connect under way: a second one would open another socket on the same connection
		if (mConnectThread != null && mConnectThread.isAlive()) return;
		
		// When not connected, the thread only opens the socket, and the login then comes from
		// connectionCreated. When already connected, it logs in directly.
		mConnectThread = new Thread(new Runnable() {
			public void run() {
				try {
					if (!mConnection.isConnected()) {
						// With the kill switch on, the thread ends without connecting or
						// broadcasting.
						if (!killedViaKillSwitch) {
							Log.i(TAG, "not connected. connecting...");
							mConnection.connect();
							// broadcast status
							mPacketManager.sendBroadcast(IMBroadcastContants.IM_CONNECTING_SUCCESS);
						}
					} else {
						// we are already connected, try to authenticate we are not already logged in
						mPacketManager.notify("Already Connected");
						mPacketManager.sendBroadcast(IMBroadcastContants.IM_CONNECTING_SUCCESS);
						
						// The socket is already open, so only authentication is left; login itself
						// reports success at once when the session is already authenticated.
						String username = ((BabbleIMApplication) mPacketManager.getContext().getApplicationContext()).getUsername();
						String pw =  ((BabbleIMApplication) mPacketManager.getContext().getApplicationContext()).getPassword();
						
						Log.i(TAG, "connecting... " + username);
						
						try {
							if (!killedViaKillSwitch) {
								login(username, pw);
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				} catch (NullPointerException e)  {
					// All four failure kinds are handled alike: a failed status is broadcast and a
					// retry is scheduled through falloverReconnect.
					Log.d(TAG, "Connecting failed due to a NullPointerException: " + e.getMessage());
					mPacketManager.sendBroadcast(IMBroadcastContants.IM_CONNECTING_FAILED);
					e.printStackTrace();
					falloverReconnect();
				} catch (XMPPException e) {
					Log.d(TAG, "Connecting failed due to an XMPPException: " + e.getMessage());
					mPacketManager.sendBroadcast(IMBroadcastContants.IM_CONNECTING_FAILED);
					e.printStackTrace();
					falloverReconnect();
				} catch (IllegalStateException e) {
					Log.d(TAG, "Connecting failed due to an IllegalStateException: " + e.getMessage());
					mPacketManager.sendBroadcast(IMBroadcastContants.IM_CONNECTING_FAILED);
					e.printStackTrace();
					falloverReconnect();
				} catch (IllegalThreadStateException e) {
					Log.d(TAG, "Connecting failed due to an IllegalThreadStateException: " + e.getMessage());
					mPacketManager.sendBroadcast(IMBroadcastContants.IM_CONNECTING_FAILED);
					e.printStackTrace();
					falloverReconnect();
				}
			}
		});

		mConnectThread.start();
	}

	/**
	 * Does nothing when the socket is already closed, so no disconnected status is sent in that
	 * case. With the listener attached, the close also reaches connectionClosed.
	 */
	public void disconnect() throws RemoteException {
		if (mConnection.isConnected()) {
			mConnection.disconnect();
			Log.d(TAG, "Disconnecting");
			mPacketManager.sendBroadcast(IMBroadcastContants.IM_DISCONNECTING_SUCCESS);
		}
	}

	public boolean isConnected() throws RemoteException {
		return mConnection.isConnected();
	}

	public boolean isAuthenticated() {
		return mConnection.isAuthenticated();
	}

	/**
	 * is called when a connection is established
	 * 
	 */
	public void connectionCreated(Connection connection) {
		Log.d(TAG, "Connection created");

		// A live connection makes the pending fallover retry pointless, so it is cancelled.
		if (mReconnectTask != null) {
			// Reconnecting automatically, Fallover reconnecting stopped
			mReconnectTask.cancel();
			mReconnectTimer.purge();
		}
		randomizeReconnection = false;

		// re-register the packet manager as packet listener
		mConnection.removePacketListener(mPacketManager);
		// The packet manager is removed before it is added, so repeated callbacks leave one
		// registration with the current filter.
		mConnection.addPacketListener(mPacketManager, mPacketFilter);

		// we add listeners that we will be using
		mConnection.addConnectionListener(this);

		// add to our packet listener
		mPacketManager.setConnection(connection);
		
		mPacketManager.notify("Connected");

		// If the kill switch was set while connecting, the new socket is closed straight away
		// instead of logging in.
		if (killedViaKillSwitch) {
			try {
				disconnect();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			validateAuthentication();
			
			mPacketManager.getBabbleApplication().startActivityTransitionTimer();
		}
	}

	/**
	 * A normal close still schedules a fallover retry; with the kill switch on, falloverReconnect
	 * only broadcasts the disconnected status.
	 */
	public void connectionClosed() {
		Log.d(TAG, "connectionClosed");
		mPacketManager.notify(1);
		mPacketManager.sendBroadcast(IMBroadcastContants.IM_DISCONNECTING_SUCCESS);
		Log.d(TAG, "Connection was Closed normally");
		falloverReconnect();
	}

	public void connectionClosedOnError(final Exception e) {
		mPacketManager.notify(2);
		mPacketManager.sendBroadcast(IMBroadcastContants.IM_DISCONNECTING_SUCCESS);
		Log.d(TAG, "Connection was Closed on error: " + e.getMessage());
		
		// A server shutdown makes clients reconnect at random delays instead of after the fixed 10
		// s.
		if (e.getMessage() != null && e.getMessage().contains("(system-shutdown)")) {
			randomizeReconnection = true;
		}

		if (e instanceof XMPPException) {
			Log.d(TAG, "Connection was Closed on error: " + ((XMPPException) e).getMessage());

			// The session was replaced by a login elsewhere. Credentials, token, registration
			// result and the GCM submitted flag are cleared, and the kill switch is set before the
			// disconnect so no retry follows. The user is then sent to LoginActivity after a kick
			// broadcast, and SIP is unregistered.
			if (((XMPPException) e).getMessage() != null
					&& ((XMPPException) e).getMessage().contains("Replaced by new connection")) {
				((BabbleIMApplication) mPacketManager.getContext().getApplicationContext()).setPassword(null);
				((BabbleIMApplication) mPacketManager.getContext().getApplicationContext()).setToken(null);
				((BabbleIMApplication) mPacketManager.getContext().getApplicationContext()).setRegResult(null);
				MyGCM.setIsRegSubmitted(mPacketManager.getContext(), false);
				
				try {
					killSwitch();
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
				
				mPacketManager.sendConnectivityNotification("Your account has been logged in to different device");
				Intent intent = new Intent(mPacketManager.getContext(), LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        mPacketManager.getContext().sendBroadcast(new Intent("com.elvitro.heyu.ACTION_KICK"));
		        mPacketManager.getContext().startActivity(intent);
				mConnection.disconnect();
				ConnectUtils.doSipUnRegister();
			} else {
				e.printStackTrace();
				falloverReconnect();
			}
			
		} else {
			e.printStackTrace();
			falloverReconnect();
		}

	}
	
	/**
	 * Base of 180000 ms plus RandomUtils.nextInt(120000), which is 0 to 119999, gives 3 minutes up
	 * to just under 5. For example, a random value of 45000 yields 225000 ms.
	 */
	private int getRandomReconnectInterval() {
		Log.d(TAG, "randomize interval");
		int mTime = 1000 * 60 * 3;
		mTime += RandomUtils.nextInt(1000 * 60 * 2);
		return mTime;
	}
	
	/**
	 * Reconnecting automatically Fallover reconnect
	 * 
	 */
	private void falloverReconnect() {
		// The connectivity service is looked up once and then cached.
		if (mConnectivityManager == null) {
			mConnectivityManager = (ConnectivityManager) mPacketManager.getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
		// Retries are only scheduled while a network is connected or connecting; otherwise a
		// disconnected status is broadcast and no timer is set.
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			if (killedViaKillSwitch) {
				Log.d(TAG, "Killed via kill switch, stop trying to connect");
				mPacketManager.sendBroadcast(IMBroadcastContants.IM_DISCONNECTING_SUCCESS);
			} else {
				if (mReconnectTask != null) {
					// cancel any pending reconnect before scheduling a new one
					mReconnectTask.cancel();
					mReconnectTimer.purge();
				}
				
				// The task checks the kill switch again when it fires, because it may have been
				// set during the delay.
				mReconnectTask = new TimerTask() {
					@Override
					public void run() {
						Log.d(TAG, "Fallover Reconnecting");
						try {
							if (!killedViaKillSwitch) {
								connect();
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				};
				Log.d(TAG, "Fallover reconnect started");
				try {
					// Timer.schedule throws IllegalStateException if the timer was cancelled or
					// the task was already scheduled; it is only logged, so no retry is queued.
					mReconnectTimer.schedule(mReconnectTask, randomizeReconnection ? getRandomReconnectInterval() : 10000);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		} else {
			Log.d(TAG, "No Connectivity, stop trying to connect");
			mPacketManager.sendBroadcast(IMBroadcastContants.IM_DISCONNECTING_SUCCESS);
		}
	}

	/**
	 * Reconnection Manager calls this when it starts reconnecting automatically	
	 */
	public void reconnectingIn(int seconds) {
		// Smack's own reconnection and the fallover timer must not both run, so the fallover task
		// is cancelled and dropped.
		if (mReconnectTask != null) {
			// Reconnecting automatically, Fallover reconnecting stopped
			Log.d(TAG, "Reconnecting automatically, Fallover reconnecting stopped");
			mReconnectTask.cancel();
			mReconnectTimer.purge();
			mReconnectTask = null;
		}
	}

	/**
	 * Only reports the disconnected status; no fallover retry is scheduled from here.
	 */
	public void reconnectionFailed(Exception e) {
		Log.d(TAG, "reconnectionFailed");
		mPacketManager.sendBroadcast(IMBroadcastContants.IM_DISCONNECTING_SUCCESS);
	}

	public void reconnectionSuccessful() {
		Log.d(TAG, "reconnectionSuccessful");

		mPacketManager.sendBroadcast(IMBroadcastContants.IM_CONNECTING_SUCCESS);

		mPacketManager.notify("Reconnected");
		
		// After a successful reconnect, later retries go back to the fixed 10 s delay.
		randomizeReconnection = false;

		// If the kill switch was set meanwhile, the restored socket is closed instead of logging
		// in.
		if (killedViaKillSwitch) {
			try {
				disconnect();
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
		} else {
			// try to authenticate
			validateAuthentication();
		}
	}

	/**
	 * This is called by the connectionCreated, reconnectionSuccessful
	 * this are the events fired by the XMPPConnections that deals with connection errors
	 */
	private void validateAuthentication() {
		// If not yet authenticated, logs in with the stored username and password. Otherwise it
		// only reports login success and sets the wake flag.
		if (mConnection != null) {
			if (!mConnection.isAuthenticated()) {
				String username = ((BabbleIMApplication) mPacketManager.getContext().getApplicationContext()).getUsername();
				String pw =  ((BabbleIMApplication) mPacketManager.getContext().getApplicationContext()).getPassword();

				try {
					if (!killedViaKillSwitch) {
						login(username, pw);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				} 
			} else {
				mPacketManager.sendBroadcast(IMBroadcastContants.IM_LOGING_IN_SUCCESS);

				((BabbleIMApplication) mPacketManager.getContext().getApplicationContext()).setIsWakeSuccessful(true);
			}
		}
	}

	/**
	 * Returns at once; authentication runs on a new thread. Empty account or password broadcasts a
	 * login failure. An already authenticated session reports success synchronously and starts
	 * ResendMessagesService.
	 */
	@Override
	public void login(final String account, final String pw) throws RemoteException {
		
		if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(pw)) {
			if (!mConnection.isAuthenticated()) {
				Log.d(TAG, "logging in " + account);
				
				new Thread(new Runnable() {
					public void run() {
						try {
							// The state is checked again on the worker thread, because the socket
							// may have closed or logged in since the check in the caller.
							if (mConnection.isConnected()) {
								if (!mConnection.isAuthenticated()) {
									mPacketManager.sendBroadcast(IMBroadcastContants.IM_LOGING_IN);
	
									String token = ((BabbleIMApplication) mPacketManager.getContext().getApplicationContext()).getToken();
										
									// A stored token is preferred and sent with the X-YAP-TOKEN
									// mechanism; the password is used only when no token is
									// stored.
									if (token != null) {
										if (!killedViaKillSwitch) {
											mConnection.login(account, token, IMConstants.IM_RESOURCE, "X-YAP-TOKEN");
										}
									} else {
										if (!killedViaKillSwitch) {
											mConnection.login(account, pw, IMConstants.IM_RESOURCE);
										}
									}

									mPacketManager.sendBroadcast(IMBroadcastContants.IM_LOGING_IN_SUCCESS);
									((BabbleIMApplication) mPacketManager.getContext().getApplicationContext()).setIsWakeSuccessful(true);
									mPacketManager.notify("Authentication Success");

									mPacketManager.getContext();
									mPacketManager.getConnection();

									Log.i(TAG, "starting service");
									// Resending queued messages starts only after authentication
									// has succeeded.
									Intent serviceIntent = new Intent(mPacketManager.getContext(), ResendMessagesService.class);
									mPacketManager.getContext().startService(serviceIntent);
								}
							}
						} catch (XMPPException e) {
							mPacketManager.sendBroadcast(IMBroadcastContants.IM_LOGING_IN_FAILED);
							Log.d(TAG, "Authentication failed:" + e.getMessage() + " \n " + e.getCause() + "\n " + e.getXMPPError());
							
							if (e.getMessage() != null) {
								// A token-mechanism error drops the stored token, so the next
								// attempt falls back to the password.
								if (e.getMessage().contains("X-YAP-TOKEN")) {
									((BabbleIMApplication) mPacketManager.getContext().getApplicationContext()).setToken(null);
								}
								
								Log.i(TAG, "failure message " + e.getMessage());
								String toasterMsg = "";
								boolean shouldLogout = false;
								// For account-inactive-12, shouldLogout stays false, so the else
								// branch below also runs: it disconnects, and connect() is skipped
								// because killSwitch has just set the flag.
								if (e.getMessage().contains("account-inactive-12")) {
									try {	
										((BabbleIMApplication) mPacketManager.getContext().getApplicationContext()).setToken(null);
										killSwitch();
										toasterMsg = "This account has been temporarily disabled. Please contact customer support";
										mPacketManager.sendConnectivityNotification(toasterMsg);
									} catch (RemoteException e1) {
										e1.printStackTrace();
									}
									
								} else if (e.getMessage().contains("account-inactive-13")) {
									shouldLogout = true;
									toasterMsg = "This account has been disabled. Please contact customer support";
									
								} else if (e.getMessage().equals("SASL authentication failed using mechanism DIGEST-MD5")) {
									shouldLogout = true;
									toasterMsg = "Your account has been logged in to different device";
									
								} else if (e.getMessage().equals("SASL authentication DIGEST-MD5 failed: not-authorized")) {
									shouldLogout = true;
									toasterMsg = "Your password has been changed. Please login using your new password";
								}
								
								// A forced logout clears token, password, registration result and
								// the GCM flag and sets the kill switch. It then shows the
								// message, broadcasts the kick, opens LoginActivity as a new task
								// and unregisters SIP.
								if (shouldLogout) {
									((BabbleIMApplication) mPacketManager.getContext().getApplicationContext()).setToken(null);
									((BabbleIMApplication) mPacketManager.getContext().getApplicationContext()).setPassword(null);
									((BabbleIMApplication) mPacketManager.getContext().getApplicationContext()).setRegResult(null);
									MyGCM.setIsRegSubmitted(mPacketManager.getContext(), false);
									
									try {
										killSwitch();
									} catch (RemoteException e1) {
										e1.printStackTrace();
									}
									
									mPacketManager.sendConnectivityNotification(toasterMsg);
									
									Intent intent = new Intent(mPacketManager.getContext(), LoginActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							        mPacketManager.getContext().sendBroadcast(new Intent("com.elvitro.heyu.ACTION_KICK"));
									mPacketManager.getContext().startActivity(intent);
									ConnectUtils.doSipUnRegister();
								} else {
									// Any other failure drops the socket and starts a fresh
									// connect, unless the kill switch is on.
									mConnection.disconnect();
									try {
										if (!killedViaKillSwitch) {
											connect();
										}
									} catch (RemoteException e1) {
										e1.printStackTrace();
									}
								}
							}
							
							e.printStackTrace();
						} catch (IllegalStateException e) {
							mPacketManager.sendBroadcast(IMBroadcastContants.IM_LOGING_IN_FAILED);
							Log.d(TAG, "Authentication failed:" + e.getMessage());
							e.printStackTrace();
							// Only this specific "Not connected to server." message leads to a
							// reconnect; other IllegalStateExceptions just report the failure.
							if ("Not connected to server.".equals(e.getMessage())) {
								mConnection.disconnect();
								try {
									if (!killedViaKillSwitch) {
										connect();
									}
								} catch (RemoteException e1) {
									e1.printStackTrace();
								}
							}
						} catch (NullPointerException e) {
							// A null pointer during login only reports failure and is not retried.
							mPacketManager.sendBroadcast(IMBroadcastContants.IM_LOGING_IN_FAILED);
							Log.d(TAG, "Authentication failed:" + e.getMessage());
							e.printStackTrace();
						}

					}
				}).start(); // start authentication
			} else {
				mPacketManager.sendBroadcast(IMBroadcastContants.IM_LOGING_IN_SUCCESS);
				((BabbleIMApplication) mPacketManager.getContext().getApplicationContext()).setIsWakeSuccessful(true);
				mPacketManager.notify("Login Success");
				Log.d(TAG, "Login Success");

				Intent serviceIntent = new Intent(mPacketManager.getContext(), ResendMessagesService.class);
				mPacketManager.getContext().startService(serviceIntent);
			}
		} else {
			// Reached when account or password is null or empty.
			mPacketManager.sendBroadcast(IMBroadcastContants.IM_LOGING_IN_FAILED);
		}
	}

	/**
	 * Lets binder clients start the same retry path used after a close.
	 */
	public void startFalloverReconnect() throws RemoteException {
		falloverReconnect();
	}

	public void killSwitch() throws RemoteException {
		// The flag is set before disconnecting, so the connectionClosed → falloverReconnect path
		// stops instead of scheduling a retry.
		killedViaKillSwitch = true;
		disconnect();
	}

	public void turnOffKillSwitch() throws RemoteException {
		// The flag is cleared before connect(), because the connect thread skips the socket
		// connect while it is set.
		killedViaKillSwitch = false;
		connect();
	}
}
