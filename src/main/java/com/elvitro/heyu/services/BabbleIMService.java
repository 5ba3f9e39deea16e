package com.elvitro.heyu.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.elvitro.heyu.BabbleIMApplication;
import com.elvitro.heyu.ConversationActivity;
import com.elvitro.heyu.Manifest;
import com.elvitro.heyu.MultiUserConversationActivity;
import com.elvitro.heyu.R;
import com.elvitro.heyu.SyncAlarmHandler;
import com.elvitro.heyu.ViewPagerFragmentActivity;
import com.elvitro.heyu.activities.contacts.AsyncBuddyMatch;
import com.elvitro.heyu.activities.registration.login.LoginActivity;
import com.elvitro.heyu.adapter.StickerImageAdapter;
import com.elvitro.heyu.chatrooms.ChatroomConversationActivity;
import com.elvitro.heyu.dao.ChatroomMessagesDAO;
import com.elvitro.heyu.dao.ConversationsDAO;
import com.elvitro.heyu.dao.GroupsDAO;
import com.elvitro.heyu.dao.MessagesDAO;
import com.elvitro.heyu.dao.MultiUserMessagesDAO;
import com.elvitro.heyu.dao.NotificationsDAO;
import com.elvitro.heyu.dao.ParticipantsDAO;
import com.elvitro.heyu.dao.RosterDAO;
import com.elvitro.heyu.gcm.MyGCM;
import com.elvitro.heyu.services.aidls.IMServiceInterface;
import com.elvitro.heyu.services.aidls.SIPServiceInterface;
import com.elvitro.heyu.services.constants.IMBroadcastContants;
import com.elvitro.heyu.services.constants.IMConstants;
import com.elvitro.heyu.services.interfaces.PacketManager;
import com.elvitro.heyu.services.managers.IMServiceManager;
import com.elvitro.heyu.services.managers.SIPServiceManager;
import com.elvitro.heyu.smack.security.authentication.XYAPTokenMechanism;
import com.elvitro.heyu.utilities.ThumbnailUtil;
import com.gartevex.connect.Engine;
import com.gartevex.connect.utils.ConnectUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnMessagingEventArgs;
import org.fenvavia.ngn.events.NgnMsrpEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.MessageEventManager;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.DataForm;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.pubsub.Affiliation;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ph.com.calmebex.updater.UpdaterActivity;
import ph.com.calmebex.updater.UpdaterService;

public class BabbleIMService extends Service implements PacketManager {

	/**
	 * Current XMPP connection, stored by setConnection and read by getConnection, sendPacket and
	 * the connectivity receiver. It stays null until a connection is handed in, which is why
	 * sendPacket and the reconnect task test it before calling into it; sendBroadcast on login
	 * success reads it without a test, so that call needs a connection already set.
	 */
	private Connection mConnection = null;
	/**
	 * Each receiver field is created lazily in initializeBroadcastReceivers and unregistered in
	 * onDestroy. Keeping the instances in fields is what lets onDestroy pass the very same objects
	 * to unregisterReceiver; a fresh instance there would not match the registration.
	 */
	private ConnectivityChangeBroadcastReceiver mConnectivityReceiver = null;

	private SendAttachmentBroadcastReceiver mSendAttachmentBroadcastReceiver = null;
	private UpdateMandatoryBroadcastReceiver mUpdateMandatoryReceiver = null;
	private SleepModeBroadcastReceiver mSleepModeBroadcastReceiver = null;
	private StackStateChangeReceiver mStackStateChangeReceiver = null;
	private SipBroadcastReceiver mSipReceiver = null;

	private static final String TAG = BabbleIMService.class.getSimpleName();
	/**
	 * IM binder returned from onBind for every action except ACTION_SIP_SERVICE. The service also
	 * uses it internally to reach its connection, message, multi-user chat and chat room managers,
	 * so every handler below assumes onCreate has already built it.
	 */
	private IMServiceInterface.Stub imServiceManager;
	/**
	 * SIP binder returned from onBind for ACTION_SIP_SERVICE; SipBroadcastReceiver and
	 * StackStateChangeReceiver forward registration, message, MSRP and call events to its
	 * managers.
	 */
	private SIPServiceInterface.Stub sipServiceManager;

	/**
	 * Every notification from sendMessageNotification is posted with this one id and no tag, so
	 * each new message notification replaces the previous one instead of stacking up in the status
	 * bar.
	 */
	public static final int NOTIF_ID_MESSAGE = 2000;
	/**
	 * Fixed id for sendConnectivityNotification, so a new connectivity message replaces the one
	 * already shown.
	 */
	public static final int NOTIF_ID_CONNECTIVITY = 10008;

	/**
	 * Action that asks the service to send an attachment already stored in the database. The
	 * intent carries the packet id under ATTACHMENT_PACKET_ID and the chat type name under
	 * ATTACHMENT_CHAT_TYPE; SendAttachmentBroadcastReceiver reads both to find the row.
	 */
	public static String SEND_ATTACHMENT =
			"com.elvitro.heyu.services.SuperImService.SEND_ATTACHMENT";
	public static String ATTACHMENT_PACKET_ID =
			"com.elvitro.heyu.services.SuperImService.ATTACHMENT_PACKET_ID";
	public static String ATTACHMENT_CHAT_TYPE =
			"com.elvitro.heyu.services.SuperImService.ATTACHMENT_CHAT_TYPE";

	/**
	 * Action that makes UpdateMandatoryBroadcastReceiver read the updater status and, when the
	 * update is mandatory, stop the connection.
	 */
	public static String UPDATER_MANDATORY =
			"com.elvitro.heyu.REFRESH";
	public static String SMS_CHAT_RECEIVED =
			"android.provider.Telephony.SMS_RECEIVED";

	/**
	 * Action handled by SleepModeBroadcastReceiver, which turns on the connection manager's kill
	 * switch.
	 */
	public static String SLEEP_MODE_TRIGGERED =
			"com.voyagerinnovation.babble.SLEEP_MODE_TRIGGERED";
	/**
	 * onBind compares the binding intent's action only with ACTION_SIP_SERVICE; ACTION_IM_SERVICE,
	 * any other action or no action at all yields the IM binder.
	 */
	public static String ACTION_IM_SERVICE = "com.voyagerinnovation.IM_SERVICE";
	public static String ACTION_SIP_SERVICE = "com.voyagerinnovation.SIP_SERVICE";

	private static String defaultCountryIso = "PH";

	/**
	 * Full Wi-Fi lock acquired in onCreate and released in onDestroy, so Wi-Fi stays on for the
	 * whole life of the service rather than per connection.
	 */
	private WifiManager.WifiLock lock;

	/**
	 * Handler bound to the thread that creates it; onCreate and onStartCommand both run on the
	 * main thread, so posting to it moves toasts and room fetches onto that thread whatever thread
	 * the caller is on.
	 */
	private Handler mToastHandler;

	/**
	 * SIP engine singleton taken in onCreate and started there if it isn't running yet.
	 */
	private Engine mEngine;
	/**
	 * Built in onCreate with flags that turn the screen on, but not acquired there;
	 * SipBroadcastReceiver acquires it briefly when the calls manager accepts an invite event, and
	 * onDestroy releases it if still held.
	 */
	private PowerManager.WakeLock mWakeLock;

	/**
	 * Reconnect task currently waiting on mReconnectTimer. A new connectivity event cancels it and
	 * purges the timer before scheduling a new one, so a burst of events leaves a single reconnect
	 * instead of several.
	 */
	private TimerTask mReconnectTask;
	/**
	 * One timer for all reconnect tasks. onDestroy cancels it, after which schedule throws
	 * IllegalStateException; the connectivity receiver catches that case.
	 */
	private Timer mReconnectTimer = new Timer();

	/**
	 * Turns on the connection manager's kill switch whenever SLEEP_MODE_TRIGGERED arrives; a
	 * RemoteException from the binder is only logged and nothing else changes.
	 */
	public class SleepModeBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "sleep via kill switch");

			try {
				imServiceManager.getConnectionManager().killSwitch();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reacts to the SIP stack state-change broadcast. With no SIP manager it only logs. Otherwise
	 * it first reports the login event with trying set to false, and when the "state" extra equals
	 * "failed_to_start" it also asks ConnectUtils for an asynchronous SIP state update, passing
	 * true and 3000L. Any other or empty state ends after the login report.
	 */
	public class StackStateChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "SIP stack change detected.");

			// Precondition: the broadcast must carry extras, because getExtras() returns null when
			// the intent has none.
			String state = intent.getExtras().getString("state");

			if (sipServiceManager == null) {
				Log.d(TAG, "At SIP stack state change, sip manager is null");
			} else {
				try {
					Log.d(TAG, "At SIP stack state change, update state");
					// The login event is reported for every stack change, before the failure test
					// below, so the SIP manager always refreshes its state first.
					sipServiceManager.getSipConnectionManager().handleSipLoginEvent(false);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				if (state != null && !"".equals(state)) {
					if (state.equals("failed_to_start")) {
						ConnectUtils.asyncUpdateSipState(context, sipServiceManager, true, 3000L);
					}
				}
			}
		}
	}

	/**
	 * Relays SIP stack broadcasts to the SIP manager: registration events become login updates,
	 * messaging events of type 1 become message events, MSRP DATA events hand over their payload,
	 * and invite events go to the calls manager. The registration and messaging checks are
	 * separate ifs and the MSRP and invite checks share an if/else, but since an intent has a
	 * single action, only one branch does work per broadcast.
	 */
	public class SipBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)) {
				NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
				if (args == null) {
					Log.e(TAG, "Invalid event args");
					return;
				}
				NgnRegistrationEventTypes type = args.getEventType();
				// bTrying is true only while a registration or an unregistration is in progress;
				// every other registration event type reports false to the login handler.
				boolean bTrying = false;
				if (type == NgnRegistrationEventTypes.REGISTRATION_INPROGRESS
						|| type == NgnRegistrationEventTypes.UNREGISTRATION_INPROGRESS) {
					bTrying = true;
				}
				try {
					sipServiceManager.getSipConnectionManager().handleSipLoginEvent(bTrying);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			if (NgnMessagingEventArgs.ACTION_MESSAGING_EVENT.equals(action)) {
				Bundle bundle = intent.getExtras();
				int eventType = bundle.getInt("event_type");
				String payload = bundle.getString("payload");
				String remoteParty = bundle.getString("remote_party");
				String dateString = bundle.getString("date");

				// Each SMS segment field defaults to -1 when the extra is missing and is passed on
				// unchanged, so the messages manager receives -1 for a message sent without
				// segment data.
				int smsRefNo = bundle.getInt("sms_ref_no", -1);
				int smsSeqNo = bundle.getInt("sms_seq_no", -1);
				int smsMaxNo = bundle.getInt("sms_max_no", -1);

				Log.d(TAG, "at nativeService, smsRefNo = " + smsRefNo + ", smsSeqNo = " + smsSeqNo +
						", smsMaxNo = " + smsMaxNo);

				// Only messaging event type 1 is forwarded; every other event type is dropped
				// without a log.
				switch (eventType) {
					case 1:
						try {
							sipServiceManager.getSipMessagesManager().handleMessageEvent(
									eventType, payload, remoteParty, dateString,
									smsRefNo, smsSeqNo, smsMaxNo
							);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						break;
					default:
						break;
				}
			}

			if (NgnMsrpEventArgs.ACTION_MSRP_EVENT.equals(action)) {
				NgnMsrpEventArgs args = intent.getParcelableExtra(NgnMsrpEventArgs.EXTRA_EMBEDDED);
				if (args == null) {
					Log.e(TAG, "Invalid event args");
				} else {
					switch (args.getEventType()) {
						case DATA:
							long sessionId = args.getSessionId();
							// The MSRP payload bytes become a String using the platform default
							// charset before they reach the messages manager.
							String content = new String(intent.getByteArrayExtra("data"));
							try {
								sipServiceManager.getSipMessagesManager().handleMRSPEvent(sessionId, content);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							break;
						default:
							break;
					}
				}
			} else if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
				NgnInviteEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
				if (args == null) {
					Log.e(TAG, "Invalid event args");
				} else {
					String mediaTypeString = args.getMediaType().toString();
					String eventTypeString = args.getEventType().toString();
					long sessionId = args.getSessionId();

					// The audio codec configuration is applied on every invite event, before the
					// calls manager sees it, so the codec is set whether or not the call is
					// accepted.
					ConnectUtils.configureCodecforAudio(context,
							Engine.getInstance().getConfigurationService());

					try {
						if (sipServiceManager.getSipCallsManager().handleCallEvent(
								sessionId, eventTypeString, mediaTypeString)) {
							// When the calls manager returns true and the lock isn't held, the
							// wake lock is taken with a 10 ms timeout, so the screen is turned on
							// and the lock then releases itself without an explicit release.
							if (mWakeLock != null && !mWakeLock.isHeld()) {
								mWakeLock.acquire(10L);
							}
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}

				}
			}
		}
	}

	/**
	 * Reads the updater status when UPDATER_MANDATORY arrives. For -1 or 2 it posts the update
	 * notification and turns on the kill switch; any other status is only logged and the
	 * connection stays up.
	 */
	public class UpdateMandatoryBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "update received");

			int updateStatus = UpdaterService.getMainUpdateStatus(context);
			Log.d(TAG, "updateStatus = " + updateStatus);

			// -1 and 2 mark a mandatory update
			if (updateStatus == -1 ||
					updateStatus == 2) {
				Log.d(TAG, "Mandatory update. Stop application");

				sendMandatoryNotification();

				try {
					imServiceManager.getConnectionManager().killSwitch();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Looked up by ConnectivityChangeBroadcastReceiver on its first network event and reused
	 * afterwards.
	 */
	ConnectivityManager mConnectivityManager = null;

	/**
	 * Returns whatever setConnection last stored, which may be null before the first connection.
	 */
	@Override
	public Connection getConnection() {
		return mConnection;
	}

	@Override
	public Context getContext() {
		return this;
	}

	/**
	 * The cast needs BabbleIMApplication as the application class; the rest of the service makes
	 * the same cast on getApplicationContext().
	 */
	@Override
	public BabbleIMApplication getBabbleApplication() {
		return (BabbleIMApplication) super.getApplication();
	}

	/**
	 * Builds both binders before registering receivers, because the receivers call into
	 * imServiceManager and sipServiceManager as soon as a broadcast arrives. Then it takes the
	 * Wi-Fi lock, builds the wake lock, sets up the first-run sync alarm and starts the SIP engine
	 * if it isn't running.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		Log.i(TAG, "creating new instance of IMServiceManager");
		// initialize AIDL interface
		Log.d("SMS", "ONCREATE BABBLE IMSERVICE");

		// handles IM tasks
		mToastHandler = new Handler();
		imServiceManager = new IMServiceManager(this);

		// initialize SIP engine
		mEngine = (Engine) Engine.getInstance();
		// handles SIP tasks
		sipServiceManager = new SIPServiceManager(getApplicationContext(), mEngine);

		// Registers XYAPTokenMechanism under the name X-YAP-TOKEN in Smack's static SASL registry;
		// this has to happen before any login that negotiates that mechanism, which is why it runs
		// in onCreate.
		SASLAuthentication.registerSASLMechanism("X-YAP-TOKEN", XYAPTokenMechanism.class);

		initializeBroadcastReceivers();

		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
		// Held until onDestroy; there is no other release, so the lock spans every connection this
		// service makes.
		lock.acquire();

		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The wake lock is only built here; the mWakeLock == null test keeps an existing lock
		// instead of creating a second one.
		if (powerManager != null && mWakeLock == null) {
			mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
					PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
		}

		// Does work only on the first run; see toggleIsFirstRun.
		toggleIsFirstRun();

		// Engine.getInstance() is a shared singleton that may already be running, so start is
		// called only when it isn't.
		if (!mEngine.isStarted()) {
			mEngine.start();
		}

		Log.d("BLOCKCHECK", "end of BabbleIMService onCreate");
	}

	/**
	 * Registers seven receivers, each with its own IntentFilter, and each one must be matched by
	 * an unregisterReceiver in onDestroy. The null tests only guard object creation, not
	 * registration, so calling this twice on one instance would register the same receivers twice.
	 */
	private void initializeBroadcastReceivers() {
		if (mConnectivityReceiver == null) {
			mConnectivityReceiver = new ConnectivityChangeBroadcastReceiver();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// The connectivity receiver also takes GCM_ONRECEIVE; its onReceive separates the two
		// cases by the intent action.
		filter.addAction(IMBroadcastContants.GCM_ONRECEIVE);
		registerReceiver(mConnectivityReceiver, filter);

		if (mSendAttachmentBroadcastReceiver == null) {
			mSendAttachmentBroadcastReceiver = new SendAttachmentBroadcastReceiver();
		}
		IntentFilter sendfilter = new IntentFilter();
		sendfilter.addAction(SEND_ATTACHMENT);
		registerReceiver(mSendAttachmentBroadcastReceiver, sendfilter);

		if (mUpdateMandatoryReceiver == null) {
			mUpdateMandatoryReceiver = new UpdateMandatoryBroadcastReceiver();
		}
		IntentFilter updateFilter = new IntentFilter();
		updateFilter.addAction(UPDATER_MANDATORY);
		registerReceiver(mUpdateMandatoryReceiver, updateFilter);

		if (mSleepModeBroadcastReceiver == null) {
			mSleepModeBroadcastReceiver = new SleepModeBroadcastReceiver();
		}
		IntentFilter sleepModeFilter = new IntentFilter();
		sleepModeFilter.addAction(SLEEP_MODE_TRIGGERED);
		registerReceiver(mSleepModeBroadcastReceiver, sleepModeFilter);

		if (mStackStateChangeReceiver == null) {
			mStackStateChangeReceiver= new StackStateChangeReceiver();
		}
		IntentFilter stackStateChangeFilter = new IntentFilter();
		// StackStateChangeReceiver reads a "state" extra from broadcasts with this action, so
		// senders must add it.
		stackStateChangeFilter.addAction("ph.com.voyager.connect.STACK_STATE_CHANGE");
		registerReceiver(mStackStateChangeReceiver, stackStateChangeFilter);

		if (mSipReceiver == null) {
			mSipReceiver = new SipBroadcastReceiver();
		}

		// All four SIP event actions share one receiver, which branches on the intent action.
		IntentFilter sipFilter = new IntentFilter();
		sipFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
		sipFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		sipFilter.addAction(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT);
		sipFilter.addAction(NgnMsrpEventArgs.ACTION_MSRP_EVENT);
		registerReceiver(mSipReceiver, sipFilter);

		// only this app (SMSReceiver) holds the permission, so no other app can hand on a made-up SMS
		registerReceiver(mSmsReceiver, new IntentFilter("sms.message.intent.Main"), Manifest.permission.SMS_MESSAGE, null);
	}

	/** "Receive SMS in HeyU": an SMS that SMSReceiver hands on is an incoming message from its sender. */
	private final BroadcastReceiver mSmsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only while SMS interception is on: the SMS becomes a chat Message whose sender is
			// the phone number plus IM_SUFFIX, and processMessage receives a one-element from
			// array holding that sender and the current time in milliseconds. It is then stored,
			// deduplicated by packet id and notified like an incoming chat message.
			if (((BabbleIMApplication) getApplicationContext()).isSmsIntercepting()) {
				Message sms = new Message();
				sms.setType(Message.Type.chat);
				sms.setFrom(intent.getStringExtra("sender") + IMConstants.IM_SUFFIX);
				sms.setBody(intent.getStringExtra("body"));
				processMessage(sms, new String[] { sms.getFrom() }, "" + System.currentTimeMillis());
			}
		}
	};

	/**
	 * On the first run only, schedules a repeating RTC_WAKEUP broadcast to SyncAlarmHandler every
	 * half day starting now, then clears the first-run flag and starts the updater service.
	 * FLAG_CANCEL_CURRENT replaces any earlier pending intent for the same broadcast. Later runs
	 * find the flag cleared and do nothing.
	 */
	private void toggleIsFirstRun() {
		if (((BabbleIMApplication) getApplicationContext()).isFirstRun()) {
			Log.i(TAG, "setting alarm for sync");
			Intent intent = new Intent(this,SyncAlarmHandler.class);
			PendingIntent pending = PendingIntent.getBroadcast(this,0,intent,PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager alarmManager=(AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_HALF_DAY,pending);

			((BabbleIMApplication) getApplicationContext()).setFirstRun(false);
			UpdaterService.start(this);
		}
	}

	/**
	 * Undoes onCreate: unregisters all seven receivers, cancels the reconnect timer so no
	 * scheduled reconnect fires, releases the Wi-Fi lock and, if held, the wake lock.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(mConnectivityReceiver);
		unregisterReceiver(mSendAttachmentBroadcastReceiver);
		unregisterReceiver(mUpdateMandatoryReceiver);
		unregisterReceiver(mSleepModeBroadcastReceiver);
		unregisterReceiver(mStackStateChangeReceiver);
		unregisterReceiver(mSipReceiver);
		unregisterReceiver(mSmsReceiver);

		mReconnectTimer.cancel();

		lock.release();

		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}
		Log.d(TAG,"Service Dead");
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed. A new handler
	 * replaces the one from onCreate on every start command; both run on the main thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mToastHandler = new Handler();
		return START_STICKY;
	}

	//bind to view
	@Override
	public IBinder onBind(Intent intent) {
        // Bind intents with ACTION_SIP_SERVICE get the SIP binder; any other action, or none, gets
        // the IM binder.
        String action = intent.getAction();
		if (action != null && action.equals(ACTION_SIP_SERVICE)) {
			return sipServiceManager;
		}
		return imServiceManager;
	}

	/**
	 * Replaces the stored connection without disconnecting the previous one; callers must handle
	 * the old connection themselves.
	 */
	@Override
	public void setConnection(Connection connection) {
		mConnection = connection;
	}

	/**
	 * Handles the SASL success packet, which may carry a token and a tts value. A token is saved
	 * on the application, starts the first buddy match while that is still pending, and uploads
	 * the push registration id when it hasn't been submitted yet. tts is parsed as an int and
	 * saved; a non-numeric value is logged and nothing is stored, e.g. "300" saves 300 while "5m"
	 * saves nothing.
	 */
	private void processSuccessPacket(Packet packet) {
		SASLMechanism.Success successPacket = (SASLMechanism.Success) packet;

		// Process TOKEN sent by server upon successful authentication
		String token = successPacket.getToken();
		// Without a token, buddy matching and the registration id upload are skipped for this
		// login; the connectivity receiver retries them later only when a token is already saved.
		if (token != null) {
			((BabbleIMApplication) getApplicationContext()).setToken(token);
			// send request to Buddy Matching API
			if (((BabbleIMApplication) getApplicationContext()).isFirstBuddyMatch()) {
				// execute buddy matching requests
				new AsyncBuddyMatch(
						getApplicationContext(),
						null,
						((BabbleIMApplication) getApplicationContext())
								.getBuddyMatchingApi()
				).execute();
			}

			// upload the push registration id if not yet submitted
			if (!MyGCM.isRegIdSubmitted(this.getApplicationContext())) {
				String reg_id = MyGCM.getRegistrationId(this.getApplicationContext());
				if (reg_id != null) {
					MyGCM.uploadRegID(this.getApplicationContext(), reg_id);
				}
			}
		}

		// Process TTS sent by server upon successful authentication
		String tts = successPacket.getTts();
		if (tts != null) {
			try {
				int time_to_sleep = Integer.parseInt(tts);
				((BabbleIMApplication) getApplicationContext()).setTts(time_to_sleep);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles a message whose subject is set. From "group@host/member" it splits the group jid and
	 * the member, turns the member into a roster name or "You" for the logged-in user, and, when
	 * the subject differs from the stored group name, records it in the multi-user chat manager,
	 * posts a notification, and stores a member_presence row and a conversation snippet. Error
	 * messages are ignored.
	 */
	private void processGroupSubjectChangePacket(Message messagePacket) {
		String groupSubject = messagePacket.getSubject();
		String groupjid = messagePacket.getFrom();

		String group_member = "";

		if (messagePacket.getType() != Message.Type.error) {

			// Without a resource the member stays empty, so the stored body starts with " changed
			// the subject to" and has no name in front.
			if (groupjid.contains("/")) {

				String gjid[] = groupjid.split("/");
				groupjid = gjid[0];
				// The resource is cut at the next slash, e.g. "g1@host/alice" gives group
				// "g1@host" and member "alice".
				group_member = gjid[1];

				Log.i(TAG, "jid:  " + groupjid + " member name: " + group_member);

				if (RosterDAO.getUsername(getApplicationContext(), group_member) != null) {
					group_member = RosterDAO.getUsername(getApplicationContext(), group_member);

					Log.i(TAG, "subject changed by name  " + group_member);
				} else if (((BabbleIMApplication) getApplicationContext()).getUsername().equals(group_member)) {
					group_member = "You";
				}

			}

			try {
				String gName = GroupsDAO.getGroupName(getApplicationContext(), groupjid);
				// Comparing with the stored name skips repeats: a subject equal to the saved group
				// name writes nothing. When no name is stored the comparison with null is false,
				// so the change is recorded.
				if (!groupSubject.equals(gName)) {
					imServiceManager.getMultiUserChatManager().addMucToMap(groupjid, groupSubject);

					String body = group_member + " changed the subject to "
							+ '"' + groupSubject + '"';

					String currentTimeDate = "" + System.currentTimeMillis();

					// Only the text after the name is passed; for vgc sendMessageNotification puts
					// the member's roster name, or the raw member, in front itself.
					sendMessageNotification(groupjid, Message.Type.vgc, " changed the subject to "
							+ '"' + groupSubject + '"', currentTimeDate, group_member);

					// The Presence is built only to obtain a fresh packet id for the row and the
					// conversation; it is never sent.
					Presence presence = new Presence(Presence.Type.available);
					// Arguments follow InsertMultiMessageTask's order; "member_presence" fills the
					// member slot so the row reads as a system line, and the final "1" stores it
					// as read.
					new InsertMultiMessageTask().execute(presence.getPacketID(),
							groupjid,
							"member_presence",
							null,
							body,
							null,
							currentTimeDate,
							null,
							null,
							null,
							null,
							String.valueOf(1));

					// The conversation row has type "group_chat", mute "0" and points at the same
					// packet id as the message row just queued.
					new InsertConversationMessageTask().execute(groupjid, "",
							body, "group_chat",
							currentTimeDate, "0", presence.getPacketID());


				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Routes each incoming packet by class. For messages the checks are not exclusive: an
	 * event-only message and a conference invitation are handled first, then exactly one of the
	 * data-form, subject, empty-body and normal-body branches runs. A data form wins over a
	 * subject, and a blank body is treated as a chat state, so an event-only message also reaches
	 * processChatStateNotification. Packets of other classes are ignored.
	 */
	@Override
	public void processPacket(Packet packet) {
		if (packet instanceof SASLMechanism.Success) {
			processSuccessPacket(packet);
		} else if (packet instanceof Presence) {
			processPresencePacket((Presence)packet);
		} else if (packet instanceof Message) {
			Message messagePacket = (Message) packet;

			// Only body-less messages count as delivery events; a message with text and an event
			// extension is stored as an ordinary message and its event data is not read.
			if (messagePacket.getBody() == null
					&& messagePacket.getExtension("j:x:event") != null) {
				processEventPacket(messagePacket);
			}

			if (messagePacket.getExtension("jabber:x:conference") != null) {
				processGroupInvitation(messagePacket);
			}
			if (messagePacket.getExtension("jabber:x:data") != null) {

				processMessagePacket(messagePacket);

			} else if (!TextUtils.isEmpty(messagePacket.getSubject())) { // subject of a multi user chat has changed

				processGroupSubjectChangePacket(messagePacket);

			} else if (messagePacket.getBody() == null
					|| messagePacket.getBody().trim().length() == 0) { // chat state notification
				processChatStateNotification(messagePacket);
			} else {
				processMessagePacket(messagePacket);
			}
		} else if (packet instanceof RosterPacket) {
			processRosterPacket((RosterPacket) packet);
		}
	}
	/**
	 * Takes the room jid from the conference extension's XML by cutting at the first "jid" and
	 * taking the text between the first pair of double quotes, e.g. a jid attribute of "room@conf"
	 * gives room@conf. The XML must contain a jid attribute in double quotes. It then joins that
	 * room as the logged-in user and posts a notification; with no multi-user chat manager nothing
	 * happens.
	 */
	private void processGroupInvitation(Message messagePacket) {

		String extension = messagePacket.getExtension("jabber:x:conference").toXML();
		// gets the room name
		String roomName = extension.substring(extension.indexOf("jid")).split("\"")[1];
		Log.i("MUC", "roomName " + roomName);

		Log.i(TAG, "using ownn invitation listener");

		try {
			if (imServiceManager.getMultiUserChatManager() != null) {
				String username = ((BabbleIMApplication)
						getApplicationContext()).getUsername();

				imServiceManager.getMultiUserChatManager()
						.joinRoom(username, roomName);

				// The two-argument sendStickyNotification takes the group jid first and the sender
				// second, so the sender shown is empty here.
				sendStickyNotification(roomName, "");
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the j:x:event extension XML with a pull parser. Each start tag de, di or o becomes the
	 * current event, and every later text node is taken as a stored message's packet id whose
	 * status is updated: de to delivered unless already displayed, di to displayed, o to offline.
	 * Other tags leave the current event as it was; text before any of the three tags matches none
	 * and is skipped. A parse error stops the loop, but updates already made stay.
	 */
	private void processEventPacket(Message messagePacket) {
		XmlPullParserFactory factory = null;
		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(messagePacket.getExtension("j:x:event").toXML()));
			int eventType = xpp.getEventType();

			String eventTag = "";
			String id;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String tag = xpp.getName();
					if (tag.equals("de") || tag.equals("di") || tag.equals("o")) {
						eventTag = tag;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					id = xpp.getText();
					if (id != null) {
						// delivered never overwrites displayed, so a delivery receipt arriving
						// after the read receipt can't move a message back.
						if (eventTag.equals("de")) {
							if (!MessagesDAO.getStatus(getApplicationContext(), id).
									equals("displayed")) {
								Log.i("EVENT", "updating status to delivered");
								// The ten nulls fill the DAO's other field slots; only the status
								// and the final 1 carry values here.
								MessagesDAO.updateMessage(getApplicationContext(), id,
										null, null, null, null, null, null, null, null, null,
										null, "delivered", 1);
							}
						} else if (eventTag.equals("di")) {
							MessagesDAO.updateMessage(getApplicationContext(), id,
									null, null, null, null, null, null, null, null, null,
									null, "displayed", 1);
						} else if (eventTag.equals("o")) {
							MessagesDAO.updateMessage(getApplicationContext(), id,
									null, null, null, null, null, null, null, null, null,
									null, "offline", 1);
						}
					} else {
						Log.i("EVENT", "id is null");
					}
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends an outgoing packet by class. Messages need a live connection: chat and secret messages
	 * are sent here and stored as outgoing "unsent" rows, vgc and groupchat messages go to the
	 * managers, and any other type is sent only while authenticated. Presence is sent only when
	 * unavailable, and IQs whenever a connection object exists. XMPPException and
	 * IllegalStateException from sending are logged and the packet is dropped.
	 */
	@Override
	public void sendPacket(org.jivesoftware.smack.packet.Packet packet) {
		if (packet instanceof org.jivesoftware.smack.packet.Message) {
			if (mConnection != null && mConnection.isConnected()) {

				// getting chat manager from Connection
				final ChatManager chatManager = mConnection.getChatManager();

				// create a thread from a message object
				Chat chat = chatManager.createChat(packet.getTo(), null);

				// A new Chat with a null listener is created for every outgoing message before
				// this block; only the chat, secret and final branches send through it.
				try {
					Message messagePacket = (Message) packet;

					Log.e(TAG, messagePacket.toXML());
					if (messagePacket.getType() == Message.Type.chat) {

						// send the message packet to the server
						messagePacket.setThread(null);
						// The message goes out before its row is queued, so a send failure jumps
						// to the catch and no outgoing row is stored for it.
						chat.sendMessage(messagePacket);

						Log.i(TAG, "!!!!!! packet id " + ((Message) packet).getPacketID());
						String currentTimeDate = "" + System.currentTimeMillis();

						// Null or empty bodies are sent but not stored: the null test rejects null
						// even though the empty-string test comes first.
						if (!"".equals(messagePacket.getBody())
								&& messagePacket.getBody() != null) {
							// A recipient containing the chat room suffix is a private message
							// inside a chat room and gets conversation type private_message;
							// otherwise one-to-one. Rows start with status "unsent" and the final
							// "1" stores them as read.
							if (packet.getTo().contains(IMConstants.IM_CHATROOM_SUFFIX)) {
								new InsertMessageTask().execute(
										((Message) packet).getPacketID(), packet.getTo(),
										((Message) packet).getSubject(), ((Message) packet).getBody(),
										"outgoing", currentTimeDate, "", "", "", "unsent",
										String.valueOf(1));
								new InsertConversationMessageTask().execute(packet.getTo(),
										((Message) packet).getSubject(), ((Message) packet).getBody(),
										"private_message", currentTimeDate, "0", ((Message) packet).getPacketID());
							} else {
								new InsertMessageTask().execute(
										((Message) packet).getPacketID(), packet.getTo(),
										messagePacket.getSubject(), ((Message) packet).getBody(),
										"outgoing", currentTimeDate, "", "", "", "unsent",
										String.valueOf(1));
								new InsertConversationMessageTask().execute(packet.getTo(),
										((Message) packet).getSubject(), ((Message) packet).getBody(),
										"one-to-one", currentTimeDate, "0", ((Message) packet).getPacketID());
							}
						}

					} else if (messagePacket.getType() == Message.Type.vgc) {

						if (messagePacket.getExtension("jabber:x:data") != null) {
							mConnection.sendPacket(messagePacket); // an attachment: its form and row stay
						} else try {
							// vgc text is not sent here: the multi-user chat manager resends it
							// from packet id, recipient and body.
							imServiceManager.getMultiUserChatManager().resendMessage(messagePacket.getPacketID(), messagePacket.getTo(), messagePacket.getBody());
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else if (messagePacket.getType() == Message.Type.groupchat) {

						// Chat room messages are always resent through the chat room manager,
						// whatever their content.
						try {
							imServiceManager.getChatRoomManager().resendMessage(messagePacket.getPacketID(), messagePacket.getTo(), messagePacket.getBody());
						} catch (RemoteException e) {
							e.printStackTrace();
						}

					} else if (messagePacket.getType() == Message.Type.secret) {
						// Secret messages are sent with their type passed explicitly, stored with
						// attachment type "text/secret" and no conversation row, and then passed
						// to handleSecretMessages by packet id, even when no row was written.
						chat.sendMessage(messagePacket, messagePacket.getType());
						String currentTimeDate = "" + System.currentTimeMillis();
						if (!"".equals(messagePacket.getBody()) &&
								messagePacket.getBody() != null) {
							if (messagePacket.getExtension("jabber:x:data") != null &&
									"secret".equals(messagePacket.getBody())) {//internal remove chat for other peer

							} else {
								if (packet.getTo().contains(IMConstants.IM_CHATROOM_SUFFIX)) {
									new InsertMessageTask().execute(
											((Message) packet).getPacketID(), packet.getTo(),
											((Message) packet).getSubject(), ((Message) packet).getBody(),
											"outgoing", currentTimeDate, "text/secret", "", "", "unsent",
											String.valueOf(1));
								} else {
									new InsertMessageTask().execute(
											((Message) packet).getPacketID(), packet.getTo(),
											((Message) packet).getSubject(), ((Message) packet).getBody(),
											"outgoing", currentTimeDate, "text/secret", "", "",
											"unsent", String.valueOf(1));
								}
							}
						}
						try {
							imServiceManager.getMessageManager().handleSecretMessages(packet.getPacketID());
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else if (mConnection.isConnected() && mConnection.isAuthenticated()) {
						chat.sendMessage(messagePacket);
					}

				} catch (XMPPException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					Log.i(TAG, "illegal state exception ");
					e.printStackTrace();
				}

			} else {
				Log.d(TAG, "Message Packet Not Sent");
			}
		} else if (packet instanceof Presence) {
			Log.i(TAG, "sending out presence.... " + ((Presence) packet).isAvailable());
			// Only unavailable presence leaves from here; available presence is logged and never
			// sent.
			if (!((Presence) packet).isAvailable()) {
				if (mConnection != null) {
					try {
						mConnection.sendPacket(packet);
					} catch (java.lang.IllegalStateException e) {
						e.printStackTrace();
					}

				}
			}

		} else if (packet instanceof IQ) {
			// IQs need only a non-null connection; an IllegalStateException from the connection is
			// logged.
			if (mConnection != null) {
				try {
					mConnection.sendPacket(packet);
				} catch (java.lang.IllegalStateException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Hands a location message to the multi-user chat manager as MIME "text/location" with its
	 * packet id, body and recipient; non-Message packets are ignored.
	 */
	@Override
	public void sendLocation(Packet packet) {
		try {
			if (packet instanceof Message) {
				Message message = (Message) packet;
				imServiceManager.getMultiUserChatManager().sendLocation(message.getPacketID(), message.getBody(), message.getTo(), "text/location");
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as sendLocation, with MIME "text/vcard".
	 */
	@Override
	public void sendVcard(Packet packet) {
		try {
			if (packet instanceof Message) {
				Message message = (Message) packet;
				imServiceManager.getMultiUserChatManager().sendVcard(message.getPacketID(), message.getBody(), message.getTo(), "text/vcard");
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Codes 1 and 2 both post "Connection Lost" on the handler thread, shown as a toast only in
	 * debug mode and always logged; any other code does nothing.
	 */
	@Override
	public void notify(final int notificationCode) {
		switch (notificationCode) {
			case 1:
			case 2:
				mToastHandler.post(new Runnable() {

					@Override
					public void run() {
						if (((BabbleIMApplication) getApplication()).isDebug()) {
							Toast.makeText(BabbleIMService.this, "Connection Lost", Toast.LENGTH_SHORT).show();
						}
						Log.d(TAG,"Connection Lost");
					}
				});
				break;
		}
	}

	/**
	 * Posts the message to the handler thread and shows it as a toast only in debug mode; before a
	 * handler exists the call is a no-op.
	 */
	@Override
	public void notify(final String notificationMessage) {
		if (mToastHandler != null) {
			mToastHandler.post(new Runnable() {

				@Override
				public void run() {
					if (((BabbleIMApplication) getApplication()).isDebug()) {
						Toast.makeText(BabbleIMService.this, notificationMessage, Toast.LENGTH_SHORT).show();
					}
					Log.d(TAG, "notificationMessage");
				}
			});
		}
	}

	/**
	 * Splits presence into group presence (with the MUC user extension) and one-to-one presence.
	 * One-to-one presence drops the resource and sets the contact online (1) or offline (0) in the
	 * roster. Group presence from "group/nick" writes a join or leave line: chat rooms get "<nick>
	 * joined/left the room", other groups also update the participant table and use the roster
	 * name, "You joined" or "You were removed". Group presence without a "/" writes nothing.
	 */
	private void processPresencePacket(Presence presencePacket) {
		String userid = presencePacket.getFrom();
		boolean isMucUser = isMucUser(presencePacket);
		Log.d(TAG, "isMUCUser " + isMucUser);

		if (isMucUser) {
			if (userid.contains("/")) { // group chat
				String currentTimeDate = "" + System.currentTimeMillis();

				String group_jid = null;
				if (userid.contains("/")) {
					group_jid = userid.split("/")[0];
				}
				if (group_jid == null) {
					Log.d(TAG, "grouoJid is null");
				} else {

					Log.d(TAG, "check vgc#user");
					// isMucUser already found this extension by the same namespace, so mUser is
					// present here.
					MUCUser mUser = (MUCUser) presencePacket.getExtension(new MUCUser().getNamespace());
					Log.d(TAG, "done check vgc#user");
					// Status code 110 together with affiliation "member" asks the multi-user chat
					// manager for the room subject and a notification.
					if (mUser.getStatus() != null && mUser.getStatus().getCode().equals("110")
							&& mUser.getItem().getAffiliation().equals("member")) {
						try {
							imServiceManager.getMultiUserChatManager().getRoomSubjectAndNotify(group_jid);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}

					// The item jid is reduced to its bare form and, like the current username,
					// gets IM_SUFFIX when it lacks an "@", so both compare as full jids; e.g.
					// "alice" becomes "alice" plus IM_SUFFIX.
					String user_jid = (mUser.getItem().getJid());
					if (user_jid.contains("/")) {
						user_jid = user_jid.split("/")[0];
					}
					String affiliation = (mUser.getItem().getAffiliation());
					String currentUser = ((BabbleIMApplication) getApplicationContext()).getUsername();
					if (!user_jid.contains("@")) {
						user_jid = user_jid.concat(IMConstants.IM_SUFFIX);
					}
					if (!currentUser.contains("@")) {
						currentUser = currentUser.concat(IMConstants.IM_SUFFIX);
					}
					boolean isUser = false; // is the presence about the current user?
					if (user_jid.equals(currentUser)) {
						isUser = true;
					}

					Log.i(TAG, "current user:" + currentUser);
					Log.i(TAG, "group_jid " + group_jid);
					Log.i(TAG, "muc jid:" + user_jid);
					Log.i(TAG, "muc affiliation:" + affiliation);
					Log.i(TAG, "Type.member: " + Affiliation.Type.member);
					Log.i(TAG, "isUser: " + isUser);
					Log.i(TAG, "presence group participant isavailable() " + presencePacket.isAvailable());

					if (presencePacket.isAvailable()) {
						// Chat rooms write the nick from the presence resource and never touch the
						// participant table.
						if (group_jid.contains(IMConstants.IM_CHATROOM_SUFFIX)) {
							String nick = userid.split("/")[1];
							String body = nick + " joined the room";

							Log.i(TAG, "chatroom inserting " + body);
							new InsertChatroomMessageTask().execute(new Presence(Presence.Type.available).
											getPacketID(),
									group_jid,
									"member_presence",
									null,
									body,
									null,
									currentTimeDate,
									null,
									null,
									null,
									null);
						} else {


							// check if jid is a member of the group
							if (affiliation.equals(Affiliation.Type.member.toString())) {
								Log.i(TAG, "member !!!!");

								// Each stored member takes the application's current color index,
								// which is then incremented, so members get colors in the order
								// they arrive. Available presences without affiliation "member"
								// write nothing.
								int colorIndex = ((BabbleIMApplication) getApplicationContext()).getColorIndex();

								ParticipantsDAO.insertParticipant(getApplicationContext(),
										group_jid, user_jid,
										"", isMucUser, colorIndex);
								((BabbleIMApplication) getApplicationContext()).incrementColorIndex();
								String displayname = RosterDAO.getUsername(getApplicationContext(), user_jid);
								if (displayname == null) {
									displayname = user_jid;
								}
								// The "@" part is dropped, so a member without a roster entry
								// shows as the local part, e.g. "bob@host" shows as "bob".
								if (displayname != null && displayname.contains("@")) {
									displayname = displayname.split("@")[0];
								}

								String body;
								if (isUser) {
									body = "You joined";
								} else {
									body = displayname + " joined the room";
								}

								Log.i(TAG, "inserting " + body + " in " + group_jid);


								new InsertMultiMessageTask().execute(new Presence(Presence.Type.available).getPacketID(),
										group_jid,
										"member_presence",
										null,
										body,
										null,
										currentTimeDate,
										null,
										null,
										null,
										null,
										String.valueOf(1));
							}
						}
					} else {
						// if user is not available, remove from db
						if (group_jid.contains(IMConstants.IM_CHATROOM_SUFFIX)) {
							String nick = userid.split("/")[1];
							String body = nick + " left the room";
							Log.i(TAG, "chatroom inserting " + body);
							new InsertChatroomMessageTask().execute(new Presence(Presence.Type.unavailable).getPacketID(),
									group_jid,
									"member_presence",
									null,
									body,
									null,
									currentTimeDate,
									null,
									null,
									null,
									null);

						} else {
							// Leaving removes the member from the participant table before the
							// line is written; for the current user the line is "You were removed"
							// whatever the status code.
							ParticipantsDAO.deleteParticipants
									(getApplicationContext(), group_jid, user_jid);

							String displayname = RosterDAO.getUsername(getApplicationContext(), user_jid);
							if (displayname == null) {
								displayname = user_jid;
							}

							String body;
							if (isUser) {
								body = "You were removed";
							} else {
								if (displayname.contains("@")) {
									displayname = displayname.split("@")[0];
								}

								// Status code 321 gives "<name> was removed"; any other code, or
								// no status, gives "<name> left the room".
								if (mUser.getStatus() != null) {
									if (mUser.getStatus().getCode().equals("321")) {
										body = displayname + " was removed";
									} else {
										body = displayname + " left the room";
									}
								} else {
									body = displayname + " left the room";
								}
							}

							new InsertMultiMessageTask().execute(new Presence(Presence.Type.unavailable).getPacketID(),
									group_jid,
									"member_presence",
									null,
									body,
									null,
									currentTimeDate,
									null,
									null,
									null,
									null,
									String.valueOf(1));
						}
					}
				}
			}
		} else { // individual chat
			// Only the bare jid is stored, so presence from any resource of the contact updates
			// the same row, and the latest presence wins.
			if (userid.contains("/")) {
				userid = userid.split("/")[0];
			}

			if (presencePacket.isAvailable()) {
				RosterDAO.updateRoster(this, userid, 1, -1, null, null);
			} else {
				// If offline
				RosterDAO.updateRoster(this, userid, 0, -1, null, null);
			}
			Log.d(TAG, "Presence of " + presencePacket.getFrom() + ": "
					+ presencePacket.getStatus() + "; isAvailable: "
					+ presencePacket.isAvailable());

		}
	}

	/**
	 * True when the presence carries the MUC user extension, looked up by the namespace of a
	 * throwaway MUCUser.
	 */
	private boolean isMucUser(Presence presencePacket) {
		boolean isMucUser = false;
		if (presencePacket.getExtension(new MUCUser().getNamespace()) != null) {
			isMucUser = true;
		}
		return isMucUser;
	}

	/**
	 * Error roster results are only logged. Otherwise each item becomes a ContentValues row with
	 * its jid in both of the first two fields and -1 or null in the rest, and all rows go to
	 * RosterDAO in one bulk insert; e.g. three items give an array of three rows. An empty roster
	 * writes nothing and is reported through notify.
	 */
	private void processRosterPacket(RosterPacket rosterPacket) {
		Log.d(TAG, "processing roster packet");
		if (rosterPacket.getType() == IQ.Type.ERROR) {
			Log.d(TAG, "roster not supported");
		} else {

			Collection<RosterPacket.Item> rosterItems = rosterPacket.getRosterItems();
			Log.d(TAG, "Roster Count:" + rosterItems.size());

			if (rosterItems.size() > 0) {

				// The array is sized from the collection and the index walks it in iteration
				// order, filling every slot once.
				ContentValues[] rosterValues = new ContentValues[rosterItems.size()];
				int index = 0;
				for (RosterPacket.Item rosterItem : rosterItems) {
					Log.d(TAG, "Roster:" + rosterItem.getUser());
					Log.d(TAG, "ItemStatus:" + rosterItem.getItemStatus());

					rosterValues[index] = RosterDAO.buildRosterContentValues(
							rosterItem.getUser(),
							rosterItem.getUser(),
							-1,
							-1,
							null,
							null);
					index++;
				}

				// Insert this into the database.
				int insertCount = RosterDAO.bulkInsertRoster(this, rosterValues);

				Log.d(TAG, "Roster Inserted:" + insertCount);
				notify("Roster Received");
			} else {
				Log.w(TAG, "You have received an empty Roster Packet!");
				notify("Empty Roster Received");
			}

		}
	}

	/**
	 * Stores an incoming vCard from a data form field. When from[0] is the open thread the row
	 * gets 1 in its isRead slot and no notification is posted; otherwise 0 and a notification.
	 * Chat messages go to the one-to-one table, or as private_message when the sender is inside a
	 * chat room; vgc and groupchat messages skip duplicates and the user's own echoes, marking
	 * those delivered instead.
	 */
	private void processVCardAttachment(Message messagePacket, String[] from, String currentTimeDate, FormField field) {
		String body = null;
		// The loop keeps only the last value; a field with no values leaves body null.
		for (Iterator<String> iterator = field.getValues(); iterator.hasNext(); ) {
			body = iterator.next();
		}
		Log.d("rar", "got vcard");

		int status = 0;
		boolean toNotify = false;
		try {
			// For group messages from[0] is the group jid, so a group counts as open only while
			// that group's thread is shown. If the binder call fails, status stays 0 and no
			// notification is sent.
			if (from[0].equals(imServiceManager.getMessageManager()
					.getActiveThread())) {
				status = 1;
			} else {
				status = 0;
				toNotify = true;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		if (messagePacket.getType() == Message.Type.chat) {

			// A sender under the chat room suffix is a private message inside a room; its jid
			// keeps the nick as "room/nick", and it gets neither a notification nor the paused
			// broadcast.
			if (from[0]
					.contains(IMConstants.IM_CHATROOM_SUFFIX)) {
				new InsertMessageTask().execute(
						messagePacket.getPacketID(), from[0] + "/" + from[1],
						"",
						body,
						"incoming",
						currentTimeDate,
						"text/vcard",
						"",
						"",
						"",
						String.valueOf(status));

				new InsertConversationMessageTask().execute(from[0] + "/" + from[1],
						messagePacket.getSubject(),
						"VCard",
						"private_message",
						currentTimeDate,
						"0",
						messagePacket.getPacketID());
			} else {
				new InsertMessageTask().execute(
						messagePacket.getPacketID(),
						from[0],
						"",
						body,
						"incoming",
						currentTimeDate,
						"text/vcard",
						"",
						"",
						"",
						String.valueOf(status));

				new InsertConversationMessageTask().execute(from[0],
						messagePacket.getSubject(),
						"VCard",
						"one-to-one",
						currentTimeDate,
						"0",
						messagePacket.getPacketID());

				if (toNotify) {
					sendMessageNotification(from[0], Message.Type.chat,
							"sent you a vcard", currentTimeDate, null);
				} else {
					// In the open thread no notification is shown; the IM_CURRENT_THREAD_PAUSED
					// broadcast is sent instead.
					sendBroadcast(new Intent(IMBroadcastContants.IM_CURRENT_THREAD_PAUSED));
				}
			}
		} else if (messagePacket.getType() == Message.Type.vgc) {
			String groupname = from[0];
			String username = from[1];
			String subject = messagePacket.getSubject();

			try {
				imServiceManager.getMultiUserChatManager()
						.addMucToMap(groupname, subject);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			// A packet id already stored, or a sender nick equal to the logged-in username, is not
			// stored again but marked delivered, so the user's own group messages echoed back only
			// update their status.
			if (!MultiUserMessagesDAO
					.isMessageExisting(getApplicationContext(), messagePacket
							.getPacketID())
					&& !username
					.equals(((BabbleIMApplication) getApplicationContext())
							.getUsername())) {
				new InsertMultiMessageTask()
						.execute(
								messagePacket.getPacketID(),
								groupname,
								username,
								subject,
								body,
								"incoming",
								currentTimeDate,
								"text/vcard",
								"",
								"",
								"",
								String.valueOf(status));

				// The roster is keyed by full jid, hence IM_SUFFIX appended to the nick; without
				// an entry the raw nick is shown.
				String displayname = RosterDAO
						.getUsername(getApplicationContext(), username + IMConstants.IM_SUFFIX);
				if (displayname == null) {
					displayname = username;
				}

				new InsertConversationMessageTask().execute(groupname,
						messagePacket.getSubject(),
						displayname + ": VCard",
						"group_chat",
						currentTimeDate,
						"0",
						messagePacket.getPacketID());

				if (toNotify) {
					sendMessageNotification(groupname, Message.Type.vgc,
							"Vcard", currentTimeDate, username);
				} else {
					sendBroadcast(new Intent(IMBroadcastContants.IM_CURRENT_THREAD_PAUSED));
				}
			} else {
				Log.i(TAG, "tagging as delivered " + messagePacket.getPacketID());
				// don't insert if duplicate, mark as delivered
				MultiUserMessagesDAO.updateMessage(getApplicationContext(),
						messagePacket.getPacketID(),
						groupname,
						null,
						null,
						null,
						null,
						null,
						null,
						null,
						null,
						null,
						"delivered",
						1);
			}
		} else if (messagePacket.getType() == Message.Type.groupchat) {
			String groupname = from[0];
			String username = from[1];
			String subject = messagePacket.getSubject();

			try {
				imServiceManager.getChatRoomManager()
						.addMucToMap(groupname, subject);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			if (!ChatroomMessagesDAO
					.isMessageExisting(getApplicationContext(), messagePacket
							.getPacketID())
					&& !username
					.equals(((BabbleIMApplication) getApplicationContext())
							.getUsername())) {
				new InsertChatroomMessageTask()
						.execute(
								messagePacket.getPacketID(),
								groupname,
								username,
								subject,
								body,
								"incoming",
								currentTimeDate,
								"text/vcard",
								"",
								"",
								"" + status);

				// Chat room items never notify; when the thread is open only the paused broadcast
				// goes out.
				if (!toNotify) {
					sendBroadcast(new Intent(IMBroadcastContants.IM_CURRENT_THREAD_PAUSED));
				}
			} else {
				Log.i(TAG, "tagging as delivered " + messagePacket.getPacketID());
				// don't insert if duplicate, mark as delivered
				ChatroomMessagesDAO.updateMessage(
						getApplicationContext(),
						messagePacket.getPacketID(),
						groupname,
						null,
						null,
						null,
						null,
						null,
						null,
						null,
						null,
						null,
						"delivered");
			}
		}
	}


	/**
	 * Same flow as processVCardAttachment with MIME "text/location", "Location" snippets and the
	 * notification text "sent you a location": chat, vgc and groupchat branches, with vgc and
	 * groupchat skipping duplicates and own echoes, which are marked delivered.
	 */
	private void processLocationAttachment(Message messagePacket, String[] from,
										   String currentTimeDate, FormField field) {
		String body = null;
		for (Iterator<String> iterator = field.getValues(); iterator.hasNext(); ) {
			body = iterator.next();
		}
		Log.d("rar", "got vcard");

		int status = 0;
		boolean toNotify = false;

		try {
			if (from[0].equals(imServiceManager.getMessageManager().getActiveThread())) {
				status = 1;
			} else {
				status = 0;
				toNotify = true;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		if (messagePacket.getType() == Message.Type.chat) {

			if (from[0].contains(IMConstants.IM_CHATROOM_SUFFIX)) {

				new InsertMessageTask().execute(messagePacket.getPacketID(),
						from[0] + "/" + from[1],
						"",
						body,
						"incoming",
						currentTimeDate,
						"text/location",
						"",
						"",
						"",
						String.valueOf(status));

				new InsertConversationMessageTask().execute(from[0] + "/" + from[1],
						messagePacket.getSubject(),
						"Location",
						"private_message",
						currentTimeDate,
						"0",
						messagePacket.getPacketID());

			} else {
				new InsertMessageTask().execute(
						messagePacket.getPacketID(),
						from[0],
						"",
						body,
						"incoming",
						currentTimeDate,
						"text/location",
						"",
						"",
						"",
						String.valueOf(status));

				new InsertConversationMessageTask().execute(from[0],
						messagePacket.getSubject(),
						"Location",
						"one-to-one",
						currentTimeDate,
						"0",
						messagePacket.getPacketID());

				if (toNotify) {
					sendMessageNotification(from[0], Message.Type.chat,
							"sent you a location", currentTimeDate, null);
				} else {
					sendBroadcast(new Intent(IMBroadcastContants.IM_CURRENT_THREAD_PAUSED));
				}
			}
		} else if (messagePacket.getType() == Message.Type.vgc) {
			String groupname = from[0];
			String username = from[1];
			String subject = messagePacket.getSubject();
			try {
				imServiceManager.getMultiUserChatManager()
						.addMucToMap(groupname, subject);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			if (!MultiUserMessagesDAO.isMessageExisting(
					getApplicationContext(),
					messagePacket
							.getPacketID())
					&& !username.equals(((BabbleIMApplication) getApplicationContext())
					.getUsername())) {

				new InsertMultiMessageTask()
						.execute(
								messagePacket.getPacketID(),
								groupname,
								username,
								subject,
								body,
								"incoming",
								currentTimeDate,
								"text/location",
								"",
								"",
								"",
								String.valueOf(status));

				String displayname =
						RosterDAO.getUsername(getApplicationContext(),
								username + IMConstants.IM_SUFFIX);
				if (displayname == null) {
					displayname = username;
				}

				new InsertConversationMessageTask().execute(groupname,
						messagePacket.getSubject(),
						displayname + ": Location",
						"group_chat", currentTimeDate,
						"0",
						messagePacket.getPacketID());

				String spiel = RosterDAO.getUsername(this, username);
				if (TextUtils.isEmpty(spiel)) {

				}

				if (toNotify) {
					sendMessageNotification(groupname, Message.Type.vgc,
							"Location", currentTimeDate, username);
				} else {
					sendBroadcast(new Intent(IMBroadcastContants.IM_CURRENT_THREAD_PAUSED));
				}
			} else {
				Log.i(TAG, "tagging as delivered " + messagePacket.getPacketID());
				// don't insert if duplicate, mark as delivered
				MultiUserMessagesDAO.updateMessage(
						getApplicationContext(),
						messagePacket.getPacketID(),
						groupname,
						null,
						null,
						null,
						null,
						null,
						null,
						null,
						null,
						null,
						"delivered",
						1);
			}
		} else if (messagePacket.getType() == Message.Type.groupchat) {
			String groupname = from[0];
			String username = from[1];
			String subject = messagePacket.getSubject();

			try {
				imServiceManager.getChatRoomManager().addMucToMap(
						groupname, subject);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			if (!ChatroomMessagesDAO.isMessageExisting(
					getApplicationContext(),
					messagePacket
							.getPacketID())
					&& !username.equals(((BabbleIMApplication) getApplicationContext())
					.getUsername())) {

				new InsertChatroomMessageTask()
						.execute(
								messagePacket.getPacketID(),
								groupname,
								username,
								subject,
								body,
								"incoming",
								currentTimeDate,
								"text/location",
								"",
								"",
								"" + status);

				String spiel = RosterDAO.getUsername(this,
						username);
				if (TextUtils.isEmpty(spiel)) {
					spiel = username;
				}

				String s = spiel + " sent you a location";

				if (!toNotify) {
					sendBroadcast(new Intent(IMBroadcastContants.IM_CURRENT_THREAD_PAUSED));
				}

			} else {
				Log.i(TAG, "tagging as delivered " + messagePacket.getPacketID());
				// don't insert if duplicate, mark as delivered
				ChatroomMessagesDAO
						.updateMessage(
								getApplicationContext(),
								messagePacket
										.getPacketID(),
								groupname,
								null,
								null,
								null,
								null,
								null,
								null,
								null,
								null,
								null,
								"delivered");
			}
		}

	}

	/**
	 * Same flow as the vCard and location handlers with MIME "text/sticker" and "Sticker"
	 * snippets, but only for bodies StickerImageAdapter recognizes.
	 */
	private void processStickerAttachment(Message messagePacket, String[] from,
										  String currentTimeDate, FormField field) {
		String body = null;
		for (Iterator<String> iterator = field.getValues(); iterator.hasNext(); ) {
			body = iterator.next();
		}
		Log.d("rar", "got vcard");

		int status = 0;
		boolean toNotify = false;

		try {
			if (from[0].equals(imServiceManager.getMessageManager().getActiveThread())) {
				status = 1;
			} else {
				status = 0;
				toNotify = true;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// A body with no sticker value is dropped entirely: nothing is stored, marked delivered or
		// notified.
		if (StickerImageAdapter.getStickerValue(body) != null) {

			if (messagePacket.getType() == Message.Type.chat) {

				if (from[0].contains(IMConstants.IM_CHATROOM_SUFFIX)) {

					new InsertMessageTask().execute(messagePacket.getPacketID(), from[0] + "/" + from[1],
							"",
							body,
							"incoming",
							currentTimeDate,
							"text/sticker",
							"",
							"",
							"",
							String.valueOf(status));

					new InsertConversationMessageTask().execute(from[0] + "/" + from[1],
							messagePacket.getSubject(),
							"Sticker",
							"private_message",
							currentTimeDate,
							"0",
							messagePacket.getPacketID());

				} else {
					new InsertMessageTask().execute(
							messagePacket.getPacketID(),
							from[0],
							"",
							body,
							"incoming",
							currentTimeDate,
							"text/sticker",
							"",
							"",
							"",
							String.valueOf(status));

					new InsertConversationMessageTask().execute(from[0],
							messagePacket.getSubject(),
							"Sticker",
							"one-to-one",
							currentTimeDate,
							"0",
							messagePacket.getPacketID());

					if (toNotify) {
						sendMessageNotification(from[0], Message.Type.chat,
								"sent you a sticker", currentTimeDate, null);
					} else {
						sendBroadcast(new Intent(IMBroadcastContants.IM_CURRENT_THREAD_PAUSED));
					}

				}
			} else if (messagePacket.getType() == Message.Type.vgc) {
				String groupname = from[0];
				String username = from[1];
				String subject = messagePacket.getSubject();
				try {
					imServiceManager.getMultiUserChatManager()
							.addMucToMap(groupname, subject);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				if (!MultiUserMessagesDAO.isMessageExisting(
						getApplicationContext(),
						messagePacket
								.getPacketID())
						&& !username.equals(((BabbleIMApplication) getApplicationContext())
						.getUsername())) {

					new InsertMultiMessageTask().execute(
							messagePacket.getPacketID(),
							groupname,
							username,
							subject,
							body,
							"incoming",
							currentTimeDate,
							"text/sticker",
							"",
							"",
							"",
							String.valueOf(status));

					String displayname =
							RosterDAO.getUsername(getApplicationContext(),
									username + IMConstants.IM_SUFFIX);
					if (displayname == null) {
						displayname = username;
					}

					new InsertConversationMessageTask().execute(groupname, messagePacket.getSubject(),
							displayname + ": Sticker",
							"group_chat", currentTimeDate,
							"0",
							messagePacket.getPacketID());

					String spiel = RosterDAO.getUsername(this, username);
					if (TextUtils.isEmpty(spiel)) {

					}

					if (toNotify) {
						sendMessageNotification(groupname, Message.Type.vgc,
								"Sticker", currentTimeDate, username);
					} else {
						sendBroadcast(new Intent(IMBroadcastContants.IM_CURRENT_THREAD_PAUSED));
					}

				} else {
					Log.i(TAG, "tagging as delivered " + messagePacket.getPacketID());
					// don't insert if duplicate, mark as delivered
					MultiUserMessagesDAO.updateMessage(getApplicationContext(),
							messagePacket.getPacketID(),
							groupname,
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							"delivered", 1);
				}
			} else if (messagePacket.getType() == Message.Type.groupchat) {
				String groupname = from[0];
				String username = from[1];
				String subject = messagePacket.getSubject();

				try {
					imServiceManager.getChatRoomManager()
							.addMucToMap(groupname, subject);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				if (!ChatroomMessagesDAO.isMessageExisting(getApplicationContext(),
						messagePacket
								.getPacketID())
						&& !username.equals(((BabbleIMApplication) getApplicationContext())
						.getUsername())) {

					new InsertChatroomMessageTask().execute(
							messagePacket.getPacketID(),
							groupname,
							username,
							subject,
							body,
							"incoming",
							currentTimeDate,
							"text/sticker",
							"",
							"",
							"" + status);

					String spiel = RosterDAO.getUsername(
							this,
							username);
					if (TextUtils.isEmpty(spiel)) {
						spiel = username;
					}
					String s = spiel + " sent you a sticker";
					if (!toNotify) {
						sendBroadcast(new Intent(IMBroadcastContants.IM_CURRENT_THREAD_PAUSED));
					}
				} else {
					Log.i(TAG, "tagging as delivered " + messagePacket.getPacketID());
					// don't insert if duplicate, mark as delivered
					ChatroomMessagesDAO.updateMessage(getApplicationContext(),
							messagePacket.getPacketID(),
							groupname,
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							"delivered");
				}
			}
		}
	}

	/**
	 * Stores a media attachment: every URI in the field's media becomes its own row, with the URI
	 * type as attachment type and the URI value as remote URL, all under the same packet id. Chat,
	 * vgc, groupchat and secret messages are handled, and the notification or paused broadcast is
	 * sent once after the loop.
	 */
	private void processFileAttachment(Message messagePacket, String[] from,
									   String currentTimeDate, FormField field) {
		FormField.Media media = field.getMedia();

		boolean toNotify = false;
		int status = 0;

		try {
			if (from[0].equals(imServiceManager.getMessageManager().getActiveThread())) {
				status = 1;
			} else {
				status = 0;
				toNotify = true;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		if (messagePacket.getType() == Message.Type.chat) {
			// Each URI adds a message row and a conversation row, so media with two URIs writes
			// two rows of each with the same packet id.
			for (Iterator<FormField.Media.Uri> uris = media.getUris(); uris.hasNext(); ) {
				FormField.Media.Uri uri = uris.next();
				String type = uri.getType();
				String value = uri.getValue();

				if (from[0].contains(IMConstants.IM_CHATROOM_SUFFIX)) {
					new InsertMessageTask().execute(messagePacket.getPacketID(),
							from[0] + "/" + from[1],
							"",
							"",
							"incoming",
							currentTimeDate,
							type,
							value,
							"",
							"",
							String.valueOf(status));

					new InsertConversationMessageTask().execute(from[0] + "/" + from[1],
							messagePacket.getSubject(),
							"Attachment",
							"private_message",
							currentTimeDate,
							"0",
							messagePacket.getPacketID());

				} else {
					new InsertMessageTask().execute(messagePacket.getPacketID(),
							from[0],
							"",
							"",
							"incoming",
							currentTimeDate,
							type,
							value,
							"",
							"",
							String.valueOf(status));

					new InsertConversationMessageTask().execute(from[0],
							messagePacket.getSubject(),
							"Attachment",
							"one-to-one",
							currentTimeDate,
							"0",
							messagePacket.getPacketID());
				}
			}

			// A chat-room private attachment never notifies and always sends the paused broadcast;
			// a one-to-one attachment notifies only when its thread isn't open.
			if (toNotify && !from[0].contains(IMConstants.IM_CHATROOM_SUFFIX)) {
				sendMessageNotification(from[0], Message.Type.chat,
						"sent you an attachment", currentTimeDate, null);
			} else {
				sendBroadcast(new Intent(IMBroadcastContants.IM_CURRENT_THREAD_PAUSED));
			}


		} else if (messagePacket.getType() == Message.Type.vgc) {
			String groupname = from[0];
			String username = from[1];
			String subject = messagePacket.getSubject();
			// vgc and groupchat rows keep the message body next to the media, while chat rows
			// store an empty body.
			String body = messagePacket.getBody();

			for (Iterator<FormField.Media.Uri> uris = media.getUris(); uris.hasNext(); ) {
				FormField.Media.Uri uri = uris.next();
				String type = uri.getType();
				String value = uri.getValue();

				try {
					imServiceManager.getMultiUserChatManager().addMucToMap(groupname, subject);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				// A duplicate or own echo returns from the whole method at the first URI: the
				// message is marked delivered, and no later URI, notification or broadcast is
				// handled.
				if (MultiUserMessagesDAO.isMessageExisting(getApplicationContext(),
						messagePacket.getPacketID())
						|| username.equals(((BabbleIMApplication) getApplicationContext()).getUsername())) {
					Log.i(TAG, "tagging as delivered " + messagePacket.getPacketID());
					// don't insert if duplicate, mark as delivered
					MultiUserMessagesDAO.updateMessage(getApplicationContext(),
							messagePacket.getPacketID(),
							groupname,
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							"delivered", 1);
					return;
				}
				new InsertMultiMessageTask().execute(messagePacket.getPacketID(),
						groupname,
						username,
						subject,
						body,
						"incoming",
						currentTimeDate,
						type,
						value,
						"",
						"",
						String.valueOf(status));

				String displayname =
						RosterDAO.getUsername(getApplicationContext(), username + IMConstants.IM_SUFFIX);
				if (displayname == null) {
					displayname = username;
				}

				new InsertConversationMessageTask().execute(groupname,
						messagePacket.getSubject(),
						displayname + ": Attachment",
						"group_chat",
						currentTimeDate,
						"0",
						messagePacket.getPacketID());
			}

			if (toNotify) {
				Log.i(TAG, "groupname for attachment received " + groupname);
				sendMessageNotification(groupname, Message.Type.vgc,
						"Attachment", currentTimeDate, username);
			} else {
				sendBroadcast(new Intent(IMBroadcastContants.IM_CURRENT_THREAD_PAUSED));
			}
		} else if (messagePacket.getType() == Message.Type.groupchat) {
			String groupname = from[0];
			String username = from[1];
			String subject = messagePacket.getSubject();
			String body = messagePacket.getBody();

			for (Iterator<FormField.Media.Uri> uris = media.getUris(); uris.hasNext(); ) {
				FormField.Media.Uri uri = uris.next();
				String type = uri.getType();
				String value = uri.getValue();

				try {
					imServiceManager.getChatRoomManager().addMucToMap(
							groupname, subject);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				if (ChatroomMessagesDAO.isMessageExisting(getApplicationContext(),
						messagePacket.getPacketID())
						|| username.equals(((BabbleIMApplication) getApplicationContext()).getUsername())) {
					Log.i(TAG, "tagging as delivered " + messagePacket.getPacketID());
					// don't insert if duplicate or own message, mark as delivered
					ChatroomMessagesDAO.updateMessage(getApplicationContext(),
							messagePacket.getPacketID(),
							groupname, null, null, null, null, null, null, null, null, null,
							"delivered");
					return;
				}


				new InsertChatroomMessageTask().execute(messagePacket.getPacketID(),
						groupname,
						username,
						subject,
						body,
						"incoming",
						currentTimeDate,
						type,
						value,
						"",
						"" + status);
			}

			// Chat room attachments never post a notification; when the thread isn't open they
			// only log the group name.
			if (toNotify) {
				Log.i(TAG, "groupname for attachment received " + groupname);
			} else {
				sendBroadcast(new Intent(IMBroadcastContants.IM_CURRENT_THREAD_PAUSED));
			}
		} else if (messagePacket.getType() == Message.Type.secret) {

			// Secret attachments are stored with body "secret" and no conversation row, and notify
			// as chat type with a fixed text so the content isn't shown.
			for (Iterator<FormField.Media.Uri> uris = media.getUris(); uris.hasNext(); ) {
				FormField.Media.Uri uri = uris.next();
				String type = uri.getType();
				String value = uri.getValue();

				new InsertMessageTask().execute(messagePacket.getPacketID(),
						from[0],
						"",
						"secret",
						"incoming",
						currentTimeDate,
						type,
						value, "",
						"",
						String.valueOf(status));
			}

			if (toNotify && !from[0].contains(IMConstants.IM_CHATROOM_SUFFIX)) {
				sendMessageNotification(from[0], Message.Type.chat,
						"sent you a secret attachment", currentTimeDate, null);
			} else {
				sendBroadcast(new Intent(IMBroadcastContants.IM_CURRENT_THREAD_PAUSED));
			}
		}
		Log.d(TAG, "Attachment detected : " + media);
	}

	/**
	 * Each field value is Base64 text of an image, decoded to bytes and then to a Bitmap, and
	 * saved under the message's packet id. Base64.decode throws on malformed input, and
	 * BitmapFactory returns null for bytes it can't decode; that null is passed on unchanged.
	 */
	private void processFileThumbnail(Message messagePacket, FormField field) {
		for (Iterator<String> values = field.getValues(); values.hasNext(); ) {
			String value = values.next();
			byte[] decodedString = Base64.decode(value, Base64.DEFAULT);
			Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			ThumbnailUtil.persistThumbnail(decodedByte, messagePacket.getPacketID());
		}
	}

	/**
	 * Stores a plain text message by type. Chat messages already stored by packet id are skipped;
	 * others are written as one-to-one or, for a sender under the chat room suffix, as a private
	 * message keyed "room/nick". vgc and groupchat skip duplicates and own echoes, marking them
	 * delivered. Secret messages are stored as "text/secret" with no conversation row. Read state
	 * and notification depend on whether from[0] is the open thread.
	 */
	private void processMessage(Message messagePacket, String[] from, String currentTimeDate) {

		int status = 0;
		boolean toNotify = false;
		try {
			Log.i(TAG, "processMessagePacket from[0] " + from[0]
					+ " activethread " + imServiceManager.getMessageManager().getActiveThread());
			if (from[0].equals(imServiceManager.getMessageManager().getActiveThread())) {
				status = 1;
			} else {
				status = 0;
				toNotify = true;
			}
			Log.i(TAG, "status " + status);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		if (messagePacket.getType() == Message.Type.chat) {
			if (!MessagesDAO.isMessageExisting(getApplicationContext(), messagePacket
					.getPacketID())) {
				String subject = messagePacket.getSubject();
				String body = messagePacket.getBody();

				// Chat-room private messages are stored but raise neither a notification nor a
				// broadcast.
				if (!from[0].contains(IMConstants.IM_CHATROOM_SUFFIX)) {
					new InsertMessageTask().execute(messagePacket.getPacketID(),
							from[0], subject,
							body, "incoming", currentTimeDate, "",
							"", "", "", String.valueOf(status));

					new InsertConversationMessageTask().execute(
							from[0],
							subject,
							body,
							"one-to-one",
							currentTimeDate,
							"0",
							messagePacket.getPacketID());

					if (toNotify) {
						sendMessageNotification(from[0], Message.Type.chat,
								body, currentTimeDate, null);
					} else {
						sendBroadcast(new Intent(IMBroadcastContants.IM_CURRENT_THREAD_PAUSED));
					}
				} else {
					new InsertMessageTask().execute(messagePacket.getPacketID(),
							from[0] + "/" + from[1],
							subject,
							body, "incoming", currentTimeDate, "", "",
							"", "", String.valueOf(status));

					new InsertConversationMessageTask().execute(from[0] + "/" + from[1],
							subject,
							body,
							"private_message",
							currentTimeDate,
							"0",
							messagePacket.getPacketID());
				}
			}

		} else if (messagePacket.getType() == Message.Type.vgc) {
			String groupname = from[0];
			String username = from[1];
			String subject = messagePacket.getSubject();
			String body = messagePacket.getBody();

			// For a group not yet stored, the multi-user chat manager is asked for its subject
			// before the message is stored; the return value isn't used here.
			if (!GroupsDAO.groupExists(this, groupname)) {
				try {
					imServiceManager.getMultiUserChatManager().getRoomSubject(groupname);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			Log.i(TAG, "### current user: " + ((BabbleIMApplication) getApplicationContext()).getUsername());
			if (!MultiUserMessagesDAO.isMessageExisting(getApplicationContext(),
					messagePacket.getPacketID())
					&& !username
					.equals(((BabbleIMApplication) getApplicationContext()).getUsername())) {

				Log.i(TAG, "message group packet id is " + messagePacket.getPacketID());

				try {
					imServiceManager.getMultiUserChatManager().addMucToMap(groupname, subject);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				new InsertMultiMessageTask().execute(messagePacket.getPacketID(),
						groupname,
						username,
						subject,
						body,
						"incoming",
						currentTimeDate,
						"", "", "", "", String.valueOf(status));

				// IM_SUFFIX is added only when the nick has no "@", e.g. "bob" looks up "bob" plus
				// IM_SUFFIX while "bob@host" is looked up as is.
				String userid = username;
				if (!userid.contains("@")) {
					userid += IMConstants.IM_SUFFIX;
				}

				String displayname = RosterDAO.getUsername(getApplicationContext(), userid);
				if (displayname == null) {
					displayname = username;
				}
				// The group conversation snippet is "<display name>: <body>", e.g. "Bob: hi".
				new InsertConversationMessageTask().execute(groupname,
						subject,
						displayname + ": " + body,
						"group_chat",
						currentTimeDate,
						"0",
						messagePacket.getPacketID());

				if (toNotify) {
					sendMessageNotification(groupname, Message.Type.vgc,
							body, currentTimeDate, username);

				} else {
					sendBroadcast(new Intent(IMBroadcastContants.IM_CURRENT_THREAD_PAUSED));
				}

			} else {
				Log.i(TAG, "tagging as delivered " + messagePacket.getPacketID());
				// don't insert if duplicate, mark as delivered
				MultiUserMessagesDAO.updateMessage(getApplicationContext(),
						messagePacket.getPacketID(),
						groupname, null, null, null, null, null, null, null, null, null,
						"delivered", 1);
			}
		} else if (messagePacket.getType() == Message.Type.groupchat) {
			String groupname = from[0];
			String username = from[1];
			String subject = messagePacket.getSubject();
			String body = messagePacket.getBody();

			Log.i(TAG, "### current user: " + ((BabbleIMApplication) getApplicationContext()).getUsername());
			if (!ChatroomMessagesDAO.isMessageExisting(getApplicationContext(),
					messagePacket.getPacketID())
					&& !username
					.equals(((BabbleIMApplication) getApplicationContext()).getUsername())) {

				Log.i(TAG, "message group packet id is " + messagePacket.getPacketID());

				try {
					imServiceManager.getChatRoomManager().addMucToMap(groupname,
							subject);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				new InsertChatroomMessageTask().execute(messagePacket.getPacketID(),
						groupname,
						username,
						subject,
						body,
						"incoming",
						currentTimeDate,
						"",
						"",
						"",
						"" + status);

				if (!toNotify) {
					sendBroadcast(new Intent(IMBroadcastContants.IM_CURRENT_THREAD_PAUSED));
				}

			} else {
				Log.i(TAG, "tagging as delivered " + messagePacket.getPacketID());
				// don't insert if duplicate, mark as delivered
				ChatroomMessagesDAO.updateMessage(getApplicationContext(),
						messagePacket.getPacketID(),
						groupname, null, null, null, null, null, null, null, null, null,
						"delivered");
			}
		} else if (messagePacket.getType() == Message.Type.secret) {
			if (!MessagesDAO.isMessageExisting(getApplicationContext(),
					messagePacket.getPacketID())) {
				String subject = messagePacket.getSubject();
				String body = messagePacket.getBody();
				new InsertMessageTask().execute(messagePacket.getPacketID(),
						from[0], subject,
						body, "incoming", currentTimeDate, "text/secret",
						"", "", "", String.valueOf(status));
				if (toNotify) {
					// Secret messages notify as chat type, so the notification opens
					// ConversationActivity and shows a fixed text instead of the body.
					sendMessageNotification(from[0], Message.Type.chat,
							"sent you a secret message", currentTimeDate, null);
				} else {
					sendBroadcast(new Intent(IMBroadcastContants.IM_CURRENT_THREAD_PAUSED));
				}
			}
		}
	}

	/**
	 * Entry for messages with a body or a data form. The sender is split into bare jid and
	 * resource, and the time is the delay stamp when present, else now, as milliseconds in text.
	 * Each data form field is dispatched by variable name; without a form the message goes to
	 * processMessage. Afterwards chat and secret messages from the open thread get a displayed
	 * receipt and are marked displayed, and error codes 406, 404 and 500 are reported.
	 */
	private void processMessagePacket(Message messagePacket) {
		// E.g. "room@conf/alice" gives {"room@conf", "alice"}; a jid without a resource gives a
		// one-element array, so branches that read from[1] need a resource.
		String[] from = messagePacket.getFrom().split("/");
		String currentTimeDate = "" + System.currentTimeMillis();

		DelayInformation delayInfo = (DelayInformation) messagePacket.getExtension("urn:xmpp:delay");
		if (delayInfo != null) {
			// With a delay stamp the stored time is the stamp's time rather than the time of
			// arrival.
			currentTimeDate = "" + delayInfo.getStamp().getTime();
		}

		DataForm form = (DataForm) messagePacket.getExtension("jabber:x:data");
		if (form != null) {
			// Fields are handled one by one in form order, so one form can carry both an
			// attachment and its thumbnail. Names are matched case-sensitively with equals, and a
			// variable matching none of the five names is skipped.
			for (Iterator<FormField> fields = form.getFields(); fields.hasNext(); ) {
				FormField field = fields.next();
				if ("vcard".equals(field.getVariable())) {
					processVCardAttachment(messagePacket, from, currentTimeDate, field);
				} else if ("attachment".equals(field.getVariable())) {
					processFileAttachment(messagePacket, from, currentTimeDate, field);
				} else if ("location".equals(field.getVariable())) {
					processLocationAttachment(messagePacket, from, currentTimeDate, field);
				} else if ("stickeR".equals(field.getVariable())) {
					processStickerAttachment(messagePacket, from, currentTimeDate, field);
				} else if ("thumbnail".equals(field.getVariable())) {
					processFileThumbnail(messagePacket, field);
				}
			}
			Log.d(TAG, "Traversing Fields done");
		} else {
			processMessage(messagePacket, from, currentTimeDate);
		}

		if (messagePacket.getType() == Message.Type.chat) {
			// The displayed receipt goes to the full sender jid over the current connection, and
			// the stored row is then marked displayed.
			MessageEventManager msgEventMgr = new MessageEventManager(getConnection());
			try {
				if (imServiceManager.getMessageManager().getActiveThread() != null) {
					Log.i(TAG, "activethread: " + imServiceManager.getMessageManager().getActiveThread() + " from: " + messagePacket.getFrom());
					if (imServiceManager.getMessageManager().getActiveThread().equals(from[0])) {
						msgEventMgr.sendDisplayedNotification(messagePacket.getFrom(), messagePacket.getPacketID());
						MessagesDAO.updateMessage(getApplicationContext(),
								messagePacket.getPacketID(),
								null,
								null,
								null,
								null,
								null,
								null,
								null,
								null,
								null,
								null,
								"displayed", 1);
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else if (messagePacket.getType() == Message.Type.error) {
			// Code 406 sends CHATROOM_LEFT_ROOM and, like 404, stores the error text as a message
			// and a conversation row for the sender; 500 only shows the error text as a toast;
			// other codes do nothing.
			if (messagePacket.getError().getCode() == 406) {
				sendBroadcast(new Intent(IMBroadcastContants.CHATROOM_LEFT_ROOM));

				// Error rows have null direction and null status and are stored as read.
				new InsertMessageTask().execute(
						messagePacket.getPacketID(), messagePacket.getFrom(), messagePacket.getSubject(),
						messagePacket.getError().getMessage(),
						null, currentTimeDate, "", "",
						"", null, String.valueOf(1));

				new InsertConversationMessageTask().execute(messagePacket.getFrom(),
						messagePacket.getSubject(),
						messagePacket.getError().getMessage(),
						"private_message",
						currentTimeDate, "0", messagePacket.getPacketID());

			} else if (messagePacket.getError().getCode() == 404) {
				new InsertMessageTask().execute(
						messagePacket.getPacketID(), messagePacket.getFrom(), messagePacket.getSubject(),
						messagePacket.getError().getMessage(),
						null, currentTimeDate, "", "",
						"", null, String.valueOf(1));

				new InsertConversationMessageTask().execute(messagePacket.getFrom(),
						messagePacket.getSubject(),
						messagePacket.getError().getMessage(),
						"private_message",
						currentTimeDate, "0", messagePacket.getPacketID());
			} else if (messagePacket.getError().getCode() == 500) {
				final String message = messagePacket.getError().getMessage();
				if (mToastHandler != null) {
					mToastHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(BabbleIMService.this, message, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		} else if (messagePacket.getType() == Message.Type.secret) {
			MessageEventManager msgEventMgr = new MessageEventManager(getConnection());
			try {
				if (imServiceManager.getMessageManager().getActiveThread() != null) {
					Log.i(TAG, "activethread: " + imServiceManager.getMessageManager().getActiveThread() + " from: " + messagePacket.getFrom());
					if (imServiceManager.getMessageManager().getActiveThread().equals(from[0])) {
						msgEventMgr.sendDisplayedNotification(messagePacket.getFrom(), messagePacket.getPacketID());
						MessagesDAO.updateMessage(getApplicationContext(),
								messagePacket.getPacketID(),
								null,
								null,
								null,
								null,
								null,
								null,
								null,
								null,
								null,
								null,
								"displayed", 1);
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}


		}
	}

	/**
	 * Reads the chat-state element name from the chat-state extension; a message without one
	 * leaves state empty through the caught NullPointerException. Only chat messages from the open
	 * thread count: composing sends IM_CURRENT_THREAD_COMPOSING, paused sends
	 * IM_CURRENT_THREAD_PAUSED, and any other state is ignored.
	 */
	private void processChatStateNotification(Message messagePacket) {
		Log.d(TAG, "processChatStateNotification");
		String state = "";

		// The extension is built only to get the chat-state namespace for the lookup; it is never
		// sent.
		ChatStateExtension dummyChatStateExtension = new ChatStateExtension(ChatState.composing);
		try {
			state = messagePacket.getExtension(dummyChatStateExtension.getNamespace()).getElementName();
		} catch (NullPointerException e) {
			Log.d(TAG, "no state found");
		}
		Log.d(TAG, "state " + state);
		Log.d(TAG, "dummy state " + ChatState.composing);
		Log.d(TAG, "equal?  " + state.equals(ChatState.composing.toString()));
		if (messagePacket.getType() == Message.Type.chat) {
			String[] from = messagePacket.getFrom().split("/");
			try {
				String activeThread = imServiceManager.getMessageManager().getActiveThread();
				if (from[0].equals(activeThread)) {
					if (state.equals(ChatState.composing.toString())) {
						sendBroadcast(new Intent(IMBroadcastContants.IM_CURRENT_THREAD_COMPOSING));
					} else if (state.equals(ChatState.paused.toString())) {
						sendBroadcast(new Intent(IMBroadcastContants.IM_CURRENT_THREAD_PAUSED));
					}
				}
			} catch (RemoteException e) {
				Log.d(TAG, "Notification not sent");
				e.printStackTrace();
			}
		}

	}

	/**
	 * Builds the message notification. Per type it picks the activity to open and a title and
	 * text: chat uses the contact's display name or local part and the body, vgc the group name
	 * and "<member>: <body>", groupchat the room's local part and "<member>: <body>". It then adds
	 * one to the stored count for this sender; with one pending conversation it shows the text or
	 * "<n> messages", with several it shows totals and opens the main pager.
	 */
	private void sendMessageNotification(String from, Message.Type type, String body, String timestamp, String groupmember) {

		String contentTitle = "";
		String contentText = "";
		Intent messageIntent = null;

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

		if (type == Message.Type.chat) {
			messageIntent = new Intent(this, ConversationActivity.class);

			Bundle messageBundle = new Bundle();
			Log.i(TAG, "creating intent for convact from " + from);
			String displayname = RosterDAO.getUsername(getApplicationContext(), from);
			messageBundle.putString("username", from);
			messageBundle.putString("display", displayname);
			messageIntent.putExtras(messageBundle);

			if (displayname != null) {
				contentTitle = displayname;
			} else {
				contentTitle = from.split("@")[0];
			}
			contentText = body;
			stackBuilder.addParentStack(ConversationActivity.class);
		} else if (type == Message.Type.vgc) {
			messageIntent = new Intent(this, MultiUserConversationActivity.class);

			Bundle messageBundle = new Bundle();
			messageBundle.putString("username", from);
			messageIntent.putExtras(messageBundle);

			contentTitle = GroupsDAO.getGroupName(getApplicationContext(), from);

			String displayname = RosterDAO.getUsername(getApplicationContext(), groupmember + IMConstants.IM_SUFFIX);
			if (displayname != null) {
				contentText = displayname + ": " + body;
			} else {
				contentText = groupmember + ": " + body;
			}

			stackBuilder.addParentStack(MultiUserConversationActivity.class);
		} else if (type == Message.Type.groupchat) {
			messageIntent = new Intent(this, ChatroomConversationActivity.class);

			Bundle messageBundle = new Bundle();
			messageBundle.putString("username", from);
			messageIntent.putExtras(messageBundle);

			if (from.contains("@")) {
				contentTitle = from.split("@")[0];
			} else {
				contentTitle = from;
			}
			String displayname = RosterDAO.getUsername(getApplicationContext(), groupmember + IMConstants.IM_SUFFIX);
			if (displayname != null) {
				contentText = displayname + ": " + body;
			} else {
				contentText = groupmember + ": " + body;
			}

			stackBuilder.addParentStack(ChatroomConversationActivity.class);
		}

		// The count is read, incremented and stored back with the body; e.g. two pending messages
		// from one contact make message_count 3, shown as "3 messages".
		int message_count = NotificationsDAO.getMessageCount(getApplicationContext(), from);
		message_count++;
		NotificationsDAO.insertNotification(getApplicationContext(), from, message_count, body);

		// Counted after the insert, so the current sender is already included; the first message
		// from a new sender with nothing else pending gives 1.
		int conversation_count = NotificationsDAO.getConversationCount(getApplicationContext());

		if (conversation_count == 1) {
			if (message_count > 1) {
				NotificationCompat.Builder mBuilder =
						new NotificationCompat.Builder(this)
								.setSmallIcon(R.drawable.launcher)
								.setAutoCancel(true)
								.setContentTitle(contentTitle)
								.setContentText(message_count + " messages")
								.setDefaults(Notification.DEFAULT_LIGHTS)
								.setNumber(message_count);

				// Batched group and chat room notifications only flash the lights; chat messages
				// also play the sound. A single first message always plays the sound.
				if (type == Message.Type.chat) {
					mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
				}

				stackBuilder.addNextIntent(messageIntent);
				PendingIntent resultPendingIntent =
						stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(resultPendingIntent);
				NotificationManager mNotificationManager =
						(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// mId allows you to update the notification later on.
				mNotificationManager.notify(NOTIF_ID_MESSAGE, mBuilder.build());
			} else {
				NotificationCompat.Builder mBuilder =
						new NotificationCompat.Builder(this)
								.setSmallIcon(R.drawable.launcher)
								.setAutoCancel(true)
								.setContentTitle(contentTitle)
								.setContentText(contentText)
								.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);

				stackBuilder.addNextIntent(messageIntent);
				PendingIntent resultPendingIntent =
						stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(resultPendingIntent);
				NotificationManager mNotificationManager =
						(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// mId allows you to update the notification later on.
				mNotificationManager.notify(NOTIF_ID_MESSAGE, mBuilder.build());
			}
		} else {
			// With several conversations the title gives the sum of all stored counts, e.g. "5
			// messages" and "from 2 conversations".
			int total_msg_count = NotificationsDAO.getMessageCount(getApplicationContext());
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(this)
							.setSmallIcon(R.drawable.launcher)
							.setAutoCancel(true)
							.setContentTitle(total_msg_count + " messages")
							.setContentText("from " + conversation_count + " conversations")
							.setDefaults(Notification.DEFAULT_LIGHTS);

			if (type == Message.Type.chat) {
				mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
			}
			// Creates an explicit intent for an Activity in your app
			Intent messageIntent1 = new Intent(this, ViewPagerFragmentActivity.class);

			stackBuilder.addNextIntent(messageIntent1);
			PendingIntent resultPendingIntent =
					stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
			NotificationManager mNotificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// mId allows you to update the notification later on.
			mNotificationManager.notify(NOTIF_ID_MESSAGE, mBuilder.build());
		}

	}

	/**
	 * Posts an auto-cancel notification reading "<from> changed the subject to <group name>" that
	 * opens the group conversation; the group name comes from GroupsDAO when none is given. It is
	 * tagged with the group jid and id 1, so a later one for the same group replaces it while
	 * other groups keep theirs.
	 */
	@Override
	public void sendStickyNotification(String from, String groupJid, String groupName) {
		Log.i(TAG, "invited to " + groupJid);
		Log.i(TAG, "new groupName " + groupJid);

		NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Intent messageIntent = new Intent(this, MultiUserConversationActivity.class);
		Bundle messageBundle = new Bundle();
		messageBundle.putString("username", groupJid);
		messageIntent.putExtras(messageBundle);
		// FLAG_ONE_SHOT lets the pending intent be used only once.
		PendingIntent messagePendingIntent = PendingIntent.getActivity(
				this,
				0,
				messageIntent,
				PendingIntent.FLAG_ONE_SHOT);


		if (groupName == null) {
			groupName = GroupsDAO.getGroupName(getApplicationContext(), groupJid);
		}

		String message = from + " changed the subject to " + groupName;
		Notification messageNotification = new Notification(R.drawable.launcher,
				message,
				System.currentTimeMillis());

		messageNotification.setLatestEventInfo(this,
				"HeyU",
				message + "!",
				messagePendingIntent);

		messageNotification.flags |= Notification.FLAG_AUTO_CANCEL;

		notifManager.notify(groupJid, 1, messageNotification);
	}

	/**
	 * The argument order differs from the three-argument form: group jid first, sender second.
	 */
	@Override
	public void sendStickyNotification(String groupJid, String from) {
		sendStickyNotification(from, groupJid, null);
	}

	/**
	 * Writes one MessagesDAO row on a background thread from eleven strings in fixed order: packet
	 * id, jid, subject, body, direction, timestamp, attachment type, remote URL, local URL, status
	 * and isRead. isRead is parsed as an int, so callers must pass a number such as "1" or "0".
	 */
	public class InsertMessageTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			String packetId = params[0];
			String to = params[1];
			String subject = params[2];
			String body = params[3];
			String direction = params[4];
			String timestamp = params[5];
			String attachment_type = params[6];
			String attachment_url = params[7];
			String attachment_local_url = params[8];
			String status = params[9];
			int isRead = Integer.parseInt(params[10]);

			MessagesDAO.insertMessage(getApplicationContext(), packetId,
					to, subject, body, direction, timestamp, attachment_type,
					attachment_url, attachment_local_url, status, isRead);

			return null;
		}
	}

	/**
	 * Writes one multi-user row from twelve strings; the third slot holds the sender nick, or
	 * "member_presence" for join, leave and subject lines. The last slot is parsed as the int
	 * isRead, so it must be numeric text.
	 */
	public class InsertMultiMessageTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			String packetId = params[0];
			String groupJid = params[1];
			String memberPresence = params[2];
			String subject = params[3];
			String body = params[4];
			String direction = params[5];
			String timestamp = params[6];
			String attachment_type = params[7];
			String attachment_url = params[8];
			String attachment_local_url = params[9];
			String status = params[10];
			int isRead = Integer.parseInt(params[11]);

			MultiUserMessagesDAO.insertMessage(
					getApplicationContext(),
					packetId,
					groupJid,
					memberPresence,
					subject,
					body,
					direction,
					timestamp,
					attachment_type,
					attachment_url,
					attachment_local_url,
					status,
					isRead);

			return null;
		}
	}

	/**
	 * Writes one chat room row from eleven strings in the same order as the multi-user task but
	 * without isRead; the last slot is the status.
	 */
	public class InsertChatroomMessageTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			String packetId = params[0];
			String groupJid = params[1];
			String memberPresence = params[2];
			String subject = params[3];
			String body = params[4];
			String direction = params[5];
			String timestamp = params[6];
			String attachment_type = params[7];
			String attachment_url = params[8];
			String attachment_local_url = params[9];
			String status = params[10];
			ChatroomMessagesDAO.insertMessage(
					getApplicationContext(),
					packetId,
					groupJid,
					memberPresence,
					subject,
					body,
					direction,
					timestamp,
					attachment_type,
					attachment_url,
					attachment_local_url,
					status);

			return null;
		}
	}

	/**
	 * Writes the conversation list entry from seven strings: jid, subject, snippet, type
	 * ("one-to-one", "private_message" or "group_chat" as passed in this service), timestamp, mute
	 * as integer text, and the latest message's packet id.
	 */
	public class InsertConversationMessageTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			String jid = params[0];
			String subject = params[1];
			String snippet = params[2];
			String type = params[3];
			String timestamp = params[4];
			int mute = Integer.parseInt(params[5]);
			String msgId = params[6];
			ConversationsDAO.insertConversation(getApplicationContext(),
					jid,
					subject,
					snippet,
					type, timestamp, mute, msgId);
			return null;
		}
	}

	/**
	 * Sends a stored outgoing item found by the packet id and chat type extras. The row comes from
	 * the table for that type: messages for chat and secret, multi-user for vgc, chat room for
	 * groupchat. Its attachment type picks vCard, location or sticker sending with the stored
	 * body, or a file with its remote and local URLs; secret files use sendSecretAttachment. A
	 * missing row sends nothing.
	 */
	public class SendAttachmentBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String id = intent.getStringExtra(ATTACHMENT_PACKET_ID);

			String chatType = intent.getStringExtra(ATTACHMENT_CHAT_TYPE);

			Cursor cursor = null;
			String to;
			String mimeType;
			// The chat type extra must be present; it is compared with the Message.Type names, and
			// a value matching none of them queries nothing.
			if (chatType.equals(Message.Type.chat.toString())) {
				Log.e(TAG, "Packet ID " + id);
				cursor = MessagesDAO.queryMessage(context, id);

				if (cursor.moveToFirst()) {
					mimeType = cursor.getString(cursor.getColumnIndex("attachment_type"));
					to = cursor.getString(cursor.getColumnIndex("jid"));
					if ("text/vcard".equals(mimeType)) {
						String body = cursor.getString(cursor.getColumnIndex("body"));
						try {
							imServiceManager.getMessageManager().sendVcard(id, body, to, mimeType);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else if ("text/location".equals(mimeType)) {
						String body = cursor.getString(cursor.getColumnIndex("body"));
						try {
							imServiceManager.getMessageManager().sendLocation(id, body, to, mimeType);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else if ("text/sticker".equals(mimeType)) {
						String body = cursor.getString(cursor.getColumnIndex("body"));
						try {
							imServiceManager.getMessageManager().sendSticker(id, body, to, mimeType);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else {
						String attachmentUrl = cursor.getString(cursor.getColumnIndex("attachment_remote_url"));
						String localUrl = cursor.getString(cursor.getColumnIndex("attachment_local_url"));
						try {
							imServiceManager.getMessageManager().sendAttachment(
									id, attachmentUrl, localUrl, to, mimeType);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			} else if (chatType.equals(Message.Type.vgc.toString())) {
				cursor = MultiUserMessagesDAO.queryMessageById(context, id);
				if (cursor.moveToFirst()) {
					to = cursor.getString(cursor.getColumnIndex("jid"));
					mimeType = cursor.getString(cursor.getColumnIndex("attachment_type"));
					if (mimeType.equals("text/vcard")) {
						String body = cursor.getString(cursor.getColumnIndex("body"));
						try {
							imServiceManager.getMultiUserChatManager().sendVcard(id, body, to, mimeType);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else if ("text/location".equals(mimeType)) {
						String body = cursor.getString(cursor.getColumnIndex("body"));
						try {
							imServiceManager.getMultiUserChatManager().sendLocation(id, body, to, mimeType);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else if ("text/sticker".equals(mimeType)) {
						String body = cursor.getString(cursor.getColumnIndex("body"));
						try {
							imServiceManager.getMultiUserChatManager().sendSticker(id, body, to, mimeType);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else {
						String attachmentUrl = cursor.getString(cursor.getColumnIndex("attachment_remote_url"));
						String localUrl = cursor.getString(cursor.getColumnIndex("attachment_local_url"));
						try {
							imServiceManager.getMultiUserChatManager().sendAttachment(
									id, attachmentUrl, localUrl, to, mimeType);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}

			// This test opens a second if chain, but the four types are exclusive, so at most one
			// branch queries a row per broadcast.
			if (chatType.equals(Message.Type.groupchat.toString())) {
				Log.d("RAR", "type groupchat");
				cursor = ChatroomMessagesDAO.queryMessageById(context, id);
				if (cursor.moveToFirst()) {
					to = cursor.getString(cursor.getColumnIndex("jid"));
					mimeType = cursor.getString(cursor.getColumnIndex("attachment_type"));
					if (mimeType.equals("text/vcard")) {
						String body = cursor.getString(cursor.getColumnIndex("body"));
						try {
							imServiceManager.getChatRoomManager().sendVcard(id, body, to, mimeType);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else if ("text/location".equals(mimeType)) {
						String body = cursor.getString(cursor.getColumnIndex("body"));
						try {
							imServiceManager.getChatRoomManager().sendLocation(id, body, to, mimeType);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else if ("text/sticker".equals(mimeType)) {
						String body = cursor.getString(cursor.getColumnIndex("body"));
						try {
							imServiceManager.getChatRoomManager().sendSticker(id, body, to, mimeType);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else {
						String attachmentUrl = cursor.getString(cursor.getColumnIndex("attachment_remote_url"));
						String localUrl = cursor.getString(cursor.getColumnIndex("attachment_local_url"));
						try {
							imServiceManager.getChatRoomManager().sendAttachment(
									id, attachmentUrl, localUrl, to, mimeType);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			} else if (chatType.equals(Message.Type.secret.toString())) {
				cursor = MessagesDAO.queryMessage(context, id);

				if (cursor.moveToFirst()) {
					mimeType = cursor.getString(cursor.getColumnIndex("attachment_type"));
					to = cursor.getString(cursor.getColumnIndex("jid"));
					if ("text/vcard".equals(mimeType)) {
						String body = cursor.getString(cursor.getColumnIndex("body"));
						try {
							imServiceManager.getMessageManager().sendVcard(id, body, to, mimeType);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else if ("text/location".equals(mimeType)) {
						String body = cursor.getString(cursor.getColumnIndex("body"));
						try {
							imServiceManager.getMessageManager().sendLocation(id, body, to, mimeType);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else if ("text/sticker".equals(mimeType)) {
						String body = cursor.getString(cursor.getColumnIndex("body"));
						try {
							imServiceManager.getMessageManager().sendSticker(id, body, to, mimeType);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else {
						String attachmentUrl = cursor.getString(cursor.getColumnIndex("attachment_remote_url"));
						String localUrl = cursor.getString(cursor.getColumnIndex("attachment_local_url"));
						try {
							imServiceManager.getMessageManager().sendSecretAttachment(
									id, attachmentUrl, localUrl, to, mimeType);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// At most one cursor is opened per broadcast, and it is closed here whichever branch
			// opened it.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Sends actionString as a broadcast. On login success it first saves the bare jid and the
	 * username from the connection's user, e.g. "alice@host/res" saves JID "alice@host" and
	 * username "alice"; JID is saved only when a resource is present. When the app is fresh it
	 * also posts a fetch of joined groups and chat rooms. A null user returns early, so no
	 * broadcast is sent.
	 */
	@Override
	public void sendBroadcast(String actionString) {
		if (actionString.equals(IMBroadcastContants.IM_LOGING_IN_SUCCESS)) {
			String user = mConnection.getUser();
			Log.i(TAG, "user is " + user);
			if (user == null) {
				return;
			}

			Log.d(TAG, "getting JID ... " + user);
			if (user.contains("/")) {
				user = user.split("/")[0];
				Log.d(TAG, "saving JID ... " + user);
				((BabbleIMApplication) getApplicationContext()).setJID(user);
			}

			if (user.contains("@")) {
				user = user.split("@")[0];
				Log.d(TAG, "saving USERNAME ... " + user);
				((BabbleIMApplication) getApplicationContext()).setUsername(user);
			}

			Log.i(TAG, "isFresh " + ((BabbleIMApplication) getApplicationContext()).isFresh());
			if (((BabbleIMApplication) getApplicationContext()).isFresh()) {
				// The fetch is posted to the handler, so it runs on the handler's thread rather
				// than inside this call.
				mToastHandler.post(new Runnable() {

					@Override
					public void run() {
						// multi user chat join muc
						try {
							Log.i(TAG, "getting joined rooms");
							imServiceManager.getMultiUserChatManager().getJoinedRoom();
							imServiceManager.getChatRoomManager().getChatRooms();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}

		Intent intent = new Intent(actionString);
		sendBroadcast(intent);
	}

	@Override
	public void sendManagerBroadcast(Intent i) {
		sendBroadcast(i);
	}

	/**
	 * Tagged with the group jid and id 2, so it stays separate from that group's subject-change
	 * notification (id 1) and replaces an earlier new-group notice for the same group.
	 */
	@Override
	public void sendNewGroupNotification(String groupJid, String message) {

		NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Intent messageIntent = new Intent(this, MultiUserConversationActivity.class);
		Bundle messageBundle = new Bundle();
		messageBundle.putString("username", groupJid);
		messageIntent.putExtras(messageBundle);
		PendingIntent messagePendingIntent = PendingIntent.getActivity(
				this,
				0,
				messageIntent,
				PendingIntent.FLAG_ONE_SHOT);

		Notification messageNotification = new Notification(R.drawable.launcher, message, System.currentTimeMillis());

		messageNotification.setLatestEventInfo(this, "HeyU", message, messagePendingIntent);
		messageNotification.flags |= Notification.FLAG_AUTO_CANCEL;

		notifManager.notify(groupJid, 2, messageNotification);
	}

	@Override
	public void sendSticker(Packet packet) {
		try {
			if (packet instanceof Message) {
				Message message = (Message) packet;
				imServiceManager.getMultiUserChatManager().sendSticker(message.getPacketID(), message.getBody(), message.getTo(), "text/sticker");
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the fixed id 10007, so repeats replace one notification; it has no content intent and
	 * isn't auto-cancelled.
	 */
	@Override
	public void sendGeoblockedNotif() {
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.launcher)
						.setContentTitle("HeyU")
						.setContentText("Sorry, HeyU may only be used within the Philippines.");

		NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		notifManager.notify(10007, mBuilder.build());
	}

	/**
	 * Opens UpdaterActivity. It uses id 2 with no tag, so it doesn't collide with new-group
	 * notifications, which also use id 2 but are tagged with the group jid.
	 */
	public void sendMandatoryNotification() {
		NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Intent messageIntent = new Intent(this, UpdaterActivity.class);

		PendingIntent messagePendingIntent = PendingIntent.getActivity(
				this,
				0,
				messageIntent,
				PendingIntent.FLAG_ONE_SHOT);

		Notification messageNotification = new Notification(
				R.drawable.launcher,
				"HeyU needs to be updated", System.currentTimeMillis());

		messageNotification.setLatestEventInfo(this,
				"HeyU",
				"HeyU needs to be updated!",
				messagePendingIntent);

		messageNotification.flags |= Notification.FLAG_AUTO_CANCEL;

		notifManager.notify(2, messageNotification);
	}

	/**
	 * Posted under NOTIF_ID_CONNECTIVITY with BigTextStyle so a long message isn't cut; tapping it
	 * opens LoginActivity.
	 */
	@Override
	public void sendConnectivityNotification(String message) {
		PendingIntent pi = PendingIntent.getActivity(
				this,
				0,
				new Intent(this, LoginActivity.class),
				0);

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
						.setSmallIcon(R.drawable.launcher)
						.setContentTitle("HeyU")
						.setContentText(message)
						.setContentIntent(pi);

		NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		notifManager.notify(NOTIF_ID_CONNECTIVITY, mBuilder.build());
	}

	/**
	 * Handles network changes and the GCM action. With an active connected network a background
	 * task calls the geo API: a non-empty answer other than GEO_PH flags the app, notifies and
	 * disconnects; otherwise rooms are flushed, a reconnect is scheduled 3000 ms later when the
	 * app is in front or the last wake failed, and a failed buddy match and registration upload
	 * are retried. With no active network it disconnects and flushes rooms; a network that exists
	 * but isn't connected does nothing.
	 */
	public class ConnectivityChangeBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "OnReceive due to connectivity change: " + intent.getAction());

			if (intent.getAction().equals("package com.elvitro.heyu.services.constantsGCM_ONRECEIVE")) {

				try {
					imServiceManager.getConnectionManager().turnOffKillSwitch();
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}

			} else if (imServiceManager != null) {

				if (mConnectivityManager == null) {
					mConnectivityManager = (ConnectivityManager)
							getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				}
				NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();

				if (ni != null) {
					// IS_IN_APP is read now and used later by the background task, so the task
					// sees the value at the time of the event.
					final boolean IS_IN_APP = BabbleIMApplication.IS_IN_APP;

					if (ni.isConnected()) {
						// Executes task to check for geo-blocking
						new AsyncTask<String, Void, String>() {

							@Override
							protected String doInBackground(String... params) {
								try {
									HttpClient httpClient = new DefaultHttpClient();
									HttpGet getReq = new HttpGet(IMConstants.GEO_API);

									HttpResponse response = httpClient.execute(getReq);

									String responseStr = EntityUtils.toString(response.getEntity());

									// An empty answer counts as allowed, and so does a protocol or
									// I/O error caught below, so a failed check leaves the app
									// flagged as allowed.
									if (!IMConstants.GEO_PH.equals(responseStr) &&
											!responseStr.isEmpty()) { // not in ph
										((BabbleIMApplication) getApplicationContext()).setIsInPh(false);
										sendGeoblockedNotif();

										if (mConnection != null && mConnection.isConnected()) {
											mConnection.disconnect();
										}
									} else { // in ph
										// set isInPh flag to true
										((BabbleIMApplication) getApplicationContext()).setIsInPh(true);

										// flush temp room names
										try {
											imServiceManager.getChatRoomManager().flushRooms();
										} catch (RemoteException e) {
											e.printStackTrace();
										}

										// if main activity is running or wake was unsuccessful
										if (IS_IN_APP ||
												!((BabbleIMApplication)
														getApplicationContext()).isWakeSuccessful()) {
											// Any waiting reconnect is cancelled and purged first,
											// so a burst of connectivity events leaves one
											// reconnect, 3000 ms after the last event.
											if (mReconnectTask != null) {
												mReconnectTask.cancel();
												mReconnectTimer.purge();
											}

											mReconnectTask = new TimerTask() {
												@Override
												public void run() {
													// Disconnects a live connection before asking the
													// connection manager to start its reconnect
													// sequence, so reconnecting always begins from a
													// closed connection.
													try {
														if (mConnection != null && mConnection.isConnected()) {
															mConnection.disconnect();
														}

														imServiceManager.getConnectionManager().
																startFalloverReconnect();

													} catch (RemoteException e) {
														e.printStackTrace();
													}
												}
											};
											try {
												mReconnectTimer.schedule(mReconnectTask, 3000L);
											} catch (IllegalStateException e) {
												// the service is destroyed and its timer cancelled
											}
										}

										// execute ongoing buddy matching
										if (!((BabbleIMApplication) getApplicationContext()).isBuddyMatchSuccess()) {
											Log.i(TAG, "previous buddy match failed so retry");
											// Buddy matching is retried only when a token is
											// saved, which processSuccessPacket does after a login
											// that returns one.
											if (((BabbleIMApplication) getApplicationContext()).getToken() != null) {
												// execute buddy matching requests
												new AsyncBuddyMatch(
														getApplicationContext(),
														null,
														((BabbleIMApplication) getApplicationContext())
																.getBuddyMatchingApi()
												).execute();
											}

											// upload the push registration id if not yet submitted
											if (!MyGCM.isRegIdSubmitted(getApplicationContext())) {
												String reg_id = MyGCM.getRegistrationId(getApplicationContext());
												if (reg_id != null) {
													MyGCM.uploadRegID(getApplicationContext(), reg_id);
												}
											}
										}
									}
								} catch (ClientProtocolException e) {
									((BabbleIMApplication) getApplicationContext()).setIsInPh(true);
									e.printStackTrace();
								} catch (IOException e) {
									((BabbleIMApplication) getApplicationContext()).setIsInPh(true);
									e.printStackTrace();
								}
								return null;
							}
						}.execute();
					}
				} else {
					// disconnect Xmpp connection
					try {
						// With no active network the XMPP connection is dropped through the
						// manager and temporary room names are flushed, as is done again when the
						// network returns.
						imServiceManager.getConnectionManager().disconnect();

						// flush temp room names
						imServiceManager.getChatRoomManager().flushRooms();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
