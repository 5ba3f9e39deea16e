/*
 * Runs the main launcher screen: three content frames switched by a header radio group, a search
 * bar that swaps places with the title, and left and right drawers. onCreate starts the IM service
 * and binds it twice, once plainly and once with the SIP action. It also registers a receiver that
 * finishes the screen on a kick broadcast, and reads share extras. Both service connections arrive
 * asynchronously: the IM one resets or re-enables the connection, and the SIP one saves a calling
 * profile, updates SIP state and dials any phone number in the intent. Each onResume starts the
 * call engine and dispatches an intent action code through initConnect and handleAction. onDestroy
 * releases both bindings and the receiver.
 */
package com.elvitro.heyu;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvitro.heyu.gcm.MyGCM;
import com.elvitro.heyu.services.BabbleIMService;
import com.elvitro.heyu.services.aidls.IMConnectionInterface;
import com.elvitro.heyu.services.aidls.IMServiceInterface;
import com.elvitro.heyu.services.aidls.SIPServiceInterface;
import com.elvitro.heyu.utilities.UriPhotoLoader;
import com.gartevex.connect.Engine;
import com.gartevex.connect.activities.ActivityAV;
import com.gartevex.connect.activities.ActivityTopUp;
import com.gartevex.connect.activities.MainTabActivity;
import com.gartevex.connect.utils.ConnectUtils;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.ngn.utils.NgnStringUtils;

import ph.com.calmebex.updater.UpdaterActivity;
import ph.com.calmebex.updater.UpdaterService;

public class ViewPagerFragmentActivity extends FragmentActivity implements
		View.OnClickListener, TextWatcher, RadioGroup.OnCheckedChangeListener {

	private final static String TAG = ViewPagerFragmentActivity.class
			.getSimpleName();

	// intent extras
	public static final String SHARE_EXTRA = "share";
	public static final String SHARE_TYPE = "type";

	private LinearLayout searchBar;
	private RelativeLayout windowTitle;
	/**
	 * Copied from the launch intent only in onCreate and returned by getSharedExtra and
	 * getShareType. A non-null shareExtra also clears the header radio selection on every resume.
	 */
	private String shareExtra, shareType;

	/**
	 * onCheckedChanged shows exactly one of these frames for each of its three radio ids; any
	 * other id leaves all three as they are.
	 */
	private FrameLayout frameMessages, frameCalls, frameDialpad;
	private EditText searchInput;

	/**
	 * Binding completes asynchronously, so this is null until the IM connection callback runs, and
	 * the first onResume can come before that.
	 */
	private IMServiceInterface mIMServiceManager;

	// Broadcast receiver that finishes the activity on a kick broadcast
	BroadcastReceiver kickReceiver;
	private DrawerLayout mDrawerLayout;

	private UriPhotoLoader imageLoader;

	/** Get the IM Service Manager **/
	public IMServiceInterface getServiceManager() {
		// Returns null until the IM binding has connected, so callers have to check.
		return mIMServiceManager;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG,"density=" + getResources().getDisplayMetrics().densityDpi);
		setContentView(R.layout.viewpager_activity);

		// Intent for starting service
		Intent babbleServiceIntent = new Intent(this, BabbleIMService.class);

		// start and bind service
		startService(babbleServiceIntent);
		
		// The first bind uses the intent as created. setAction then changes the same intent
		// object, so this order decides which connection receives which binding. The second bind
		// differs in action, so it gets a separate binding, which mSipServiceConnection casts to
		// SIPServiceInterface.
		bindService(babbleServiceIntent, mServiceConnection,
				Service.BIND_AUTO_CREATE);
		// rebinding for interceptor intent filter for SIP service
		babbleServiceIntent.setAction(BabbleIMService.ACTION_SIP_SERVICE);
		bindService(babbleServiceIntent, mSipServiceConnection, Service.BIND_AUTO_CREATE);

		IntentFilter intentFilter = new IntentFilter(
				"com.elvitro.heyu.ACTION_KICK");
		// Any broadcast with the kick action finishes this screen; onDestroy unregisters the
		// receiver.
		kickReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		registerReceiver(kickReceiver, intentFilter);

		// set the drawer layout
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// get intent extras
		Intent intent = getIntent();
		if (intent != null) {
			shareExtra = intent.getStringExtra(SHARE_EXTRA);
			shareType = intent.getStringExtra(SHARE_TYPE);
			Log.i(TAG, "shareExtra " + shareExtra);
			Log.i(TAG, "shareType " + shareType);

			// A share launch opens the right drawer, and only when it is not already open.
			if (shareExtra != null && !mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
				mDrawerLayout.openDrawer(Gravity.RIGHT);
			}
		}

		String username = ((BabbleIMApplication) getApplication())
				.getUsername();

		((TextView) findViewById(R.id.profileText)).setText(username);
		imageLoader = new UriPhotoLoader(this);

		((ImageView) findViewById(R.id.my_avatar)).setImageBitmap(imageLoader
				.getDefaultBitmap(username));

		windowTitle = (RelativeLayout) findViewById(R.id.window_title);
		searchBar = (LinearLayout) findViewById(R.id.linearLayout);

		searchInput = (EditText) findViewById(R.id.searchField);
		searchInput.addTextChangedListener(this);

		findViewById(R.id.searchButton).setOnClickListener(this);
		findViewById(R.id.backSearch).setOnClickListener(this);
		findViewById(R.id.content_button).setOnClickListener(this);
		findViewById(R.id.radioNewMsg).setOnClickListener(this);

		frameMessages = (FrameLayout) findViewById(R.id.frameMessages);
		frameCalls = (FrameLayout) findViewById(R.id.frameCalls);
		frameDialpad = (FrameLayout) findViewById(R.id.frameDialpad);

		findViewById(R.id.back).setOnClickListener(this);

		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroupLauncherHeader);
		radioGroup.setOnCheckedChangeListener(this);
		
		((TextView) findViewById(R.id.profileText)).setText(((BabbleIMApplication) getApplication()).getUsername());
		
		String regid= MyGCM.getRegistrationId(getApplicationContext());
		
		// Background registration runs when no registration id is stored or the stored one has not
		// been submitted. Both checks repeat on every create.
		if (regid == null || !MyGCM.isRegIdSubmitted(this)) {
            MyGCM.registerBackground(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// check if connection is open
		try {
			IMConnectionInterface connManager = null;
			if (mIMServiceManager != null) {
				connManager = mIMServiceManager.getConnectionManager();

				// Runs only once the IM binding has connected: a disconnected manager gets its
				// kill switch turned off, and a connected one is left alone.
				if (!connManager.isConnected()) {
					connManager.turnOffKillSwitch();
				}
			}

			// Runs on every resume, so the engine start is evaluated again each time the screen
			// returns; an intent action is handled only once.
			initConnect(getIntent().getExtras());
			getIntent().removeExtra("action");
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// Message and connectivity notifications are cleared each time the screen becomes visible.
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(BabbleIMService.NOTIF_ID_MESSAGE);
		notificationManager.cancel(BabbleIMService.NOTIF_ID_CONNECTIVITY);
		
		int updateStatus = UpdaterService.getMainUpdateStatus(this);
        Log.d(TAG, "at onResume, updateStatus = "+updateStatus);
        // An update status of -1 or 2 opens UpdaterActivity on top of this screen; any other value
        // carries on as normal. The check repeats on every resume.
        if(updateStatus == -1
        		|| updateStatus == 2) {
        	Intent intent = new Intent(this, UpdaterActivity.class);
            startActivity(intent);
        }

		if (shareExtra != null) {
			RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroupLauncherHeader);
			// clearCheck reports checkedId -1 to onCheckedChanged. That matches no case, so the
			// frames keep their current visibility while a share is pending.
			radioGroup.clearCheck();
		}
		
		((BabbleIMApplication) getApplication()).isInApp(true);
		((BabbleIMApplication) getApplication()).stopActivityTransitionTimer();
	}
	
	public String getSharedExtra(){
		return shareExtra;
	}
	
	public String getShareType(){
		return shareType;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (imageLoader != null) {
			imageLoader.flush();
		}

		unbindService(mServiceConnection);
		unbindService(mSipServiceConnection);
		unregisterReceiver(kickReceiver);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.searchButton:
			windowTitle.setVisibility(View.GONE);
			searchBar.setVisibility(View.VISIBLE);
			break;
		case R.id.content_button:
			// content_button toggles the left drawer and radioNewMsg toggles the right one; each
			// closes its drawer if it is already open.
			if(!mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
				mDrawerLayout.openDrawer(Gravity.LEFT);
			} else {
				mDrawerLayout.closeDrawer(Gravity.LEFT);
			}
			break;
		case R.id.radioNewMsg:
			// drawer shows new message
			if(!mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
				mDrawerLayout.openDrawer(Gravity.RIGHT);
			} else {
				mDrawerLayout.closeDrawer(Gravity.RIGHT);
			}
			break;
		case R.id.backSearch:
			windowTitle.setVisibility(View.VISIBLE);
			searchBar.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (searchBar.getVisibility() == View.GONE) {

		} else {

		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.radioDialpad:
			frameMessages.setVisibility(View.GONE);
			frameCalls.setVisibility(View.GONE);
			frameDialpad.setVisibility(View.VISIBLE);
			break;
		case R.id.radioCalls:
			frameMessages.setVisibility(View.GONE);
			frameCalls.setVisibility(View.VISIBLE);
			frameDialpad.setVisibility(View.GONE);
			break;
		case R.id.radioMessages:
			frameMessages.setVisibility(View.VISIBLE);
			frameCalls.setVisibility(View.GONE);
			frameDialpad.setVisibility(View.GONE);
			break;
		}
	}

	ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder localBinder) {
			Log.i(TAG, "onServiceConnected");

			// On every IM connect this casts the binder to the remote interface. A pending server
			// change is consumed by clearing the flag before the reset call, so a reset that
			// throws is not tried again on a later connect. Without a server change, only the kill
			// switch is turned off.
			mIMServiceManager = IMServiceInterface.Stub
					.asInterface(localBinder);

			if (((BabbleIMApplication) getApplicationContext())
					.isServerChanged()) {
				((BabbleIMApplication) getApplicationContext())
						.setServerChanged(false);
				try {
					mIMServiceManager.getConnectionManager()
							.resetConnection();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				try {
					mIMServiceManager.getConnectionManager().turnOffKillSwitch();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};
	
	/**
	 * Null until the SIP binding connects. initConnect, called from onResume, can pass it to
	 * asyncUpdateSipState before then.
	 */
	private SIPServiceInterface mSipServiceManager; 
	
	ServiceConnection mSipServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Log.i(TAG, "onServiceConnected");

			mSipServiceManager = SIPServiceInterface.Stub.asInterface(binder); 
			
			String username = ((BabbleIMApplication) getApplicationContext())
					.getUsername();
			String password = ((BabbleIMApplication) getApplicationContext())
					.getPassword();
			
			// Stores the application's username and password as the calling profile, each one
			// repeated in several argument positions, with every other field empty.
			ConnectUtils.saveProfile(getApplicationContext(), 
					username, 
					password,
					"", 
					password, 
					"", 
					username, 
					password,
					"", 
					"", 
					"", 
					"", 
					"", 
					"");
			
			Log.i(TAG, "ConnectUtils saveProfile " + username);
			
			ConnectUtils.asyncUpdateSipState(ViewPagerFragmentActivity.this, mSipServiceManager,
					true, 0);
			
			// The phone-number extra is dialed here rather than in onCreate because callNumber
			// needs mSipServiceManager, which is set only by this callback.
			Intent intent = getIntent();
			if (intent != null) {
				String s = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
				if (s != null) {
					callNumber(s);
				}
			}
			
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			
		}
		
	};
	
	@Override
	protected void onPause() {
		// Pairs with onResume: the application is told the user left and starts its transition
		// timer, and the next resume stops that timer.
		super.onPause();
		((BabbleIMApplication) getApplication()).isInApp(false);
		((BabbleIMApplication) getApplication()).startActivityTransitionTimer();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void callNumber(String number) {
		// A null or empty number does nothing. Otherwise the audio codec is configured first, and
		// the call goes through the SIP binding only with internet access and an active
		// registration.
		if (!NgnStringUtils.isNullOrEmpty(number)) {

			ConnectUtils.configureCodecforAudio(this, Engine.getInstance().getConfigurationService());

			INgnSipService mSipService = Engine.getInstance().getSipService();

			if (ConnectUtils.hasInternet(this)
					&& mSipService.isRegistered()) {
				
				// The number is formatted together with the fixed "+63" argument before it is
				// dialed.
				String newRemoteParty = ConnectUtils
						.getFormattedMobileNumber(number, "+63");

				try {
					mSipServiceManager.getSipCallsManager().makeCall(newRemoteParty,
							NgnMediaType.Audio.toString(), false);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

			} else if (!mSipService.isRegistered()) {
				ConnectUtils.doSipRegister(this);
				Toast.makeText(this,
						R.string.toast_no_data_connection,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this,
						R.string.toast_no_data_connection,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void initConnect(Bundle savedInstanceState) {
		this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		NgnEngine engine = Engine.getInstance();
		// Autostart is forced on in the engine configuration on every call, and the engine starts
		// only if it is not running yet.
		engine.getConfigurationService().putBoolean(NgnConfigurationEntry.GENERAL_AUTOSTART, true);

		if (!engine.isStarted()) {
			Log.d(TAG, "engine is not started");
			engine.start();
		} else {
			Log.d(TAG, "engine is already started");
		}

		// onResume passes getIntent().getExtras(), so this fallback reads the same extras again.
		// When the intent has no extras, both reads are null and the action block is skipped.
		if (savedInstanceState == null) {
			Intent i = getIntent();
			if (i != null) {
				savedInstanceState = i.getExtras();
			}
		}

		if (savedInstanceState != null) {
			// handle the requested action, if any
			if (savedInstanceState.getInt("action", 0) != 0) {
				Log.d(TAG, ""
						+ savedInstanceState.getInt("action", 0));
				// Action 6 returns before the SIP state update below, and so does any code
				// handleAction accepts. For example, 5 opens the top-up screen and returns, while
				// an unknown code such as 7 falls through to the login check.
				if (savedInstanceState.getInt("action", 0) == 6) {

					return;
				} else if (handleAction(savedInstanceState)) {
					return;
				}
			}
		}

		// The SIP state update runs only for a logged-in or signed-out user who has a custom SIP
		// login or a non-empty stored username and password. The sign-out flag is cleared just
		// before it.
		if (ConnectUtils.isLoggedIn(this) || ConnectUtils.isSignedOut(this)) {

			Bundle loginCreds = ConnectUtils.getNVSCredentials(this);

			String username = loginCreds.getString("nvs_username");
			String password = loginCreds.getString("nvs_password");

			if (ConnectUtils.hasCustomSipLogin(this)
					|| (username != null
							&& !"".equals(username) && password != null && !""
								.equals(password))) {

				ConnectUtils.setLoginSignOut(this, false);

				ConnectUtils.asyncUpdateSipState(ViewPagerFragmentActivity.this, mSipServiceManager,
						true, 0);
			}
		}
	}
	
	private boolean handleAction(Bundle savedInstanceState) {
        // Codes 2, 3, 4 and 5 return true, including 4, which does nothing. Every other code
        // returns false, so initConnect goes on to its login check.
        boolean handled = true;
        switch (savedInstanceState.getInt("action", 0)) {
            case 2:
            	Log.d(TAG, "Main.ACTION_SHOW_AVSCREEN"); 
                ActivityAV.handleReceivedCall(this); break;
            case 4:
            	break;
            case 5:
                Intent intentTopUp = new Intent(this, ActivityTopUp.class); 
                startActivity(intentTopUp); break;
            case 3:
            	MainTabActivity.saveTabIndex(0);
            	break; 
            default: handled = false; break;
        } 
        
        return handled;
    }
}
