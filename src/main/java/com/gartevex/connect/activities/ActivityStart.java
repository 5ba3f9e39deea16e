/*
 * Entry screen that starts the SIP engine and then either routes straight on or shows the register
 * and login buttons. onCreate calls init first; when init returns true another screen has been
 * started, and this one finishes without a layout. init takes the action from saved state or the
 * launch intent. ACTION_LOGGED_OUT keeps the start screen, other actions go to handleAction, and a
 * logged-in or signed-out user is otherwise sent to MainTabActivity or ActivityTopUp depending on
 * the stored credentials. onNewIntent reuses handleAction, and onResume checks the updater status
 * on each resume.
 */
package com.gartevex.connect.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.elvitro.heyu.BabbleBaseActivity;
import com.elvitro.heyu.R;
import com.elvitro.heyu.activities.registration.login.LoginActivity;
import com.gartevex.connect.Engine;
import com.gartevex.connect.utils.ConnectUtils;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;

import ph.com.calmebex.updater.UpdaterListActivity;
import ph.com.calmebex.updater.UpdaterService;

public class ActivityStart extends BabbleBaseActivity implements View.OnClickListener {
	
	/**
	 * Values of the "action" int extra. ACTION_RESTORE_LAST_STATE has no case in handleAction, so
	 * init passes it on to the login routing.
	 */
	public static final int ACTION_NONE = 0;
	public static final int ACTION_RESTORE_LAST_STATE = 1;
	public static final int ACTION_SHOW_AVSCREEN = 2;
	public static final int ACTION_SHOW_SMS = 3;
	public static final int ACTION_SHOW_TABS = 4;
	public static final int ACTION_SHOW_TOP_UP = 5;
	public static final int ACTION_LOGGED_OUT = 6;
	
	private static String TAG = ActivityStart.class.getSimpleName();

	private Button registerButton;
	private Button nvsLoginButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		// The window feature and layout are applied only when the screen stays;
		// requestWindowFeature must come before setContentView.
		if(init(savedInstanceState)){
			finish();
		}else{
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.screen_start);

			registerButton = (Button) findViewById(R.id.btn_register_screen);
			nvsLoginButton = (Button) findViewById(R.id.btn_nvs_login_screen);
			TextView nvsLoginLabelTV = (TextView) findViewById(R.id.tv_nvs_login_label);
			registerButton.setOnClickListener(this);
			nvsLoginButton.setOnClickListener(this);
			
			// The NVS login entry and its label are visible only when ConnectUtils reports a
			// debuggable build.
			if (ConnectUtils.isDebuggable(this)){
				nvsLoginButton.setVisibility(View.VISIBLE);
				nvsLoginLabelTV.setVisibility(View.VISIBLE);
			}else{
				nvsLoginButton.setVisibility(View.GONE);
				nvsLoginLabelTV.setVisibility(View.GONE);
			}
		}
	}
	
	private boolean init(Bundle savedInstanceState){
		boolean bExit = false;

		// Volume keys adjust the voice call stream
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		// Starts SIP Stack as earlier as possible
		NgnEngine engine = Engine.getInstance();
		// Autostart is set and the engine started on every init, before any routing, so the SIP
		// stack runs whichever screen comes next.
		engine.getConfigurationService().putBoolean(NgnConfigurationEntry.GENERAL_AUTOSTART, true);
		if(!engine.isStarted()){
			Log.d(TAG, "engine is not started");
			engine.start();
		} else {
			Log.d(TAG, "engine is already started");
		}
		
		// Try to handle action
		Bundle bundle = savedInstanceState;
		// Saved state takes priority; the launch intent's extras are used only when there is no
		// saved state.
		if(bundle == null){
			final Intent intent = getIntent();
			if (intent != null) {
				bundle = intent.getExtras();
			}
		}
		// For ACTION_LOGGED_OUT, init returns false here (bExit is still false) and skips the
		// login routing, so the start screen shows even for a logged-in user.
		if(bundle != null && bundle.getInt("action", ACTION_NONE) != ACTION_NONE){
			Log.d(TAG, "" + bundle.getInt("action", ACTION_NONE));
			// Logged out: stay on the start screen
			if(bundle.getInt("action", ACTION_NONE) == ACTION_LOGGED_OUT){
				return bExit;
			}
			// Actions that handleAction does not handle, such as ACTION_RESTORE_LAST_STATE, fall
			// through to the routing below.
			if(handleAction(bundle)) {
				// action handled, exit
				return true;
			}
		}

		if(ConnectUtils.isLoggedIn(this) || ConnectUtils.isSignedOut(this)) {
			// Without a custom SIP login or NVS credentials, go to the top up screen
			Bundle nvsCredentials = ConnectUtils.getNVSCredentials(this);
			String username = nvsCredentials.getString("nvs_username");
			String password = nvsCredentials.getString("nvs_password");
			// Usable credentials mean a custom SIP login, or an NVS username and password that are
			// both non-empty. A username with password "" goes to ActivityTopUp.
			if (ConnectUtils.hasCustomSipLogin(this) ||
					(username != null && !"".equals(username) && password != null && !"".equals(password))){
				Intent i = new Intent(this, MainTabActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			} else {
				Intent i = new Intent(this, ActivityTopUp.class);
				startActivity(i);
			}
			// Set on both routes so onCreate finishes this screen.
			bExit = true;
		}
		return bExit;
	}
	
	/**
	 * Starts the screen for a recognised action and returns true, so the caller finishes this
	 * activity. ACTION_NONE, ACTION_RESTORE_LAST_STATE, ACTION_LOGGED_OUT and unknown values
	 * return false.
	 */
	private boolean handleAction(Bundle bundle){
		boolean bHandled = false;

		switch (bundle.getInt("action", ACTION_NONE)){
			case ACTION_SHOW_AVSCREEN:
				Log.d(TAG, "Main.ACTION_SHOW_AVSCREEN");
				ActivityAV.handleReceivedCall(this);
				bHandled = true;
				break;

			case ACTION_SHOW_TABS:
			// SMS and tabs open the same target, and no SMS-specific extra is passed on.
			case ACTION_SHOW_SMS:
		        Intent i = new Intent(this, MainTabActivity.class);
		        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(i);
		        bHandled = true;
				break;
				
			case ACTION_SHOW_TOP_UP:
				Intent intentTopUp = new Intent(this, ActivityTopUp.class);
				startActivity(intentTopUp);
				bHandled = true;
				break;
				
			default:
				break;
		}

		return bHandled;
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		if(v == registerButton){
			// the app's registration: the launcher, which opens the verification screen
			intent = new Intent(this, LoginActivity.class);
		}else if(v == nvsLoginButton){
			intent = new Intent(this, ActivityNVSLogin.class);
		}else{
			return;
		}
		startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		int updateStatus = UpdaterService.getMainUpdateStatus(this);
		// Only statuses -1 and 2 show the updater dialog; any other status leaves the screen as it
		// is.
		if (updateStatus == -1
				|| updateStatus == 2) {
			showUpdaterDialog(this, updateStatus);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent");
		Bundle bundle = intent.getExtras();
		// Unlike init, this has no special case for ACTION_LOGGED_OUT; handleAction returns false
		// for it, so the activity stays.
		if(bundle != null && handleAction(bundle)){
			// action handled, exit
			finish();
		}
	}
	
	/**
	 * Builds a non-cancelable dialog in which every button finishes the given activity; for status
	 * 2, Update also opens UpdaterListActivity. Any other status gives a dialog with only a title
	 * and icon, which back cannot dismiss.
	 */
	public static void showUpdaterDialog(final Activity activity, int updateStatus) {
    	AlertDialog.Builder updaterDialog = new AlertDialog.Builder(activity);
		updaterDialog.setCancelable(false);
		updaterDialog.setIcon(android.R.drawable.ic_dialog_alert);
		updaterDialog.setTitle("Update Notice");
		if (updateStatus == -1){
			updaterDialog.setMessage("SmartNet has been discontinued. Tap Update to continue.");
			updaterDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					activity.finish();
				}
			});
		} else if (updateStatus == 2){
			updaterDialog.setMessage("This version need to be updated. Tap update to continue.");
			updaterDialog.setPositiveButton("Update", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent intent = new Intent(activity, UpdaterListActivity.class);
					// finish() only marks the activity to close, so startActivity still works on
					// it afterwards.
					activity.finish();
					activity.startActivity(intent);
				}
			});
			updaterDialog.setNegativeButton("Later", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					activity.finish();
				}
			});
		}
		updaterDialog.create().show();
    }
}
