/*
 * Lets the user pick roster contacts and either hand the picks back to a group-creation screen or
 * send invitations for the group named in the "groupname" extra. The roster query leaves out the
 * current user's own name. onCreate binds the IM service, builds the list from a roster cursor and
 * pre-selects any names passed in INVITEES. The add button checks who started the screen: a
 * matching caller gets the selection as a result, while any other start runs AsyncInviteUsers over
 * the bound service. AsyncInviteUsers creates the progress dialog and onPause dismisses it.
 */
package com.elvitro.heyu;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.elvitro.heyu.activities.groups.CreateGroupsActivity;
import com.elvitro.heyu.adapter.SelectParticipantsAdapter;
import com.elvitro.heyu.dao.RosterDAO;
import com.elvitro.heyu.services.BabbleIMService;
import com.elvitro.heyu.services.aidls.IMConnectionInterface;
import com.elvitro.heyu.services.aidls.IMMultiUserChatInterface;
import com.elvitro.heyu.services.aidls.IMServiceInterface;

import java.util.ArrayList;

public class SelectParticipantsActivity extends BabbleBaseActivity {
	private static final String TAG = SelectParticipantsActivity.class
			.getSimpleName();

	// intent extras
	public static final String INVITEES = "invitees";

	// REQUEST CODE
	public static final int START_FOR_RESULT = 2;

	/**
	 * Set only when the service binding connects, and null until then.
	 */
	private IMServiceInterface mIMServiceManager;
	private SelectParticipantsAdapter adapter;
	private String mGroupName;
	private ListView listView;
	private ImageButton addButton, cancelButton;
	/**
	 * Names passed in through the INVITEES extra, or null when that extra is absent. The adapter
	 * gets it either way, and the same extra name carries the selection back to the caller.
	 */
	private ArrayList<String> arrayList;

	ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_participants_activity);

		bindService(new Intent(this, BabbleIMService.class), mServiceConnection,
				Service.BIND_AUTO_CREATE);

		listView = (ListView) findViewById(R.id.listView);
		listView.setScrollingCacheEnabled(false);

		mGroupName = getIntent().getStringExtra("groupname");
		
		if(getIntent() != null && getIntent().getStringArrayListExtra(INVITEES) != null) {
			arrayList = getIntent().getStringArrayListExtra(INVITEES);
		}

		Cursor cursor = RosterDAO.queryJIDsExcludingSelf(getApplicationContext(),
				((BabbleIMApplication) getApplicationContext()).getUsername());

		adapter = new SelectParticipantsAdapter(getApplicationContext(),
				getLayoutInflater(), cursor, arrayList);

		// set the adapter to the list view
		listView.setAdapter(adapter);

		// get the buttons
		addButton = (ImageButton) findViewById(R.id.addButton);
		cancelButton = (ImageButton) findViewById(R.id.cnclButton);

		// add button
		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// getCallingActivity is non-null only when this screen was started for a result.
				// Any such caller whose short class name ends with the group-creation screen's
				// simple name receives the selection with no size check, even when it is empty.
				if(getCallingActivity() != null && getCallingActivity().getShortClassName().endsWith(CreateGroupsActivity.class.getSimpleName()) ){
					Intent data = new Intent();
					data.putStringArrayListExtra(INVITEES, adapter.getSelected());
					setResult(RESULT_OK, data);
					finish();
				} else {
					// Only the invite path needs a selection: a null or empty list shows a toast
					// and keeps the screen open.
					if (adapter.getSelected() == null || adapter.getSelected().size() == 0) {
						Toast.makeText(SelectParticipantsActivity.this,
								"Please select a friend from the list",
								Toast.LENGTH_SHORT).show();
					} else {
						new AsyncInviteUsers().execute();
					}
				}
				
			}
		});

		// cancel button
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (adapter != null) {
			adapter.flush();
		}

		unbindService(mServiceConnection);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// AsyncInviteUsers creates this dialog; dismissing it here keeps it from outliving the
		// window if the activity pauses during an invite.
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	// get the service
	ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder localBinder) {
			mIMServiceManager = IMServiceInterface.Stub
					.asInterface(localBinder);
			try {
				IMConnectionInterface connManager = mIMServiceManager
						.getConnectionManager();

				if (connManager != null) {
					// The kill switch is turned off on every connect; a null connection manager is
					// skipped.
					connManager.turnOffKillSwitch();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/**
	 * onPreExecute runs on the UI thread, shows the shared dialog and snapshots the adapter's
	 * selection. doInBackground makes the remote invite call, and onPostExecute reports the
	 * outcome.
	 */
	class AsyncInviteUsers extends AsyncTask<Void, Void, String> {

		ArrayList<String> invitees;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(SelectParticipantsActivity.this);
			dialog.setMessage("Inviting friends...");
			dialog.show();

			// get the selected users
			invitees = adapter.getSelected();
		}

		@Override
		protected String doInBackground(Void... params) {

			try {
				if (mIMServiceManager.getConnectionManager().isConnected()) {
					// invite the selected users
					IMMultiUserChatInterface im = mIMServiceManager
							.getMultiUserChatManager();

					// onPostExecute counts a null return as success; any other string is shown to
					// the user as the error text.
					return im
							.inviteUsers(
									mGroupName,
									invitees.toArray(new String[invitees.size()]));

				} else {
					return "Please check your internet connection!";
				}
			} catch (RemoteException e1) {
				e1.printStackTrace();
				// Remote failures are reported to the user as their message text, or as the
				// exception itself when there is no message.
				return e1.getMessage() != null ? e1.getMessage() : e1.toString();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();

			// check if successful
			if (result == null) {
				Toast.makeText(getApplicationContext(), "Added to the Group!",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), result,
						Toast.LENGTH_LONG).show();
			}

			// The screen closes after the toast whether the invite succeeded or failed.
			finish();
		}
	}
}
