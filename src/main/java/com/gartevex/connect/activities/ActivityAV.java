/*
 * Drives the full-screen audio/video call screen for the one session whose id arrives in the "id"
 * extra. onCreate looks the session up, takes a reference on it, resolves the caller's name and
 * photo, and registers a receiver for invite and media-plugin broadcasts. Each SIP event is routed
 * by the session's current state to the trying, in-call (audio or video) or ending layout; these
 * are swapped into mMainLayout one at a time and tracked in mCurrentView. Three timers run beside
 * the call: a one-second duration ticker, a short burst of blank packets, and a delayed finish
 * after the call ends. Lifecycle methods pair their work: keyguard in onStart and onStop, sensor,
 * orientation listener and headset receiver in onResume and onPause, and session reference and
 * broadcast receiver in onDestroy.
 */
package com.gartevex.connect.activities;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvitro.heyu.BabbleBaseActivity;
import com.elvitro.heyu.R;
import com.elvitro.heyu.ViewPagerFragmentActivity;
import com.elvitro.heyu.utilities.UriPhotoLoader;
import com.gartevex.connect.Connect;
import com.gartevex.connect.Engine;
import com.gartevex.connect.fragments.dialog.NoticeDialogFragment;
import com.gartevex.connect.fragments.dialog.NoticeDialogFragment.NoticeDialogListener;
import com.gartevex.connect.utils.BluetoothHeadsetUtils;
import com.gartevex.connect.utils.ConnectUtils;
import com.gartevex.connect.utils.DialerUtils;
import com.gartevex.connect.utils.SipConstants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.TimerTask;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnMediaPluginEventArgs;
import org.fenvavia.ngn.media.NgnCameraProducer;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnInviteSession;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.ngn.utils.NgnPredicate;
import org.fenvavia.ngn.utils.NgnStringUtils;
import org.fenvavia.ngn.utils.NgnTimer;
import org.fenvavia.ngn.utils.NgnUriUtils;

public class ActivityAV extends BabbleBaseActivity implements OnClickListener {
	public static final String KEY_DO_IP_TO_CS = "iptocs";
	public static final String KEY_IP_TO_CS_NUMBER = "iptocsnumber";

	private static final String TAG = ActivityAV.class.getCanonicalName();
	/**
	 * Formats an elapsed time held in a Date. With the zone set to UTC below, 125000 ms renders as
	 * 02:05 and is not shifted by the local offset.
	 */
	private static final SimpleDateFormat sDurationTimerFormat = new SimpleDateFormat("mm:ss");
	static {
		sDurationTimerFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * When true, the SIP reason phrase from the ending event is shown in the ended-call header and
	 * passed to the IP-blocked notice.
	 */
	private static boolean SHOW_SIP_PHRASE = true;
	/**
	 * These static fields are shared by every instance. mCountBlankPacket counts pushes made by
	 * the blank-packet task. mLastRotation holds the last camera rotation applied, so orientation
	 * events that give the same value are skipped. onCreate resets both.
	 */
	private static int mCountBlankPacket;
	private static int mLastRotation;
	/**
	 * Digits typed on the in-call dial pad. Because the field is static, it outlives a rebuild of
	 * the in-call view: loadCallOnGoingView writes it back into the number field, and
	 * processTerminatedCall clears it.
	 */
	private static String mDialedTemp = "";

	private String mId; // audio/video session ID
	private String mRemotePartyNumber;
	private String mRemotePartyDisplayName;
	/**
	 * mRemotePartyPhoto comes from the matching local contact. mRemotePartyDefaultPhoto is the
	 * fallback each view shows when that photo is null. Both stay null when no contact matches.
	 */
	private Bitmap mRemotePartyPhoto, mRemotePartyDefaultPhoto;
	private NgnAVSession mAVSession;
	private LayoutInflater mInflater;
	private LinearLayout mContentDialer;
	private TextView mTvDuration;
	private TextView mTvNumber;
	private RelativeLayout mContentCaller;
	private RelativeLayout mMainLayout;
	private FrameLayout mViewLocalVideoPreview;
	private FrameLayout mViewRemoteVideoPreviewParent;
	/**
	 * Remote video view obtained from the session; loadVideoPreview moves it into
	 * mViewRemoteVideoPreviewParent.
	 */
	private View mViewRemoteVideoPreview;
	private View mViewTrying;
	private View mViewInCallVideo;
	private View mViewInAudioCall;
	private View mViewProxSensor;
	private View mViewTermwait;
	BluetoothHelper mBluetoothHelper;
	private HeadsetPlugReceiver headsetPlugReceiver;

	private OrientationEventListener mListener;
	private BroadcastReceiver mBroadCastRecv;
	/**
	 * Records which layout fills mMainLayout now; the load methods compare against it so they
	 * don't rebuild the view already shown.
	 */
	private ViewType mCurrentView;
	private boolean mIsVideoCall;
	/**
	 * Read from configuration in onCreate. When true, orientation changes are sent to the remote
	 * party through sendInfo.
	 */
	private boolean mSendDeviceInfo;
	private MyProxSensor mProxSensor;
	private PowerManager.WakeLock mWakeLock;
	private KeyguardManager.KeyguardLock mKeyguardLock;
	/**
	 * Holds one of the Configuration.ORIENTATION_* values. It decides how setLocalVideoViewsSize
	 * and setRemoteVideoViewsSize shape the video frames.
	 */
	private int mLastOrientation;
	private Handler mHandler;
	private UriPhotoLoader uriImageLoader;
	private ImageButton mSpeakerButton, mMuteButton, mDialpad;

	/**
	 * mTimerInCall drives the duration text, mTimerSuicide closes the screen after a call ends,
	 * and mTimerBlankPacket repeats blank packets right after media starts. onDestroy cancels all
	 * three.
	 */
	private final NgnTimer mTimerInCall = new NgnTimer();
	private final NgnTimer mTimerSuicide = new NgnTimer();
	private final NgnTimer mTimerBlankPacket = new NgnTimer();

	/**
	 * True while the dial pad replaces the caller info panel; the trying and in-call views read it
	 * to pick the dial pad icon.
	 */
	private boolean bIsDialpadShown;
	private boolean mIsSpeakerPhoneOn = false;
	/**
	 * Set by HeadsetPlugReceiver; while it is true, onClick ignores the speaker button.
	 */
	private boolean mIsHeadSetOn = false;
	
	/**
	 * Either answer to an end-of-call notice closes the screen, so the activity stays up until the
	 * user dismisses the dialog.
	 */
	private NoticeDialogListener mNoticeDialogListener = new NoticeDialogListener() {
		@Override
		public void onDialogPositiveClick(DialogFragment dialog, int errorCode) {
			finish();
		}

		@Override
		public void onDialogNegativeClick(DialogFragment dialog, int errorCode) {
			finish();
		}
	};

	private final TimerTask mTimerTaskInCall = new TimerTask() {
		@Override
		public void run() {
			// Runs on the timer thread. It copies mTvDuration first, so a switch to the video
			// view, which nulls the field, can't change it mid-run. It returns early when there is
			// no text view or no session.
			final TextView tvDuration = mTvDuration;
			if (mAVSession == null || tvDuration == null) {
				return;
			}
			synchronized (tvDuration) {
				// Elapsed time is the current time minus the session start time, wrapped in a Date
				// so sDurationTimerFormat can print it. The text itself must be set on the UI
				// thread.
				final Date date = new Date(new Date().getTime() - mAVSession.getStartTime());

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// Reads the field, not the local copy, so this writes to whichever
							// view is current when the runnable executes.
							mTvDuration.setText(sDurationTimerFormat.format(date));
						} catch (Exception e) {

						}
					}
				});
			}
		}
	};
	private final TimerTask mTimerTaskBlankPacket = new TimerTask() {
		@Override
		public void run() {
			Log.d(TAG, "Resending Blank Packet " + mCountBlankPacket);
			// With the 250 ms period set in handleSipEvent, the runs at counts 0, 1 and 2 each
			// push a packet. The fourth run, at about 750 ms, sees 3, cancels this task and resets
			// the count.
			if (mCountBlankPacket < 3) {
				if (mAVSession != null) {
					mAVSession.pushBlankPacket();
				}
				mCountBlankPacket++;
			} else {
				cancel();
				mCountBlankPacket = 0;
			}
		}
	};

	private final TimerTask mTimerTaskSuicide = new TimerTask() {
		@Override
		public void run() {
			// finish has to run on the UI thread, but the timer fires on its own thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		}
	};

	private OnClickListener mOnKeyboardClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			if (mAVSession != null) {
				// Sends the button tag as the DTMF code; a tag that doesn't parse falls back to
				// -1.
				mAVSession.sendDTMF(NgnStringUtils.parseInt(v.getTag().toString(), -1));
			}

			// loadKeyboard passes 0 to 11 for the keys. Here tag 10 becomes * and 11 becomes #, so
			// pressing 7 appends "7" to the dialed text. A tag that isn't numeric makes
			// Integer.parseInt throw.
			int tag = Integer.parseInt(v.getTag().toString());

			String s = (tag == 10) ? "*" : (tag == 11) ? "#" : Integer.toString(tag);

			appendText(s);
		}
	};

	/**
	 * ViewInCall covers both the audio and the video in-call layouts.
	 */
	private enum ViewType {
		ViewNone, ViewTrying, ViewInCall, ViewProxSensor, ViewTermwait
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, or the window throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_av);

		uriImageLoader = new UriPhotoLoader(this);
		mHandler = new Handler();
		mCurrentView = ViewType.ViewNone;

		// Started here and stopped in onDestroy; all of its callbacks are empty.
		mBluetoothHelper = new BluetoothHelper(this);
		mBluetoothHelper.start();

		// The session id travels as a decimal string. If it is missing or empty, or finds no
		// session, the user is sent to the main pager screen and this screen closes.
		mId = getIntent().getStringExtra("id");
		if (NgnStringUtils.isNullOrEmpty(mId)) {
			Log.e(TAG, "Invalid audio/video session");

			Intent i = new Intent(this, ViewPagerFragmentActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			startActivity(i);

			finish();
			return;
		}

		// An id that isn't numeric parses to -1.
		mAVSession = NgnAVSession.getSession(NgnStringUtils.parseLong(mId, -1));
		if (mAVSession == null) {
			Log.e(TAG, String.format("Cannot find audio/video session with id=%s", mId));

			Intent i = new Intent(this, ViewPagerFragmentActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			startActivity(i);

			finish();
			return;
		} else {
			// Holds a reference on the session for the life of this activity. onDestroy pairs it
			// with decRef and clears the context set here.
			mAVSession.incRef();
			mAVSession.setContext(this);
		}

		Log.d(TAG, "event remote party = " + mAVSession.getRemotePartyUri());

		// Uses the user part of the remote URI when it can be extracted, otherwise the whole URI.
		// The value is then formatted as a number and looked up in contacts.
		String username = NgnUriUtils.getUserName(mAVSession.getRemotePartyUri());

		if(username == null) username = mAVSession.getRemotePartyUri();
		
		Log.d(TAG, "username = " + username);
		
		mRemotePartyNumber = ConnectUtils.getFormattedMobileNumber(username, "+63");
		String contactId = ConnectUtils.getContactId(this, mRemotePartyNumber);
		if (contactId != null) {
			mRemotePartyDisplayName = ConnectUtils.getDisplayName(this, contactId);
			mRemotePartyPhoto = ConnectUtils.getPhotoFromLocal(this, contactId, true);
			mRemotePartyDefaultPhoto = uriImageLoader.getDefaultBitmap(mRemotePartyNumber);
		} else {
			mRemotePartyDisplayName = null;
		}
		// A contact without a name and an unmatched number both end up as "Unknown". The name
		// field is therefore never null, and the null checks in the views always show it.
		if (NgnStringUtils.isNullOrEmpty(mRemotePartyDisplayName)) {
			mRemotePartyDisplayName = "Unknown";
		}
		// AudioVideo and Video both count as a video call. handleMediaEvent and the MEDIA_UPDATED
		// branch recompute this when the media changes.
		mIsVideoCall = ((mAVSession.getMediaType() == NgnMediaType.AudioVideo) || (mAVSession.getMediaType() == NgnMediaType.Video));
		mSendDeviceInfo = Engine.getInstance().getConfigurationService().getBoolean(NgnConfigurationEntry.GENERAL_SEND_DEVICE_INFO, false);

		// Reset here because these fields are static, so no count or rotation carries over from an
		// earlier screen.
		mCountBlankPacket = 0;
		mLastRotation = -1;
		mLastOrientation = getScreenOrientation();
		mInflater = LayoutInflater.from(this);

		// One receiver handles both invite events and media-plugin events. It is unregistered in
		// onDestroy, not in onPause, so state changes keep arriving while the screen is in the
		// background.
		mBroadCastRecv = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(intent.getAction())) {
					handleSipEvent(intent);
				} else if (NgnMediaPluginEventArgs.ACTION_MEDIA_PLUGIN_EVENT.equals(intent.getAction())) {
					handleMediaEvent(intent);
				}
			}
		};
		// Register broadcast receivers
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intentFilter.addAction(NgnMediaPluginEventArgs.ACTION_MEDIA_PLUGIN_EVENT);
		registerReceiver(mBroadCastRecv, intentFilter);

		// The orientation listener is built for video calls; onResume enables it and onPause
		// disables it.
		if (mIsVideoCall) {
			// Screen orientation
			mListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
				@Override
				public void onOrientationChanged(int orient) {
					// Sensor angles run from 0 to 359. Readings within 15 degrees of 0, 90, 180 or
					// 270 are acted on: 100 passes, while 60 or 120 fall in between and are
					// ignored.
					if (orient > 345 || orient < 15 || (orient > 75 && orient < 105) || (orient > 165 && orient < 195) || (orient > 255 && orient < 285)) {
						try {
							final int rotation = mAVSession.compensCamRotation(true);
							// Repeated events inside the same window give the same rotation and
							// are skipped here.
							if (rotation != mLastRotation) {
								Log.d(TAG, "Received Screen Orientation Change setRotation[" + rotation + "]");
								applyCamRotation(rotation);
								if (mSendDeviceInfo) {
									// send the new screen orientation to the remote party
									if (mAVSession != null) {
										Configuration conf = getResources().getConfiguration();

										// The device-info body is sent once per change of
										// configuration orientation, not on every rotation. A
										// square or undefined orientation matches no case and
										// sends nothing.
										if (conf.orientation != mLastOrientation) {
											mLastOrientation = conf.orientation;

											switch (mLastOrientation) {
											case Configuration.ORIENTATION_LANDSCAPE:
												mAVSession.sendInfo("orientation:landscape\r\n" + "lang:fr-FR\r\n", "fenvavia/device-info");
												break;
											case Configuration.ORIENTATION_PORTRAIT:
												mAVSession.sendInfo("orientation:portrait\r\n" + "lang:fr-FR\r\n", "fenvavia/device-info");
												break;
											}
										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			// A device that can't detect orientation only gets a warning; onResume and onPause
			// then skip enabling and disabling the listener.
			if (!mListener.canDetectOrientation()) {
				Log.w(TAG, "canDetectOrientation() is equal to false");
			}
		}

		mMainLayout = (RelativeLayout) this.findViewById(R.id.screen_av_relativeLayout);
		// Load View
		loadView();
	}

	/**
	 * Derived from the display rectangle, not from the configuration: 720 by 1280 gives portrait,
	 * 1280 by 720 gives landscape, and equal sides give square.
	 */
	public int getScreenOrientation() {
		Display getOrient = getWindowManager().getDefaultDisplay();
		int orientation;

		Rect rect = new Rect();
		getOrient.getRectSize(rect);
		if (rect.width() == rect.height()) {
			orientation = Configuration.ORIENTATION_SQUARE;
		} else if (rect.width() < rect.height()) {
			orientation = Configuration.ORIENTATION_PORTRAIT;
		} else {
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		}

		return orientation;
	}

	@Override
	protected void onStart() {
		super.onStart();

		Log.d(TAG, "onStart()");

		// Enable/Disable KeyGuard
		KeyguardManager keyguardManager = Connect.getKeyguardManager();
		if (keyguardManager != null) {
			// The keyguard lock is created once and reused. The keyguard is disabled only while it
			// is currently shown, and onStop re-enables it.
			if (mKeyguardLock == null) {
				mKeyguardLock = keyguardManager.newKeyguardLock(TAG);
			}

			if (keyguardManager.inKeyguardRestrictedInputMode()) {
				mKeyguardLock.disableKeyguard();
			}
		}

		// Wake lock
		final PowerManager powerManager = Connect.getPowerManager();
		// The wake lock is created and acquired only while mWakeLock is null. Its flags turn the
		// screen on when it is acquired. It is released in onPause, once media starts on an audio
		// call, and when the call ends.
		if (powerManager != null && mWakeLock == null) {
			mWakeLock = powerManager.newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
					TAG);
			if (mWakeLock != null) {
				mWakeLock.acquire();
			}
		}

		// No proximity sensor object is made on devices flagged by Connect.isBuggyProximitySensor;
		// onResume starts the one made here.
		if (mProxSensor == null && !Connect.isBuggyProximitySensor()) {
			mProxSensor = new MyProxSensor(this);
		}

		// A new receiver on each start; onResume registers it for ACTION_HEADSET_PLUG and onPause
		// unregisters it.
		headsetPlugReceiver = new HeadsetPlugReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();

		Log.d(TAG, "onPause()");

		if (mProxSensor != null) {
			mProxSensor.stop();
		}
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		if (headsetPlugReceiver != null) {
			unregisterReceiver(headsetPlugReceiver);
		}
		// Skipped when the device can't detect orientation, matching the check in onResume.
		if (mListener != null && mListener.canDetectOrientation() == true) {
			mListener.disable();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d(TAG, "onResume()");

		if (mProxSensor != null) {
			mProxSensor.start();
		}
		// Restarts the duration ticker when the screen returns to a call that is already
		// connected.
		if (mAVSession != null && mAVSession.getState() == NgnInviteSession.InviteState.INCALL) {
			mTimerInCall.schedule(mTimerTaskInCall, 0, 1000);
		}
		if (mListener != null && mListener.canDetectOrientation() == true) {
			mListener.enable();
		}

		if (headsetPlugReceiver != null) {
			IntentFilter headSetFilter = new IntentFilter();
			headSetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
			registerReceiver(headsetPlugReceiver, headSetFilter);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		Log.d(TAG, "onStop()");

		// Restore KeyGuard
		if (mKeyguardLock != null) {
			// Undoes the disableKeyguard call made in onStart.
			mKeyguardLock.reenableKeyguard();
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy()");

		// The invite and media receiver is dropped here, so SIP events reach this screen until it
		// is destroyed.
		if (mBroadCastRecv != null) {
			unregisterReceiver(mBroadCastRecv);
			mBroadCastRecv = null;
		}
		mBluetoothHelper.stop();

		// Timers are cancelled before the session reference is released.
		mTimerInCall.cancel();
		mTimerSuicide.cancel();
		cancelBlankPacket();

		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		mWakeLock = null;

		// Clears the context given in onCreate and releases the reference taken with incRef.
		if (mAVSession != null) {
			mAVSession.setContext(null);
			mAVSession.decRef();
		}

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Lets the session handle volume keys. With no session, the key is reported as unhandled and
	 * falls through to the default handling.
	 */
	public boolean onVolumeChanged(boolean bDown) {
		return (mAVSession != null) ? mAVSession.onVolumeChanged(bDown) : false;
	}

	// ////////////////////////////////////////////////////////////////////////
	// STATIC Methods
	// ////////////////////////////////////////////////////////////////////////
	public static boolean receiveCall(Context context, NgnAVSession avSession) {

		// Counts the active sessions. More than one means a call is already up, so the new one is
		// hung up instead of shown. Returns true in both cases.
		final int activeSessionsCount = NgnAVSession.getSize(new NgnPredicate<NgnAVSession>() {
			@Override
			public boolean apply(NgnAVSession session) {
				return (session != null) && session.isActive();
			}

			@Override
			public Map<String, String> getArguments() {
				return null;
			}
		});
		if (activeSessionsCount > 1) {
			avSession.hangUpCall();
		} else {
			handleReceivedCall(context);
		}
		return true;
	}

	public static boolean handleReceivedCall(Context context) {

		// Picks an active session and opens this screen on it, passing its id as a decimal string.
		// NEW_TASK is needed when the context is not an activity, and CLEAR_TOP removes activities
		// stacked above an existing instance. Without an active session, the call notification is
		// refreshed instead. Returns false in both cases.
		final NgnAVSession avSession = NgnAVSession.getSession(new NgnPredicate<NgnAVSession>() {
			@Override
			public boolean apply(NgnAVSession session) {
				return (session != null) && session.isActive();
			}

			@Override
			public Map<String, String> getArguments() {
				return null;
			}
		});
		if (avSession != null) {
			Intent i = new Intent(context, ActivityAV.class);
			i.putExtra("id", Long.toString(avSession.getId()));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(i);
		} else {
			((Engine) Engine.getInstance()).refreshAVCallNotif(R.drawable.phone_call_25);
		}
		return false;
	}

	// ////////////////////////////////////////////////////////////////////////
	// Private methods
	// ////////////////////////////////////////////////////////////////////////
	private void applyCamRotation(int rotation) {
		// Records the rotation as applied, then adds an offset for the display rotation. With the
		// display at 180 and a rotation of 90, the session gets 270. At 90 and 270, the offset
		// depends on NgnApplication.isTelpad and on which camera is facing.
		if (mAVSession != null) {
			mLastRotation = rotation;

			final boolean frontFacing = NgnCameraProducer.isFrontFacingCameraEnabled();
			final Display d = NgnApplication.getDefaultDisplay();
			// Display.getOrientation returns a Surface.ROTATION_* constant; without a display, the
			// base rotation is used unchanged.
			final int deviceRotation = (d != null) ? d.getOrientation() : Surface.ROTATION_0;

			Log.d(TAG, "applyCameraRotation");
			
			switch (deviceRotation) {
				case Surface.ROTATION_0:
					mAVSession.setRotation(rotation);
					break;
	
				case Surface.ROTATION_90:
					if (NgnApplication.isTelpad()) {
						mAVSession.setRotation((frontFacing ? 90 : 270) + rotation);
					} else {
						mAVSession.setRotation(rotation);
					}
					break;
	
				case Surface.ROTATION_180:
					mAVSession.setRotation(180 + rotation);
					break;
	
				case Surface.ROTATION_270:
					if (NgnApplication.isTelpad()) {
						mAVSession.setRotation((frontFacing ? 270 : 90) + rotation);
					} else {
						mAVSession.setRotation(180 + rotation);
					}
					break;
			}
		}
	}

	private boolean hangUpCall() {
		return (mAVSession != null) ? mAVSession.hangUpCall() : false;
	}

	private boolean acceptCall() {
		if (mAVSession != null) {
			return mAVSession.acceptCall();
		}
		return false;
	}

	/**
	 * When a media plugin reports STARTED_OK, decides again between audio and video and rebuilds
	 * the view for the current state. Other plugin events are ignored.
	 */
	private void handleMediaEvent(final Intent intent) {
		final String action = intent.getAction();
		if (NgnMediaPluginEventArgs.ACTION_MEDIA_PLUGIN_EVENT.equals(action)) {
			NgnMediaPluginEventArgs args = intent.getParcelableExtra(NgnMediaPluginEventArgs.EXTRA_EMBEDDED);
			if (args == null) {
				Log.e(TAG, "Invalid event args");
				return;
			}
			switch (args.getEventType()) {
			case STARTED_OK:
				mIsVideoCall = ((mAVSession.getMediaType() == NgnMediaType.AudioVideo) || (mAVSession.getMediaType() == NgnMediaType.Video));
				// load view (audio/video)
				loadView();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Ignores events that belong to other sessions. The branch is chosen by the session's state at
	 * the moment the event is handled, not by the event type.
	 */
	private void handleSipEvent(final Intent intent) {
		if (mAVSession == null) {
			Log.e(TAG, "Invalid session object");
			return;
		}

		final String action = intent.getAction();
		if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
			final NgnInviteEventArgs args = intent.getParcelableExtra(NgnInviteEventArgs.EXTRA_EMBEDDED);
			final String sipCode = intent.getStringExtra("sipCode");
			
			if (args == null) {
				Log.e(TAG, "Invalid event args");
				return;
			}

			if (args.getSessionId() == mAVSession.getId()) {

				switch (mAVSession.getState()) {
				case INCOMING:
				case INPROGRESS:
				case REMOTE_RINGING:
					loadCallTryingView();
					break;
				// Everything below runs again for every event that arrives while the session is in
				// early media or in the call. The view load is guarded by mCurrentView, but the
				// speaker is forced off each time.
				case EARLY_MEDIA:
				case INCALL:
					// Stop the ringtone
					Engine.getInstance().getSoundService().stopRingTone();

					// Speakerphone off by default
					mAVSession.setSpeakerphoneOn(false);
					// load view (audio/video)
					loadInCallView(false);

					// Re-applies the camera rotation and pushes blank packets every 250 ms, three
					// in all. The duration ticker starts for audio calls only, since the video
					// layout has no duration text.
					if (mAVSession != null) {
						final int rotation = mAVSession.compensCamRotation(true);
						applyCamRotation(rotation);

						mTimerBlankPacket.schedule(mTimerTaskBlankPacket, 0, 250);

						if (!mIsVideoCall) {
							mTimerInCall.schedule(mTimerTaskInCall, 0, 1000);
						}
					}
					// release wake lock for audio calls
					if (!mIsVideoCall && mWakeLock != null && mWakeLock.isHeld()) {
						mWakeLock.release();
					}

					// After the shared in-call work, the event type adds extras. MEDIA_UPDATED
					// switches between the video and audio layouts directly, bypassing the
					// mCurrentView check in loadInCallView.
					switch (args.getEventType()) {
					case REMOTE_DEVICE_INFO_CHANGED:
						Log.d(TAG, String.format("Remote device info changed: orientation: %s", mAVSession.getRemoteDeviceInfo().getOrientation()));
						break;
					case MEDIA_UPDATED:
						mIsVideoCall = ((mAVSession.getMediaType() == NgnMediaType.AudioVideo)
								|| (mAVSession.getMediaType() == NgnMediaType.Video));

						if (mIsVideoCall) {
							loadInCallVideoView();
						} else {
							loadInCallAudioView();
						}
						break;
					default:
						break;
					}

					break;

				// Both ending states go through processTerminatedCall, so it can run more than
				// once per call; loadCallTermView then only refreshes the header text.
				case TERMINATING:
				case TERMINATED:
					processTerminatedCall(sipCode, args);
					break;
				}
			}
		}
	}

	/**
	 * A missing or empty SIP code is treated as 0 and falls to the default branch. A code that
	 * isn't numeric makes parseInt throw.
	 */
	private void processTerminatedCall(String sipCode, NgnInviteEventArgs args) {	
		mDialedTemp = "";
		
		if (sipCode == null || sipCode.equals(""))
			sipCode = "0";

		int code = Integer.parseInt(sipCode);
		
		// Known SIP error codes show a notice dialog whose buttons finish the screen. Any other
		// code, including 0, closes the screen 1.5 seconds later through mTimerSuicide.
		switch (code) {
		case SipConstants.SIP_ERROR_CODE_IP_BLOCKED:
			// Of the notices, the IP-blocked one is the one that carries the reason phrase.
			NoticeDialogFragment alertDialog = new NoticeDialogFragment(code, mRemotePartyDisplayName, SHOW_SIP_PHRASE ? args.getPhrase() : "", mNoticeDialogListener);
			alertDialog.show(getSupportFragmentManager(), "alertdialog");
			break;
		case SipConstants.SIP_ERROR_CODE_NOT_FOUND:
			NoticeDialogFragment invalidDialog = new NoticeDialogFragment(code, mRemotePartyDisplayName, "", mNoticeDialogListener);
			invalidDialog.show(getSupportFragmentManager(), "noticedialog");
			break;
		case SipConstants.SIP_ERROR_CODE_PAYMENT_REQUIRED:
		case SipConstants.SIP_ERROR_CODE_TEMPORARILY_UNAVAILABLE:
			NoticeDialogFragment busyDialog = new NoticeDialogFragment(code, mRemotePartyDisplayName, "", mNoticeDialogListener);
			busyDialog.show(getSupportFragmentManager(), "noticedialog");
			break;
		default:
			// terminated locally or remotely
			mTimerSuicide.schedule(mTimerTaskSuicide, new Date(new Date().getTime() + 1500));
			break;
		}

		// Turn off timers
		mTimerTaskInCall.cancel();
		mTimerBlankPacket.cancel();
		// Reset UI
		loadCallTermView(SHOW_SIP_PHRASE ? args.getPhrase() : null);

		Log.d(TAG, "SIPCODE = " + sipCode + ", phrase = " + args.getPhrase());

		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	/**
	 * Maps the session state to a layout. Ringing or setting up shows the trying view, early media
	 * or in call shows the in-call view, and any other state shows the ended-call view with the
	 * default text. The proximity sensor calls this to restore the screen when nothing is near.
	 */
	private void loadView() {
		switch (mAVSession.getState()) {
		case INCOMING:
		case INPROGRESS:
		case REMOTE_RINGING:
			loadCallTryingView();
			break;

		case EARLY_MEDIA:
		case INCALL:
			loadInCallView(false);
			break;

		default:
			loadCallTermView(null);
			break;
		}
	}

	/**
	 * Does nothing and returns false while the trying view is already shown; otherwise fills it
	 * and returns true. The header text set first is replaced below by the incoming or outgoing
	 * label.
	 */
	private boolean loadCallTryingView() {
		boolean changed = false;
		if (mCurrentView != ViewType.ViewTrying) {
			if (mViewTrying == null) {
				mViewTrying = mInflater.inflate(R.layout.screen_call_trying, null);
			}

			((TextView) mViewTrying.findViewById(R.id.screen_call_trying_header_text)).setText("Incoming Call...");
			mContentCaller = ((RelativeLayout) mViewTrying.findViewById(R.id.screen_call_trying_layout_call_info));
			TextView tvName = (TextView) mContentCaller.findViewById(R.id.screen_call_info_textview_name);
			TextView tvNumber = (TextView) mContentCaller.findViewById(R.id.screen_call_info_textview_number);
			ImageView ivAvatar = (ImageView) mContentCaller.findViewById(R.id.screen_call_info_imageview_avatar);
			View functionsParentLayout = mViewTrying.findViewById(R.id.screen_call_trying_layout_call_functions);
			ImageButton btHang = (ImageButton) functionsParentLayout.findViewById(R.id.screen_call_functions_button_drop);
			ImageButton btPick = (ImageButton) functionsParentLayout.findViewById(R.id.screen_call_functions_button_accept);
			TextView tvLabel = (TextView) mViewTrying.findViewById(R.id.screen_call_trying_header_text);
			mSpeakerButton = (ImageButton) functionsParentLayout.findViewById(R.id.screen_call_functions_button_speaker);
			mMuteButton = (ImageButton) functionsParentLayout.findViewById(R.id.screen_call_functions_button_mute);
			mDialpad = (ImageButton) functionsParentLayout.findViewById(R.id.screen_call_functions_button_dialpad);
			mContentDialer = (LinearLayout) mViewTrying.findViewById(R.id.screen_call_trying_layout_dialpad);
			mTvNumber = (TextView) mContentDialer.findViewById(R.id.screen_dialpad_textview_number);

			btPick.setOnClickListener(this);
			btHang.setOnClickListener(this);
			loadKeyboard(mContentDialer);
			mSpeakerButton.setOnClickListener(this);
			mMuteButton.setOnClickListener(this);
			mDialpad.setImageResource(bIsDialpadShown ? R.drawable.icon_call_pads_hide : R.drawable.icon_call_pads_show);
			mDialpad.setOnClickListener(this);


			// The accept button is shown for an incoming call and hidden in every other state.
			switch (mAVSession.getState()) {
			case INCOMING:
				btPick.setVisibility(View.VISIBLE);
				tvLabel.setText(R.string.label_header_call_incoming);
				break;

			case INPROGRESS:
			case REMOTE_RINGING:
			default:
				btPick.setVisibility(View.GONE);
				tvLabel.setText(R.string.label_header_call_outgoing);
			}

			// A null name or number hides its text view. A null photo falls back to the default
			// bitmap, which is itself null when no contact matched.
			if (mRemotePartyDisplayName != null) {
				tvName.setText(mRemotePartyDisplayName);
				tvName.setTypeface(Connect.getFontFace());
			} else {
				tvName.setVisibility(View.GONE);
			}
			if (mRemotePartyNumber != null) {
				tvNumber.setText(mRemotePartyNumber);
				tvNumber.setTypeface(Connect.getFontFace(), Typeface.BOLD);
			} else {
				tvNumber.setVisibility(View.GONE);
			}
			if (mRemotePartyPhoto != null) {
				ivAvatar.setImageBitmap(mRemotePartyPhoto);
			} else {
				ivAvatar.setImageBitmap(mRemotePartyDefaultPhoto);
			}

			// Each load method clears mMainLayout before adding its own view, so a single layout
			// is shown at a time.
			mMainLayout.removeAllViews();
			mViewTrying.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mMainLayout.addView(mViewTrying);
			mCurrentView = ViewType.ViewTrying;
			changed = true;
		}
		return changed;
	}

	/**
	 * Unlike the trying view, this rebuilds every time it is called. It also sets mTvDuration, the
	 * field the duration ticker writes to. loadInCallAudioView swallows anything it throws.
	 */
	private boolean loadCallOnGoingView() throws Exception {
		if (mViewInAudioCall == null) {
			mViewInAudioCall = mInflater.inflate(R.layout.screen_call_ongoing, null);
		}

		mContentCaller = ((RelativeLayout) mViewInAudioCall.findViewById(R.id.screen_call_ongoing_layout_call_info));
		TextView tvName = (TextView) mContentCaller.findViewById(R.id.screen_call_info_textview_name);
		TextView tvNumber = (TextView) mContentCaller.findViewById(R.id.screen_call_info_textview_number);
		ImageView ivAvatar = (ImageView) mContentCaller.findViewById(R.id.screen_call_info_imageview_avatar);
		mTvDuration = (TextView) mViewInAudioCall.findViewById(R.id.screen_call_ongoing_duration);
		View functionsParentLayout = mViewInAudioCall.findViewById(R.id.screen_call_ongoing_layout_call_functions);
		ImageButton btHang = (ImageButton) functionsParentLayout.findViewById(R.id.screen_call_functions_button_drop);
		ImageButton btAccept = (ImageButton) functionsParentLayout.findViewById(R.id.screen_call_functions_button_accept);
		btAccept.setVisibility(View.GONE);
		mSpeakerButton = (ImageButton) functionsParentLayout.findViewById(R.id.screen_call_functions_button_speaker);
		mMuteButton = (ImageButton) functionsParentLayout.findViewById(R.id.screen_call_functions_button_mute);
		mDialpad = (ImageButton) functionsParentLayout.findViewById(R.id.screen_call_functions_button_dialpad);
		mContentDialer = (LinearLayout) mViewInAudioCall.findViewById(R.id.screen_call_ongoing_layout_dialpad);
		mTvNumber = (TextView) mContentDialer.findViewById(R.id.screen_dialpad_textview_number);

		// Restores digits typed before the view was rebuilt.
		mTvNumber.setText(mDialedTemp);

		btHang.setOnClickListener(this);
		loadKeyboard(mContentDialer);
		mSpeakerButton.setImageResource(mAVSession.isSpeakerOn() ? R.drawable.icon_call_speaker_turn_off : R.drawable.icon_call_speaker_turn_on);
		mSpeakerButton.setOnClickListener(this);
		mMuteButton.setOnClickListener(this);
		mDialpad.setImageResource(bIsDialpadShown ? R.drawable.icon_call_pads_hide : R.drawable.icon_call_pads_show);
		mDialpad.setOnClickListener(this);

		// Applies the saved dial pad state; this relies on mContentDialer and mContentCaller
		// having been set just above.
		toggleDialpadView();

		if (mRemotePartyDisplayName != null) {
			tvName.setText(mRemotePartyDisplayName);
			tvName.setTypeface(Connect.getFontFace());
		} else {
			tvName.setVisibility(View.GONE);
		}

		if (mRemotePartyNumber != null) {
			tvNumber.setText(mRemotePartyNumber);
			tvNumber.setTypeface(Connect.getFontFace(), Typeface.BOLD);
		} else {
			tvNumber.setVisibility(View.GONE);
		}

		if (mRemotePartyPhoto != null) {
			ivAvatar.setImageBitmap(mRemotePartyPhoto);
		} else {
			ivAvatar.setImageBitmap(mRemotePartyDefaultPhoto);
		}

		if (mAVSession != null) {
			mSpeakerButton.setImageResource(mAVSession.isSpeakerOn() ? R.drawable.icon_call_speaker_turn_off : R.drawable.icon_call_speaker_turn_on);
			mMuteButton.setImageResource(mAVSession.isMicrophoneMute() ? R.drawable.icon_call_mute_turn_off : R.drawable.icon_call_mute_turn_on);
		}

		mMainLayout.removeAllViews();
		mViewInAudioCall.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mMainLayout.addView(mViewInAudioCall);
		mCurrentView = ViewType.ViewInCall;
		
		// The speaker setting is applied half a second after the view is shown. It therefore runs
		// after the speaker-off that handleSipEvent does before loading this view.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				toggleSpeakerForCall();
			}
		}, 500);
		return true;
	}

	private void loadInCallAudioView() {
		try {
			loadCallOnGoingView();
		} catch (Exception e) {
		}
	}

	/**
	 * Inflates the video layout once and keeps its two frames. It rewires the three buttons on
	 * every call, swaps the layout into mMainLayout, and attaches the remote and local previews.
	 */
	private void loadInCallVideoView() {
		Log.d(TAG, "loadInCallVideoView()");
		if (mViewInCallVideo == null) {
			mViewInCallVideo = mInflater.inflate(R.layout.view_call_incall_video, null);
			mViewLocalVideoPreview = ((FrameLayout) mViewInCallVideo.findViewById(R.id.view_call_incall_video_FrameLayout_local_video));
			mViewRemoteVideoPreviewParent = ((FrameLayout) mViewInCallVideo.findViewById(R.id.view_call_incall_video_FrameLayout_remote_video));
		}

		final ImageButton btnHang = ((ImageButton) mViewInCallVideo.findViewById(R.id.video_call_function_terminate));
		final ImageButton btnSwitch = ((ImageButton) mViewInCallVideo.findViewById(R.id.video_call_function_switch_camera));
		final ImageButton btnMute = ((ImageButton) mViewInCallVideo.findViewById(R.id.video_call_function_mute));
		btnHang.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hangUpCall();
			}
		});
		btnMute.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("CHECKMUTE", "mute button clicked");
				if (mAVSession != null) {
					Log.d("CHECKMUTE", "mAVSession not null: " + !mAVSession.isMicrophoneMute());
					// Toggles the microphone and mirrors the new state in the button's selected
					// state.
					mAVSession.setMicrophoneMute(mAVSession.isMicrophoneMute() ? false : true);
					if (btnMute != null) {
						btnMute.setSelected(mAVSession.isMicrophoneMute());
					}
				}
			}
		});
		btnSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mAVSession != null) {
					mAVSession.toggleCamera();
					// Switching cameras changes the rotation compensation, so it is applied again
					// right away.
					applyCamRotation(mAVSession.compensCamRotation(true));
				}
			}
		});

		// Setting mTvDuration to null under its own lock stops the duration ticker, which returns
		// early on null.
		if (mTvDuration != null) {
			synchronized (mTvDuration) {
				mTvDuration = null;
			}
		}

		mMainLayout.removeAllViews();
		mMainLayout.addView(mViewInCallVideo);

		final View viewSecure = mViewInCallVideo.findViewById(R.id.view_call_incall_video_imageView_secure);
		if (viewSecure != null) {
			viewSecure.setVisibility(mAVSession.isSecure() ? View.VISIBLE : View.INVISIBLE);
		}
		loadVideoPreview();
		startStopVideo(mAVSession.isSendingVideo());

		// Sizes are known only after layout, so the local preview is resized on the first global
		// layout pass. The listener then removes itself so it runs once.
		ViewTreeObserver vto = mViewRemoteVideoPreviewParent.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() { 
		    @Override 
		    public void onGlobalLayout() { 
		        ViewTreeObserver vto = mViewRemoteVideoPreviewParent.getViewTreeObserver(); 
		        if(vto != null && vto.isAlive()) {
		        	vto.removeOnGlobalLayoutListener(this);
		        	setLocalVideoViewsSize();
		        }
		    } 
		});
		
		mCurrentView = ViewType.ViewInCall;
		// Stops the proximity sensor so a near reading doesn't swap the video layout out.
		if (mProxSensor != null) {
			mProxSensor.stop();
		}
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				toggleSpeakerForCall();
			}
		}, 500);
	}
	
	/**
	 * For a video call without a wired headset, turns the speaker on unless
	 * NgnApplication.isTelpad is true. When it is true, the speaker button is disabled and shows a
	 * fixed icon chosen by mIsHeadSetOn.
	 */
	private void toggleSpeakerForCall() {
		Log.d(TAG, "toggleSpeakerForCall");
		
		if (!NgnApplication.getAudioManager().isWiredHeadsetOn() && mIsVideoCall) {
			if (NgnApplication.isTelpad()) {
				return;
			}
			
			Log.d(TAG, "mAVSession.setSpeakerphoneOn(true);");
			mAVSession.setSpeakerphoneOn(true);
			mIsSpeakerPhoneOn = true;
		}

		if (NgnApplication.isTelpad() && mSpeakerButton != null) {
			Log.d(TAG, "mSpeakerButton.setEnabled(false)");
			mSpeakerButton.setEnabled(false);
			mSpeakerButton.setOnClickListener(null);
			mIsSpeakerPhoneOn = true;
			mSpeakerButton.setImageResource(mIsHeadSetOn ? R.drawable.icon_call_speaker_turn_on: R.drawable.icon_call_speaker_turn_off);
		}
	}
	
	/**
	 * The local preview gets a quarter of the remote frame's width in portrait, or of its height
	 * in landscape, and 1.22 times that on the other side. A portrait width of 720 gives 180 by
	 * 219; a landscape height of 720 gives 219 by 180. Square orientation leaves the size
	 * unchanged.
	 */
	private void setLocalVideoViewsSize() {
		switch (mLastOrientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			int portraitWidth = mViewRemoteVideoPreviewParent.getWidth();
			int desiredPortraitWidthRemote = portraitWidth / 4;
			FrameLayout.LayoutParams portraitParamsLocal = new FrameLayout.LayoutParams(desiredPortraitWidthRemote, (int)(desiredPortraitWidthRemote * 1.22));
			mViewLocalVideoPreview.setLayoutParams(portraitParamsLocal);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			int landscapeHeight = mViewRemoteVideoPreviewParent.getHeight();
			int desiredLandscapeHeightRemote = landscapeHeight / 4;
			FrameLayout.LayoutParams landscapeParamsLocal = new FrameLayout.LayoutParams((int)(desiredLandscapeHeightRemote * 1.22), desiredLandscapeHeightRemote);
			mViewLocalVideoPreview.setLayoutParams(landscapeParamsLocal);
			break;
		}
	}
	
	/**
	 * In portrait, the remote view keeps the frame's height and takes 1.22 times that as its
	 * width, centered by a margin. A 720 by 1280 frame gives a 1561 by 1280 view with a left
	 * margin of 360 - 780 = -420. Landscape does the same along the other axis, with a top margin.
	 */
	private void setRemoteVideoViewsSize() {
		switch (mLastOrientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			Log.d("CHECKORIENTATION", "portrait");
			
			int portraitHeight = mViewRemoteVideoPreviewParent.getHeight();
			int portraitWidth = mViewRemoteVideoPreviewParent.getWidth();
			int portraitMargin = getOffsetToCenter(portraitWidth, (int)(portraitHeight * 1.22));
			
			FrameLayout.LayoutParams portraitParamsRemote = new FrameLayout.LayoutParams((int) (portraitHeight * 1.22), portraitHeight);
			portraitParamsRemote.setMargins(portraitMargin, 0, 0, 0);
			mViewRemoteVideoPreview.setLayoutParams(portraitParamsRemote);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			Log.d("CHECKORIENTATION", "landscape");
			int landscapeWidth = mViewRemoteVideoPreviewParent.getWidth();
			int landscapeHeight = mViewRemoteVideoPreviewParent.getHeight();
			int landscapeMargin = getOffsetToCenter(landscapeHeight, (int)(landscapeWidth * 1.22));
			FrameLayout.LayoutParams landscapeParamsRemote = new FrameLayout.LayoutParams(landscapeWidth, (int) (landscapeWidth * 1.22));
			landscapeParamsRemote.setMargins(0, landscapeMargin, 0, 0);
			mViewRemoteVideoPreview.setLayoutParams(landscapeParamsRemote);
			break;
		}
	}
	
	/**
	 * Returns the offset that centers a child on its parent; it is negative when the child is
	 * larger. A parent of 720 and a child of 878 give 360 - 439 = -79.
	 */
	private int getOffsetToCenter(int parentDimen, int childDimen) {
		int parentCenter = parentDimen / 2;
		int childCenter = childDimen / 2;
		return parentCenter - childCenter;
	}

	/**
	 * force rebuilds even when an in-call view is already shown; the callers here pass false.
	 */
	private void loadInCallView(boolean force) {
		if (force || (mCurrentView != ViewType.ViewInCall)) {
			Log.d(TAG, "loadInCallView()");
			if (mIsVideoCall) {
				loadInCallVideoView();
			} else {
				loadInCallAudioView();
			}
		}
	}

	/**
	 * Replaces the call layout with the proximity layout while something is near the sensor, and
	 * leaves it alone if it is already shown.
	 */
	private void loadProxSensorView() {
		if (mCurrentView != ViewType.ViewProxSensor) {
			Log.d(TAG, "loadProxSensorView()");
			if (mViewProxSensor == null) {
				mViewProxSensor = mInflater.inflate(R.layout.view_call_proxsensor, null);
			}

			mViewProxSensor.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mMainLayout.removeAllViews();
			mMainLayout.addView(mViewProxSensor);
			mCurrentView = ViewType.ViewProxSensor;
		}
	}

	/**
	 * The header text is updated on every call, so a later phrase replaces an earlier one; an
	 * empty phrase shows the generic ended text. The rest of the view is filled and added the
	 * first time, which returns true; later calls return false.
	 */
	private boolean loadCallTermView(String phrase) {
		if (mViewTermwait == null) {
			mViewTermwait = mInflater.inflate(R.layout.screen_call_trying, null);
		}

		TextView tvHeader = (TextView) mViewTermwait.findViewById(R.id.screen_call_trying_header_text);
		tvHeader.setText("Terminating...");
		mContentCaller = ((RelativeLayout) mViewTermwait.findViewById(R.id.screen_call_trying_layout_call_info));
		TextView tvName = (TextView) mContentCaller.findViewById(R.id.screen_call_info_textview_name);
		TextView tvNumber = (TextView) mContentCaller.findViewById(R.id.screen_call_info_textview_number);
		ImageView ivAvatar = (ImageView) mContentCaller.findViewById(R.id.screen_call_info_imageview_avatar);
		View functionsParentLayout = mViewTermwait.findViewById(R.id.screen_call_trying_layout_call_functions);
		ImageButton btHang = (ImageButton) functionsParentLayout.findViewById(R.id.screen_call_functions_button_drop);
		ImageButton btPick = (ImageButton) functionsParentLayout.findViewById(R.id.screen_call_functions_button_accept);

		if (btHang != null) {
			btHang.setVisibility(View.GONE);
		}
		if (btPick != null) {
			btPick.setVisibility(View.GONE);
		}
		tvHeader.setText(NgnStringUtils.isNullOrEmpty(phrase) ? getString(R.string.string_call_terminated) : phrase);
		tvHeader.setTypeface(Connect.getFontFace(), Typeface.BOLD);

		if (mCurrentView == ViewType.ViewTermwait) {
			return false;
		}

		// Call buttons are hidden but keep their space.
		functionsParentLayout.setVisibility(View.INVISIBLE);
		if (mRemotePartyDisplayName != null) {
			tvName.setText(mRemotePartyDisplayName);
			tvName.setTypeface(Connect.getFontFace());
		} else {
			tvName.setVisibility(View.GONE);
		}
		if (mRemotePartyNumber != null) {
			tvNumber.setText(mRemotePartyNumber);
			tvNumber.setTypeface(Connect.getFontFace(), Typeface.BOLD);
		} else {
			tvNumber.setVisibility(View.GONE);
		}
		if (mRemotePartyPhoto != null) {
			ivAvatar.setImageBitmap(mRemotePartyPhoto);
		} else {
			ivAvatar.setImageBitmap(mRemotePartyDefaultPhoto);
		}

		mMainLayout.removeAllViews();
		mViewTermwait.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mMainLayout.addView(mViewTermwait);
		mCurrentView = ViewType.ViewTermwait;
		return true;
	}

	/**
	 * Gets the remote video view from the session and moves it under the remote frame. A view can
	 * have a single parent, so it is first removed from any earlier one. Its size is set once the
	 * first layout pass gives it real dimensions.
	 */
	private void loadVideoPreview() {
		// video consumer
		mViewRemoteVideoPreviewParent.removeAllViews();
		mViewRemoteVideoPreview = mAVSession.startVideoConsumerPreview();
		if (mViewRemoteVideoPreview != null) {
			ViewParent viewParent = mViewRemoteVideoPreview.getParent();
			if (viewParent != null && viewParent instanceof ViewGroup) {
				((ViewGroup) viewParent).removeView(mViewRemoteVideoPreview);
			}
			mViewRemoteVideoPreviewParent.addView(mViewRemoteVideoPreview);
			
			ViewTreeObserver vto = mViewRemoteVideoPreview.getViewTreeObserver(); 
			vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() { 
			    @Override 
			    public void onGlobalLayout() { 
			    	if (mViewRemoteVideoPreview != null) {
			    		ViewTreeObserver vto = mViewRemoteVideoPreview.getViewTreeObserver(); 
			    		if(vto != null && vto.isAlive()) {
			    			vto.removeOnGlobalLayoutListener(this);
			    			setRemoteVideoViewsSize();
			    		}
		        	}
			    }
			});
		}

	}

	/**
	 * Stops the blank-packet timer and resets the static count to zero.
	 */
	private void cancelBlankPacket() {
		if (mTimerBlankPacket != null) {
			mTimerBlankPacket.cancel();
			mCountBlankPacket = 0;
		}
	}

	/**
	 * Tells the session whether to send video and shows or hides the local preview. Audio calls
	 * are left untouched. Starting video also stops the blank packets.
	 */
	private void startStopVideo(boolean bStart) {
		Log.d(TAG, "startStopVideo(" + bStart + ")");
		if (mIsVideoCall) {
			mAVSession.setSendingVideo(bStart);

			if (mViewLocalVideoPreview != null) {
				mViewLocalVideoPreview.removeAllViews();
				if (bStart) {
					cancelBlankPacket();

					final View localPreview = mAVSession.startVideoProducerPreview();
					if (localPreview != null) {
						final ViewParent viewParent = localPreview.getParent();
						if (viewParent != null && viewParent instanceof ViewGroup) {
							((ViewGroup) viewParent).removeView(localPreview);
						}
						// Draws the local SurfaceView above the remote one, so the smaller preview
						// isn't hidden behind it.
						if (localPreview instanceof SurfaceView) {
							((SurfaceView) localPreview).setZOrderOnTop(true);
						}
						mViewLocalVideoPreview.addView(localPreview);
						mViewLocalVideoPreview.bringChildToFront(localPreview);
					}
				}
				mViewLocalVideoPreview.setVisibility(bStart ? View.VISIBLE : View.GONE);
				mViewLocalVideoPreview.bringToFront();
			}
		}
	}

	/**
	 * Keeps digits only while a dial pad number view exists.
	 */
	private void appendText(String textToAppend) {
		if (mTvNumber != null) {
			mDialedTemp = mDialedTemp.concat(textToAppend);
			mTvNumber.setText(mDialedTemp);
		}
	}

	/**
	 * Wires each key with its label, its letters and the code from 0 to 11 that
	 * mOnKeyboardClickListener reads back; 10 and 11 stand for * and #.
	 */
	private void loadKeyboard(View view) {
		DialerUtils.setDialerTextButton(view, R.id.screen_tab_dialer_button_0, "0", "+", 0, mOnKeyboardClickListener);
		DialerUtils.setDialerTextButton(view, R.id.screen_tab_dialer_button_0, "0", "+", 0, mOnKeyboardClickListener);
		DialerUtils.setDialerTextButton(view, R.id.screen_tab_dialer_button_1, "1", "", 1, mOnKeyboardClickListener);
		DialerUtils.setDialerTextButton(view, R.id.screen_tab_dialer_button_2, "2", "ABC", 2, mOnKeyboardClickListener);
		DialerUtils.setDialerTextButton(view, R.id.screen_tab_dialer_button_3, "3", "DEF", 3, mOnKeyboardClickListener);
		DialerUtils.setDialerTextButton(view, R.id.screen_tab_dialer_button_4, "4", "GHI", 4, mOnKeyboardClickListener);
		DialerUtils.setDialerTextButton(view, R.id.screen_tab_dialer_button_5, "5", "JKL", 5, mOnKeyboardClickListener);
		DialerUtils.setDialerTextButton(view, R.id.screen_tab_dialer_button_6, "6", "MNO", 6, mOnKeyboardClickListener);
		DialerUtils.setDialerTextButton(view, R.id.screen_tab_dialer_button_7, "7", "PQRS", 7, mOnKeyboardClickListener);
		DialerUtils.setDialerTextButton(view, R.id.screen_tab_dialer_button_8, "8", "TUV", 8, mOnKeyboardClickListener);
		DialerUtils.setDialerTextButton(view, R.id.screen_tab_dialer_button_9, "9", "WXYZ", 9, mOnKeyboardClickListener);
		DialerUtils.setDialerTextButton(view, R.id.screen_tab_dialer_button_star, "*", "", 10, mOnKeyboardClickListener);
		DialerUtils.setDialerTextButton(view, R.id.screen_tab_dialer_button_sharp, "#", "", 11, mOnKeyboardClickListener);
	}

	/**
	 * Shows either the dial pad or the caller info panel, never both. A load method must have set
	 * both fields first.
	 */
	private void toggleDialpadView() {
		if (bIsDialpadShown) {
			mContentDialer.setVisibility(View.VISIBLE);
			mContentCaller.setVisibility(View.GONE);
		} else {
			mContentDialer.setVisibility(View.GONE);
			mContentCaller.setVisibility(View.VISIBLE);
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// View.OnClickListener Interface
	// ////////////////////////////////////////////////////////////////////////
	@Override
	public void onClick(View v) {
		final int id = v.getId();
		switch (id) {
		case R.id.screen_call_functions_button_dialpad:
			// Flips the flag, then updates the icon and the panels to match.
			bIsDialpadShown = bIsDialpadShown ? false : true;
			mDialpad.setImageResource(bIsDialpadShown ? R.drawable.icon_call_pads_hide : R.drawable.icon_call_pads_show);
			toggleDialpadView();
			break; 
		case R.id.screen_call_functions_button_mute:
			if (mAVSession != null) {
				mAVSession.setMicrophoneMute(mAVSession.isMicrophoneMute() ? false : true);
				if (mMuteButton != null) {
					mMuteButton.setImageResource(mAVSession.isMicrophoneMute() ? R.drawable.icon_call_mute_turn_off : R.drawable.icon_call_mute_turn_on);
				}
			}
			break;
		case R.id.screen_call_functions_button_speaker:
			// Speaker changes are ignored while a wired headset is plugged in. mIsSpeakerPhoneOn
			// records the result for the headset receiver.
			if (mAVSession != null && !mIsHeadSetOn) {
				mAVSession.toggleSpeakerphone();
				
				if (mSpeakerButton != null) {
					mIsSpeakerPhoneOn = mAVSession.isSpeakerOn();
					mSpeakerButton.setImageResource(mAVSession.isSpeakerOn() ? R.drawable.icon_call_speaker_turn_off : R.drawable.icon_call_speaker_turn_on);
				}
			}
			break;
		case R.id.screen_call_functions_button_accept:
			acceptCall();
			break;
		case R.id.screen_call_functions_button_drop:
			hangUpCall();
			break;
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// KeyDown Interface
	// ////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (processKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Handles the volume keys here and reports every other key as unhandled.
	 */
	private boolean processKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		Log.d(TAG, "keyCode: " + keyCode);

		final boolean isVolumeKey = (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP);
		if (isVolumeKey) {
			handled = onVolumeChanged(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
		}
		return handled;
	}
	
	/**
	 * Reacts to wired headset plug events while the screen is resumed; the state extra is 1 when
	 * plugged in and 0 when not.
	 */
	public class HeadsetPlugReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
	            boolean connectedHeadphones = (intent.getIntExtra("state", 0) == 1);

	            if (connectedHeadphones) {
	            	mIsHeadSetOn = true;
	            	if (mSpeakerButton != null) {
	            		mSpeakerButton.setImageResource(R.drawable.icon_call_speaker_turn_on);
	            	}
	            	
	            	// Plugging in turns the speaker off for a video call. For an audio call, it
	            	// does so only if the speaker had been on and NgnApplication.isTelpad is
	            	// false.
	            	if (mIsVideoCall) {
	            		mAVSession.setSpeakerphoneOn(false);
	            	} else {
		            	if(mIsSpeakerPhoneOn && !NgnApplication.isTelpad()) {
		            		mAVSession.setSpeakerphoneOn(false);
		            	}
	            	}
	            } else {
	            	mIsHeadSetOn = false;
	            	if (mSpeakerButton != null) {
	            		mSpeakerButton.setImageResource(R.drawable.icon_call_speaker_turn_off);
	            	}
	            	// Unplugging turns the speaker back on for a video call. For an audio call,
	            	// the speaker is restored if it had been on, while NgnApplication.isTelpad
	            	// being true turns it off again.
	            	if (mIsVideoCall) {
        				mAVSession.setSpeakerphoneOn(true);
	            	} else {
		            	if(mIsSpeakerPhoneOn) {
		            		mAVSession.setSpeakerphoneOn(true);
		            	}
	            	
		            	if (NgnApplication.isTelpad()) { // Telpad
		            		mAVSession.setSpeakerphoneOn(false);
		            	}
	            	}
	            }
	        }

	    }
	}
	
	/**
	 * A static nested class, so it holds the screen explicitly in mAVScreen.
	 */
	static class MyProxSensor implements SensorEventListener {
		private final ActivityAV mAVScreen;
		private final SensorManager mSensorManager;
		private Sensor mSensor;
		private float mMaxRange;

		MyProxSensor(ActivityAV avScreen) {
			mAVScreen = avScreen;
			mSensorManager = Connect.getSensorManager();
		}

		/**
		 * Registers once, because mSensor doubles as the registered flag; a device without a
		 * proximity sensor does nothing.
		 */
		void start() {
			if (mSensorManager != null && mSensor == null) {
				if ((mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)) != null) {
					mMaxRange = mSensor.getMaximumRange();
					mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
				}
			}
		}

		void stop() {
			if (mSensorManager != null && mSensor != null) {
				mSensorManager.unregisterListener(this);
				mSensor = null;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			try {
				
				if (mAVScreen == null) {
					Log.e(TAG, "invalid state");
					return;
				}
				if (event.values == null || event.values.length <= 0) {
					return;
				}
				// A reading below the sensor's maximum range counts as near, for example 0 with a
				// range of 5. Near swaps in the proximity view; far restores the view for the call
				// state.
				if (event.values[0] < mMaxRange) { // proximity sensor is ON
					Log.d(TAG, "reenableKeyguard()");
					mAVScreen.loadProxSensorView();
				} else {
					Log.d(TAG, "disableKeyguard()");
					mAVScreen.loadView();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Its headset and SCO callbacks have no effect on this screen.
	 */
	private class BluetoothHelper extends BluetoothHeadsetUtils {
		public BluetoothHelper(Context context) {
			super(context);
		}

		@Override
		public void onScoAudioDisconnected() {

		}

		@Override
		public void onScoAudioConnected() {

		}

		@Override
		public void onHeadsetDisconnected() {

		}

		@Override
		public void onHeadsetConnected() {

		}
	}
}
