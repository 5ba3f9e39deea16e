/*
 * Runs a screen for creating a group chat: the user types a name, picks invitees on another
 * screen, and confirms. onCreate starts the IM service and binds it twice, once plainly and once
 * with the SIP action, and the two connection callbacks fill the IM and SIP interface fields
 * asynchronously. onResume reconnects the IM link if needed and then runs the engine and login
 * start-up in initConnect. Confirming launches a background task that records each invitee
 * locally, creates a room under a random id and invites everyone, then opens the conversation or
 * shows the error; the screen closes either way.
 */
package com.elvitro.heyu.activities.groups;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.elvitro.heyu.BabbleBaseActivity;
import com.elvitro.heyu.BabbleIMApplication;
import com.elvitro.heyu.MultiUserConversationActivity;
import com.elvitro.heyu.R;
import com.elvitro.heyu.SelectParticipantsActivity;
import com.elvitro.heyu.adapter.ParticipantsArrayListAdapter;
import com.elvitro.heyu.dao.ParticipantsDAO;
import com.elvitro.heyu.services.BabbleIMService;
import com.elvitro.heyu.services.aidls.IMConnectionInterface;
import com.elvitro.heyu.services.aidls.IMServiceInterface;
import com.elvitro.heyu.services.aidls.SIPServiceInterface;
import com.elvitro.heyu.services.constants.IMConstants;
import com.gartevex.connect.Engine;
import com.gartevex.connect.activities.ActivityAV;
import com.gartevex.connect.activities.ActivityTopUp;
import com.gartevex.connect.utils.ConnectUtils;

import java.util.ArrayList;
import java.util.UUID;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;

public class CreateGroupsActivity extends BabbleBaseActivity implements OnClickListener {
	private static final String TAG = CreateGroupsActivity.class.getSimpleName();
	/**
	 * Invitee list shared by the picker result, the picker request and the background task; a
	 * picker result replaces it wholesale rather than merging.
	 */
	private ArrayList<String> arrayList;
	private ParticipantsArrayListAdapter adapter;
	private ListView listView;
	/**
	 * Null until the IM binding completes; the confirm button checks it before starting the task,
	 * which then uses it without a check.
	 */
	IMServiceInterface mIMServiceManager;
	SIPServiceInterface mSipServiceManager;
	
	/** Defines callbacks for service binding, passed to bindService() */
    ServiceConnection mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                            IBinder service) {
                    // Once bound, the connection manager's kill switch is turned off; a
                    // RemoteException is only logged.
                    mIMServiceManager = IMServiceInterface.Stub.asInterface(service);
                    try {
                    	 IMConnectionInterface connectionManager = mIMServiceManager.getConnectionManager();
						if (connectionManager != null) {
							connectionManager.turnOffKillSwitch();
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
                    
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
            }
    };
    
    ServiceConnection mSipServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                            IBinder service) {
            		Log.i(TAG, "onServiceConnected");
                    // Binding is asynchronous, so this can still be null when the first onResume
                    // calls initConnect, and asyncUpdateSipState then receives whatever value it
                    // holds.
                    mSipServiceManager = SIPServiceInterface.Stub.asInterface(service);
                    
            }
            
            @Override
            public void onServiceDisconnected(ComponentName className) {
            }
    };
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groups_create_group);
		findViewById(R.id.yes).setOnClickListener(this);
		findViewById(R.id.no).setOnClickListener(this);
		findViewById(R.id.addContacts).setOnClickListener(this);
		listView = (ListView)findViewById(R.id.listView1);
		listView.setScrollingCacheEnabled(false);	
		
		Intent i = new Intent (this, BabbleIMService.class);	
		startService(i);
		bindService(i, mServiceConnection, BIND_AUTO_CREATE);
		// The same intent is reused; adding the action makes the second binding distinct from the
		// first, so the service can return a different binder for SIP.
		i.setAction(BabbleIMService.ACTION_SIP_SERVICE);
		bindService(i, mSipServiceConnection, BIND_AUTO_CREATE);
		arrayList = new ArrayList<String>();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// On the first resume the binding has usually not completed yet, so this reconnect is
			// skipped until a later resume.
			if (mIMServiceManager != null && !mIMServiceManager.getConnectionManager().isConnected()) {
				mIMServiceManager.getConnectionManager().connect();
			}
			initConnect(getIntent().getExtras());
			
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "resultCode "+resultCode);
		// 2 matches the request code used for the participant picker in onClick; a cancelled pick
		// keeps the previous list and adapter.
		if (requestCode == 2 && resultCode == RESULT_OK) {
			if (data != null) {
				arrayList = data.getStringArrayListExtra("invitees");
		    adapter = new ParticipantsArrayListAdapter(getApplicationContext(), arrayList);
		    listView.setAdapter(adapter);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The adapter exists only if the picker has returned at least once.
		if (adapter != null) adapter.flush();
		unbindService(mServiceConnection);
		unbindService(mSipServiceConnection);
	}
	
	private class AsyncCreateGroup extends AsyncTask<String, Void, String> {
		ProgressDialog dialog;
		String roomId;
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(CreateGroupsActivity.this);
			dialog.setMessage("Creating Group...");
			dialog.show();
		}
		@Override
		protected String doInBackground(String... params) {
			String roomname = params[0];
			String username = ((BabbleIMApplication) CreateGroupsActivity.this.getApplicationContext()).getUsername();
			// A random UUID with its hyphens removed (32 hex characters) plus the group suffix
			// gives a fresh room id for each attempt.
			roomId = UUID.randomUUID().toString().replace("-", "").concat(IMConstants.IM_GROUP_SUFFIX);
			String errorCaught = null;
			try {
				// Participants are stored before the room exists; each takes the current colour
				// index, which is then bumped, so three invitees get three consecutive indices.
				for (int i = 0; i < arrayList.size(); i++) {
					Log.i(TAG, "insert as false, "+roomId+", "+arrayList.get(i));
					int colorIndex = 
							((BabbleIMApplication) getApplicationContext()).getColorIndex();
					ParticipantsDAO.insertParticipant(getApplicationContext(), roomId, 
							arrayList.get(i), "", false, colorIndex);
					((BabbleIMApplication) getApplicationContext()).incrementColorIndex();
				}
				// createRoom returns null on success or an error text otherwise, and invitations
				// are sent only on null.
				errorCaught = mIMServiceManager.getMultiUserChatManager().createRoom(roomId, roomname, username);
				if (errorCaught == null) {
					mIMServiceManager.getMultiUserChatManager().inviteUsers(
							roomId, arrayList.toArray(new String[arrayList.size()]));
				}
			
			} catch (RemoteException e) {
				e.printStackTrace();
				// A failed remote call becomes a generic message so onPostExecute shows a toast
				// instead of opening the room.
				errorCaught = "Cannot Create Room!";
			}
				return errorCaught;
		}
		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();

			if (result != null) {
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
			} else {
				Intent i = new Intent(CreateGroupsActivity.this, MultiUserConversationActivity.class);
				// The new room id travels under the "username" extra.
				i.putExtra("username", roomId);
				CreateGroupsActivity.this.startActivity(i);
			}
			// Runs after both outcomes, so a failure also closes this screen once the toast is
			// shown.
			CreateGroupsActivity.this.finish();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.no:
			finish();
			break;
		case R.id.yes:
			try {
				// Creation needs both a completed binding and a live server connection; otherwise
				// only a toast appears.
				if (mIMServiceManager != null && mIMServiceManager.getConnectionManager().isConnected()) {
					EditText e = (EditText) findViewById(R.id.editGroupName);
					// Trimming means a name of only spaces counts as empty and is rejected.
					String roomname = e.getText().toString().trim();
					if (!TextUtils.isEmpty(roomname)) {
						new AsyncCreateGroup().execute(roomname);

					} else {
						Toast.makeText(
								getApplicationContext(),
								"Please enter a valid group name",
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getApplicationContext(),
							"Not connected to the server!", Toast.LENGTH_LONG)
							.show();
				}
			} catch (RemoteException e1) {
				e1.printStackTrace();
				Toast.makeText(getApplicationContext(), "Remote Exception!",
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.addContacts:
		    // Make an intent to start next activity.
			Intent i = new Intent(this, SelectParticipantsActivity.class);
			// The current list goes to the picker so earlier choices can be shown there.
			i.putStringArrayListExtra("invitees", arrayList);
			startActivityForResult(i, 2);
			break;
		}
	}
	
	 /**
     * @param target email address
     * @return true if target is a valid email address
     */
	public final static boolean isValidEmail(CharSequence target) {
	    if (target == null) {
	        return false;
	    } else {
	        // Null gives false; otherwise the whole sequence must match Android's built-in email
	        // pattern, not just part of it.
	        return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
	    }
	}
	/**
	 * Connect Functions
	 */
	private void initConnect(Bundle savedInstanceState) {
		// Hardware volume keys adjust the voice-call stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		
		final NgnEngine engine = Engine.getInstance();
		// Autostart is written as true on every resume; the engine is started only if it is not
		// already running.
		engine.getConfigurationService().putBoolean(NgnConfigurationEntry.GENERAL_AUTOSTART, true);
		if(!engine.isStarted()){
			Log.d(TAG, "engine is not started");
			engine.start();
		}
		else Log.d(TAG, "engine is already started");
		
		// A null bundle falls back to the launching intent's extras; onResume already passes
		// those.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			if(intent != null){
				savedInstanceState = intent.getExtras();
			}
		}

		// A missing action or 0 means nothing to handle; 6 and any action handleAction consumes
		// end start-up here, skipping the login step.
		if (savedInstanceState != null && savedInstanceState.getInt("action", 0) != 0) {
			Log.d(TAG, ""+savedInstanceState.getInt("action", 0));
			// action 6 needs no handling here
			if (savedInstanceState.getInt("action", 0) == 6){
				return;
			}
			if (handleAction(savedInstanceState)) {
				return;
			}
		}
		
		 // Start-up continues only when the user is logged in or signed out.
		 boolean login = ConnectUtils.isLoggedIn(this) || ConnectUtils.isSignedOut(this);
			if (!login) {
				return;
			}
			
			Bundle credentials = ConnectUtils.getNVSCredentials(this);
			String username = credentials.getString("nvs_username");
			String password = credentials.getString("nvs_password");
			// A custom SIP login, or a stored username and password that are both non-empty,
			// clears the sign-out flag and requests an asynchronous SIP state update.
			if (ConnectUtils.hasCustomSipLogin(this) || 
					((username != null && !"".equals(username)) && 
							(password != null && !"".equals(password)))) {
				
				ConnectUtils.setLoginSignOut(this, false);
				ConnectUtils.asyncUpdateSipState(
						this, mSipServiceManager, true, 0L);		
				
			}
	}
	
	private boolean handleAction (Bundle savedInstanceState) {
				// Returns true when the action is consumed: 2 handles a received call, 3 and 4 are
				// consumed with no work, and 5 opens the top-up screen; any other value returns
				// false so initConnect goes on to the login step.
				switch (savedInstanceState.getInt("action", 0)) {
				case 2:
					Log.d(TAG, "Main.ACTION_SHOW_AVSCREEN");
					ActivityAV.handleReceivedCall(this);
					return true;
				case 3:
				case 4:
					return true;
				case 5:
					Intent intentTopUp = new Intent(CreateGroupsActivity.this, ActivityTopUp.class);
					startActivity(intentTopUp);
					return true;
				default: return false;
				}
	}
}
