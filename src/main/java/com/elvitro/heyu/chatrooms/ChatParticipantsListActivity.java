/*
 * Lists the participants of one chatroom from a local content provider and lets the user message,
 * block or unblock them, or leave the room. onCreate reads the room name from the intent, loads a
 * participant cursor into the list adapter, and registers a content observer that re-queries
 * whenever the provider changes. It also binds to the IM service. The service interface arrives
 * later in onServiceConnected and is then used by the leave button, the owner lookup and the
 * lifecycle methods, which mark the room as the active thread while it is visible.
 */
package com.elvitro.heyu.chatrooms;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvitro.heyu.BabbleBaseActivity;
import com.elvitro.heyu.BabbleIMApplication;
import com.elvitro.heyu.R;
import com.elvitro.heyu.adapter.ChatParticipantsAdapter;
import com.elvitro.heyu.dao.ChatroomParticipantsDAO;
import com.elvitro.heyu.dao.ChatroomsDAO;
import com.elvitro.heyu.dao.GroupsDAO;
import com.elvitro.heyu.provider.ChatroomParticipantsProvider;
import com.elvitro.heyu.services.BabbleIMService;
import com.elvitro.heyu.services.aidls.IMConnectionInterface;
import com.elvitro.heyu.services.aidls.IMMessageInterface;
import com.elvitro.heyu.services.aidls.IMServiceInterface;
import com.elvitro.heyu.services.constants.IMConstants;

import java.util.ArrayList;

public class ChatParticipantsListActivity extends BabbleBaseActivity implements AdapterView.OnItemLongClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * The ordinals must match the order of the dialog items in onItemClick: PM is 0 for "Send
	 * Private Message" and BLOCK is 1 for "Block/Unblock". Reordering either one breaks that
	 * mapping.
	 */
	private enum CONTEXT_RESULTS {
		PM, BLOCK,
	};

	private static final String TAG = ChatParticipantsListActivity.class.getSimpleName();

	/**
	 * This value matches the extra key that onCreate reads.
	 */
	public static final String TO_GROUPNAME = "groupname";
	public static final String IS_OWNER = "is_owner";
	/**
	 * toGroupname stays null when the intent has no extras or no "groupname" extra. The
	 * participant query and the service calls then receive null.
	 */
	private String toGroupname, username;
	/**
	 * Filled only from the first cursor in onCreate. The content observer does not refresh it.
	 */
	private ArrayList<String> arrayList;
	private RelativeLayout addLayout;
	private ChatParticipantsAdapter adapter;
	private ListView listView;
	private ProgressBar progressBar;
	/**
	 * Belongs to the leave task and is dismissed both in its onPostExecute and in onPause.
	 */
	private ProgressDialog dialog;
	private View leaveRoom;
	private ContentObserver participantsObserver;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.participants_activity);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("Participants");
		addLayout = (RelativeLayout) findViewById(R.id.addLayout);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		findViewById(R.id.editSubject).setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		findViewById(R.id.backLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatParticipantsListActivity.this.finish();
			}
		});
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatParticipantsListActivity.this.finish();
			}
		});

		arrayList = new ArrayList<String>();
		// The app username plus IM_SUFFIX is the identity passed to the owner lookup in
		// onServiceConnected.
		username = ((BabbleIMApplication) getApplicationContext()).getUsername() + IMConstants.IM_SUFFIX;
		Intent intent = getIntent();
		if (null != intent.getExtras()) {
			toGroupname = intent.getStringExtra("groupname");

			// Only the text before the first "@" of the room name is shown as its label.
			if (toGroupname != null) {
				((TextView) findViewById(R.id.groupname)).setText(toGroupname.split("@")[0]);
				((ImageView) findViewById(R.id.imageView1)).setImageBitmap(ChatroomsDAO
						.getChatroomIcon(this, toGroupname));
				findViewById(R.id.privateMsg).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ChatParticipantsListActivity.this,
								PrivateConversationsActivity.class);
						intent.putExtra("chatroom_name", toGroupname);
						startActivity(intent);
					}
				});
			}
			else {
				((TextView) findViewById(R.id.groupname)).setText("");
			}
			((TextView) findViewById(R.id.title)).setText("\tChatroom Info");
		}

		// Starting the service before binding keeps it running after this activity unbinds. The
		// bind completes asynchronously, so mIMServiceManager stays null until onServiceConnected
		// runs.
		startService(new Intent(this, BabbleIMService.class));
		bindService(new Intent(this, BabbleIMService.class), mServiceConnection, Context.BIND_AUTO_CREATE);

		// The footer is inflated without a parent. It is added with addFooterView before
		// setAdapter, which older Android versions require.
		leaveRoom = LayoutInflater.from(getApplicationContext()).inflate(R.layout.leave_room_footer, null, false);
		((Button) leaveRoom.findViewById(R.id.button1)).setText("Leave Room");
		listView = (ListView) findViewById(R.id.listView);
		listView.setScrollingCacheEnabled(false);

		// This cursor is walked once to collect usernames and is then handed to the adapter, which
		// positions it for each row itself.
		Cursor cursor = ChatroomParticipantsDAO.queryParticipant(getApplicationContext(), toGroupname);
		if (cursor.moveToFirst()) {
			do {
				arrayList.add(cursor.getString(cursor.getColumnIndex("username")));
			} while (cursor.moveToNext());
		}

		adapter = new ChatParticipantsAdapter(getApplicationContext(), cursor);
		listView.addFooterView(leaveRoom);
		listView.setOnItemLongClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		// The Handler is created on the main thread, so onChange runs there and can swap the
		// adapter's cursor for a fresh query of the same room.
		participantsObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				adapter.changeCursor(ChatroomParticipantsDAO.queryParticipant(getApplicationContext(), toGroupname));
				adapter.notifyDataSetChanged();
			}
		};
		// Passing true for descendants makes changes to any URI under CONTENT_URI trigger the
		// observer.
		getApplicationContext().getContentResolver().registerContentObserver(
				ChatroomParticipantsProvider.CONTENT_URI, true, participantsObserver);
		Button leave = (Button) leaveRoom.findViewById(R.id.button1);
		leave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The progress dialog is shown on the UI thread. The remote leave and the local
				// chatroom update run in the background. The result is "" on success and null when
				// the service is not bound yet or a RemoteException occurs.
				new AsyncTask<String, Void, String>() {
					@Override
					protected void onPreExecute() {
						dialog = new ProgressDialog(ChatParticipantsListActivity.this);
						dialog.setMessage("Deleting room...");
						dialog.show();
					}

					@Override
					protected String doInBackground(String... params) {
						String result = null;
						try {
							if (mIMServiceManager != null && mIMServiceManager.getChatRoomManager() != null) {
								mIMServiceManager.getChatRoomManager().leaveRoom(toGroupname);
								ChatroomsDAO.updateChatroom(getApplicationContext(), toGroupname, null);
								result = "";
							}
						}
						catch (RemoteException e) {
							e.printStackTrace();
						}
						return result;
					}

					@Override
					protected void onPostExecute(String result) {
						dialog.dismiss();
						if (result == null)
							Toast.makeText(getApplicationContext(), "Cannot leave room!", Toast.LENGTH_LONG).show();
						else
							setResult(RESULT_OK);
						// The activity finishes in both cases, but it reports RESULT_OK only when
						// the leave succeeded.
						finish();
					}

				}.execute();
			}
		});
		addLayout.setVisibility(View.GONE);
	}

	ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// Each call on this proxy can throw RemoteException. The single catch at the end means
			// one failure skips all the later steps.
			mIMServiceManager = IMServiceInterface.Stub.asInterface(service);
			try {
				IMConnectionInterface imConnectionManager = mIMServiceManager.getConnectionManager();
				if (null != imConnectionManager) {
					imConnectionManager.turnOffKillSwitch();
				}

				IMMessageInterface mIMMessageManager = mIMServiceManager.getMessageManager();
				if (null != mIMMessageManager) {
					mIMMessageManager.setActiveThread(toGroupname);
				}

				// This path is the only place that hides the spinner shown in onCreate. If no room
				// name was given, the spinner stays visible.
				if (null != mIMServiceManager.getMultiUserChatManager() && null != toGroupname) {
					new AsyncTask<String, Void, String>() {
						@Override
						protected String doInBackground(String... params) {
							String owner = null;
							try {
								owner = mIMServiceManager.getChatRoomManager().getOwner(username, toGroupname);
								// The owner is stored locally only when the service returns a
								// non-empty name.
								if (!TextUtils.isEmpty(owner)) {
									GroupsDAO.setOwner(getApplicationContext(), toGroupname, owner);
								}
							}
							catch (RemoteException e) {
								e.printStackTrace();
							}
							return owner;
						}

						@Override
						protected void onPostExecute(final String owner) {
							// onPostExecute already runs on the UI thread, so the runnable
							// executes right away.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressBar.setVisibility(View.GONE);
									Log.i(TAG, "username: " + username + " owner: " + owner);

								}
							});
						}
					}.execute();
				}
			}
			catch (RemoteException e) {
				Log.d(TAG, "Warning Active thread not set");
				e.printStackTrace();
			}
		}
	};

	IMServiceInterface mIMServiceManager;

	/**
	 * Unregistering the observer and unbinding undo the register and bind done in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != adapter) {
			adapter.flush();
		}
		getApplicationContext().getContentResolver().unregisterContentObserver(participantsObserver);
		unbindService(mServiceConnection);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			if (null != mIMServiceManager && null != mIMServiceManager.getMessageManager())
				mIMServiceManager.getMessageManager().setActiveThread(toGroupname);
		}
		catch (RemoteException e) {
			Log.d(TAG, "Warning Active thread not set");
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		// Dismissing the dialog here keeps it from outliving the activity's window. Clearing the
		// active thread tells the service the room is no longer on screen.
		super.onPause();

		if (dialog != null)
			dialog.dismiss();
		try {
			if (null != mIMServiceManager && null != mIMServiceManager.getMessageManager())
				mIMServiceManager.getMessageManager().setActiveThread(null);
		}
		catch (RemoteException e) {
			Log.d(TAG, "Warning Active thread not unset");
			e.printStackTrace();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View arg1, int position, long arg3) {

		final Cursor entry = (Cursor) adapterView.getItemAtPosition(position);
		final String group_jid = entry.getString(entry.getColumnIndex("group_jid"));
		final String username = entry.getString(entry.getColumnIndex("username"));
		String blocked = entry.getString(entry.getColumnIndex("blocked"));
		String nickname = ((BabbleIMApplication) getApplicationContext()).getNickname();
		Log.i(TAG, "current nick is " + nickname);
		Log.i(TAG, "nickname is " + username);
		if (nickname != null && !nickname.equals(username)) {

			if ("blocked".equals(blocked)) {
				ChatroomParticipantsDAO.setParticipantBlocked(this, group_jid, username, "");
			}
			else {
				ChatroomParticipantsDAO.setParticipantBlocked(this, group_jid, username,
						"blocked");
			}
			adapter.notifyDataSetChanged();
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
		final String group_jid = cursor.getString(cursor.getColumnIndex("group_jid"));
		final String username = cursor.getString(cursor.getColumnIndex("username"));
		if (username == null || !username.equals(((BabbleIMApplication) getApplicationContext()).getNickname())) {
			CharSequence[] items = { "Send Private Message", "Block/Unblock" };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					if (item == CONTEXT_RESULTS.PM.ordinal()) {
						Intent intent = new Intent(ChatParticipantsListActivity.this, PrivateConversationActivity.class);
						// The private chat target is the room name, a slash, and the participant
						// name. For example, room "lobby" and participant "bob" give "lobby/bob".
						intent.putExtra("username", toGroupname + "/" + username);
						startActivity(intent);
					}
					else if (item == CONTEXT_RESULTS.BLOCK.ordinal()) {
						String blocked = "blocked";
						if (ChatroomParticipantsDAO.isBlocked(getApplicationContext(), group_jid, username)) {
							blocked = "";
						}
						ChatroomParticipantsDAO
								.setParticipantBlocked(getApplicationContext(), group_jid, username, blocked);
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
}
