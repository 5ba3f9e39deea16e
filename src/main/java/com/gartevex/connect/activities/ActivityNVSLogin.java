/*
 * Login screen that collects either an NVS username and password or custom SIP identity fields,
 * stores them, and restarts the flow into the main tabs. onCreate binds the fields, fills the
 * transport spinner and sets its listener, which keeps selectedTransport current. onClick checks
 * the password and picks the username path or the custom-identity path. It then replaces the
 * stored profile, drops any live SIP registration and calls startMainScreen. startMainScreen
 * starts the engine on a worker thread and reopens ActivityStart with ACTION_SHOW_TABS, which
 * routes to MainTabActivity.
 */
package com.gartevex.connect.activities;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.elvitro.heyu.BabbleBaseActivity;
import com.elvitro.heyu.BabbleIMApplication;
import com.elvitro.heyu.R;
import com.gartevex.connect.Engine;
import com.gartevex.connect.data.ProfileModel;
import com.gartevex.connect.utils.ConnectUtils;

import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;

public class ActivityNVSLogin extends BabbleBaseActivity implements View.OnClickListener {

	private static String TAG = ActivityNVSLogin.class.getCanonicalName();
	
	private EditText usernameET;
	private EditText passwordET;
	private EditText privateIdentityET;
	private EditText publicIdentityET;
	private EditText realmET;
	private EditText portET;
	private EditText proxyET;
	
	private Spinner transportSpinner;
	/**
	 * Transport string from R.array.transport, set by the spinner listener and passed to
	 * ConnectUtils.setCustomLoginFields on the custom-identity path.
	 */
	private String selectedTransport;
	
	private Button nvsLoginButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_nvs_login);
		
		usernameET = (EditText) findViewById(R.id.et_login_nvs_username);
		passwordET = (EditText) findViewById(R.id.et_login_nvs_password);
		privateIdentityET = (EditText) findViewById(R.id.et_login_impi);
		publicIdentityET = (EditText) findViewById(R.id.et_login_impu);
		realmET = (EditText) findViewById(R.id.et_login_realm);
		portET = (EditText) findViewById(R.id.et_login_port);
		proxyET = (EditText) findViewById(R.id.et_login_proxy);
		transportSpinner = (Spinner) findViewById(R.id.spinner_login_transport);
		//put transport adapter here
		ArrayAdapter<CharSequence> transportAdapter = ArrayAdapter.createFromResource(
				this, R.array.transport, R.layout.spinner_item);
		//Specify the layout to use when the list of choices appears
		transportAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		//Apply the adapter to the spinner
		transportSpinner.setAdapter(transportAdapter);
		// Same array the adapter was built from, so a spinner position indexes the matching string
		// in the listener.
		String[] transportArray = this.getResources().getStringArray(R.array.transport);
		transportSpinner.setOnItemSelectedListener(getOnItemSelectedListener(transportArray));
		transportSpinner.setSelection(0);
		
		nvsLoginButton = (Button) findViewById(R.id.btn_nvs_login);
		nvsLoginButton.setOnClickListener(this);
	}
	
	private AdapterView.OnItemSelectedListener getOnItemSelectedListener(final String[] transportArray){
		return  new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		    	Log.d(TAG, "selected position = " + position);
		    	Log.d(TAG, "selected item = " + transportArray[position]);
		    	selectedTransport = transportArray[position];
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parentView) {
		    	// Falls back to "UDP" when the spinner reports that nothing is selected.
		    	selectedTransport = "udp".toUpperCase();
		    }

		};
	}

	@Override
	public void onClick(View v) {
		if(v == nvsLoginButton){
			String username = usernameET.getText().toString();
			String password = passwordET.getText().toString();
			String privateIdentity = privateIdentityET.getText().toString();
			String publicIdentity = publicIdentityET.getText().toString();
			String realm = realmET.getText().toString();
			String port = portET.getText().toString();
			String proxy = proxyET.getText().toString();

			// A blank or whitespace-only password stops here with a toast, and nothing is stored.
			if(password == null || password.trim().length() == 0){
				Toast.makeText(this, "Password is empty", Toast.LENGTH_SHORT).show();
			} else {
				boolean start = false;
				ContentValues values = new ContentValues();

				// If the typed password is the word babble in any letter case, the password held
				// by BabbleIMApplication is stored in its place.
				if("babble".equals(password.toLowerCase())){
					password = ((BabbleIMApplication) getApplicationContext()).getPassword();
				}
				// The password goes into the profile on both paths, so a custom-identity login
				// stores a profile row holding only nvs_password.
				values.put("nvs_password", password);

				// A non-blank username takes precedence, and the custom identity fields are then
				// ignored.
				if (password != null && username.trim().length() > 0){
					values.put("nvs_username", username);
					start = true;
				} else if(privateIdentity != null && privateIdentity.trim().length() > 0 && publicIdentity != null && publicIdentity.trim().length() > 0){
					int newPort;
					// An empty or non-numeric port, such as "" or "50a6", makes parseInt throw,
					// and 5060 is used instead.
					try{
						newPort = Integer.parseInt(port);
					}catch (Exception e) {
						Log.d(TAG, "error in parsing port");
						newPort = 5060;
					}
					ConnectUtils.setCustomLoginFields(
							this, 
							privateIdentity, 
							publicIdentity,
							realm, 
							newPort, 
							proxy,
							selectedTransport);
					ConnectUtils.setLoginUseCustom(this, true);

					start = true;
				} else {
					Toast.makeText(this, "Username and custom fields are empty", Toast.LENGTH_SHORT).show();
				}

				// Existing profile rows are deleted before the new row is inserted. The current
				// registration is then dropped before the engine is started again with the new
				// settings.
				if(start){
					getContentResolver().delete(ProfileModel.CONTENT_URI, null, null);
					getContentResolver().insert(ProfileModel.CONTENT_URI, values);
					logout();
					startMainScreen();
					this.finish();
				}
			}
		}
	}

	/**
	 * Unregisters the SIP service only while it reports being registered; otherwise it does
	 * nothing.
	 */
	private void logout() {

		INgnSipService mSipService = Engine.getInstance().getSipService();
		if(mSipService.isRegistered()) {
			mSipService.unRegister();
		}
	}
	
	/**
	 * Turns on engine autostart, starts the engine if it is not running, hides the keyboard and
	 * hands control to ActivityStart.
	 */
	private void startMainScreen(){

		//Start engine if necessary
		Engine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.GENERAL_AUTOSTART, true);
		{
			final Engine engine = (Engine)Engine.getInstance();
			// engine.start() runs on a max-priority worker thread so the click handler does not
			// wait for it; the isStarted check avoids a second start.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					if(!engine.isStarted()){
						Log.d(TAG, "Starts the engine from the splash screen");
						engine.start();
					}
				}
			});
			t.setPriority(Thread.MAX_PRIORITY);
			t.start();
		}
		
		//Hide soft keyboards
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(usernameET.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(passwordET.getWindowToken(), 0);
		
		Intent i = new Intent(this, ActivityStart.class);
		// ACTION_SHOW_TABS makes ActivityStart open MainTabActivity and finish; CLEAR_TOP removes
		// activities above an existing ActivityStart.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("action", ActivityStart.ACTION_SHOW_TABS);
		startActivity(i);
	}
}
