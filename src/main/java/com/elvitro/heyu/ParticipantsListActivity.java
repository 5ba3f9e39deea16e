/*
 * Shows the members of one group chat and lets the user message another member, change the group
 * subject or leave the group; only the owner can add or remove members. onCreate reads the group
 * id from the intent, fills the header from GroupsDAO, starts and binds the IM service and its SIP
 * action, and builds a cursor-backed list that a content observer requeries when the participants
 * provider changes. When the IM binding arrives, the owner is fetched in the background, cached
 * and written to the header, and isOwner is set; that flag decides which menu a row tap offers.
 * onResume reconnects IM if needed and runs initConnect, which starts the SIP engine and
 * dispatches any "action" extra.
 */
package com.elvitro.heyu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvitro.heyu.adapter.ParticipantsAdapter;
import com.elvitro.heyu.dao.GroupsDAO;
import com.elvitro.heyu.dao.ParticipantsDAO;
import com.elvitro.heyu.dao.RosterDAO;
import com.elvitro.heyu.provider.ParticipantsProvider;
import com.elvitro.heyu.services.BabbleIMService;
import com.elvitro.heyu.services.aidls.IMConnectionInterface;
import com.elvitro.heyu.services.aidls.IMMessageInterface;
import com.elvitro.heyu.services.aidls.IMServiceInterface;
import com.elvitro.heyu.services.aidls.SIPServiceInterface;
import com.elvitro.heyu.services.constants.IMConstants;
import com.gartevex.connect.Engine;
import com.gartevex.connect.activities.ActivityAV;
import com.gartevex.connect.activities.ActivityTopUp;
import com.gartevex.connect.utils.ConnectUtils;

import java.util.ArrayList;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;

public class ParticipantsListActivity extends BabbleBaseActivity implements AdapterView.OnItemClickListener {
	
	private static final String TAG = ParticipantsListActivity.class
			.getSimpleName();

	/**
	 * Intent extra key for the group's id; that id is passed as the room to the DAOs and the chat
	 * manager, while the readable name comes from GroupsDAO.getGroupName.
	 */
	public static final String TO_GROUPNAME = "groupname";
	public static final String IS_OWNER = "is_owner";

	private static final String PARTICIPANTS = "Add Participants";

	private ListView listView;
	private ParticipantsAdapter adapter;
	private String toGroupname;
	private String username;
	private RelativeLayout addLayout;

	/**
	 * Filled with usernames from the first participants cursor in onCreate, and replaced by the
	 * "invitees" list returned from the selection screen.
	 */
	private ArrayList<String> arrayList;
	private View leaveRoom;
	/**
	 * Shared by the leave and subject-change tasks, each creating a new instance in onPreExecute;
	 * onPause dismisses whichever one is current.
	 */
	private ProgressDialog dialog;
	private ContentObserver participantsObserver;

	private String displayName;
	
	/**
	 * Null until the IM service binding is delivered, so click handlers and onResume check it
	 * before use.
	 */
	IMServiceInterface mIMServiceManager;
	/**
	 * Null until the SIP binding is delivered; it is only handed to
	 * ConnectUtils.asyncUpdateSipState.
	 */
	SIPServiceInterface mSipServiceManager;
	private PopupWindow overFlowMenu;
	private View overFlowMenuButton;
	private View overFlowMenuLayout;
	private ProgressBar progressBar;
	/**
	 * True only when the user's IM address equals the cached or fetched owner; it selects the
	 * two-item owner menu in onItemClick.
	 */
	private boolean isOwner = false;

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.participants_activity);
		
		findViewById(R.id.privateMsg).setVisibility(View.GONE);
		findViewById(R.id.msg_divider).setVisibility(View.GONE);
		
		addLayout = (RelativeLayout) findViewById(R.id.addLayout);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		
		findViewById(R.id.editSubject).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				try {
					if(mIMServiceManager != null && mIMServiceManager.getConnectionManager().isConnected()) {
						showEditDialog();
					} else {
						Toast.makeText(getApplicationContext(), "No Internet connection. Please try again.",Toast.LENGTH_LONG).show();
					}
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}				
				
			}
			
		});
		
		// The bar stays visible until the background owner lookup in mServiceConnection finishes.
		progressBar.setVisibility(View.VISIBLE);
		findViewById(R.id.backLayout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		arrayList = new ArrayList<String>();

		// The app username plus IM_SUFFIX gives the same form as stored owners and participant
		// rows, so plain equals comparisons work.
		username =
				((BabbleIMApplication) getApplicationContext()).getUsername() + IMConstants.IM_SUFFIX;
		
		Intent intent = getIntent();
		if (intent.getExtras() != null) {

			toGroupname = intent.getStringExtra(TO_GROUPNAME);
			
			if(toGroupname != null) {
				// The readable group name is also the key used to look up the group icon.
				displayName = GroupsDAO.getGroupName(this, toGroupname);
				((ImageView)findViewById(R.id.imageView1)).setImageBitmap(GroupsDAO.getGroupIcon(this, displayName));
				
				((TextView) findViewById(R.id.groupname)).setText(displayName);
				((TextView)findViewById(R.id.groupname)).setOnClickListener(new View.OnClickListener() {
		
					@Override
					public void onClick(View v) {
						showEditDialog();
					}
				});
				
				Log.i(TAG,"username: "+username);
				// The cached owner may still be null before the first server lookup, which leaves
				// the owner label untouched here.
				String owner = GroupsDAO.getOwner(getApplicationContext(), toGroupname);
				Log.i(TAG,"owner: "+owner);
				
				if(username.equals(owner)) {
					addLayout.setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.owner)).setText("Owned by you");
					isOwner = true;
				} else if (owner != null){
					// A roster name is preferred; without one the raw owner address is cut to the
					// text before its first "@".
					String owner_name = RosterDAO.getUsername(getApplicationContext(),owner);
					if(owner_name == null) {
						owner_name = owner;
						
						if(owner_name.contains("@")) {
							owner_name = owner_name.split("@")[0];
						}
					}
					TextView ownerText = ((TextView)findViewById(R.id.owner)); 
					ownerText.setText("Owned by "+owner_name);
				}
			} else {
				((TextView) findViewById(R.id.groupname)).setText("");
			}
		}	
		
		// Starting the service before binding keeps it running after unbindService in onDestroy;
		// BIND_AUTO_CREATE creates it if needed.
		Intent babbleServiceIntent = new Intent(this, BabbleIMService.class);
		startService(babbleServiceIntent);
		bindService(babbleServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		
		//Bind SIP service
		babbleServiceIntent.setAction(BabbleIMService.ACTION_SIP_SERVICE);
		// The same intent now carries ACTION_SIP_SERVICE, and the binder delivered to
		// mSipServiceConnection is treated as a SIPServiceInterface.
		bindService(babbleServiceIntent, mSipServiceConnection, Context.BIND_AUTO_CREATE);
		
		leaveRoom = LayoutInflater.from(getApplicationContext()).inflate(R.layout.leave_room_footer, null, false);
		listView = (ListView) findViewById(R.id.listView);
		listView.setScrollingCacheEnabled(false);
		
		// The cursor is walked once to fill arrayList and then given to the adapter; for a group
		// with no rows moveToFirst is false and the list stays empty.
		Cursor cursor = ParticipantsDAO.queryParticipant(getApplicationContext(), toGroupname);
		if (cursor.moveToFirst()) {

			do {
				arrayList.add(cursor.getString(cursor.getColumnIndex("username")));
			} while (cursor.moveToNext());
		}
		
		adapter = new ParticipantsAdapter(getApplicationContext(), cursor);

		// The footer is added before setAdapter, which older Android releases require for footer
		// views.
		listView.addFooterView(leaveRoom);
		
		listView.setOnItemClickListener(this);
		
		listView.setAdapter(adapter);
			
		// The Handler is created on the UI thread, so onChange runs there and can swap the
		// adapter's cursor for a fresh query.
		participantsObserver = new ContentObserver(new Handler()) {
			public void onChange(boolean selfChange) {
				adapter.changeCursor(ParticipantsDAO.queryParticipant(getApplicationContext(), toGroupname));
				adapter.notifyDataSetChanged();
			}
		};
		
		// notifyForDescendants is true, so a change to any URI under CONTENT_URI triggers a
		// requery; the observer is unregistered in onDestroy.
		getApplicationContext().getContentResolver().registerContentObserver(
				ParticipantsProvider.CONTENT_URI, true, participantsObserver);

		Button leaveButton = (Button) leaveRoom.findViewById(R.id.button1);
		leaveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The background step returns "" after leaveRoom and null when offline or on a
				// remote error; onPostExecute shows a toast for null, sets RESULT_OK otherwise,
				// and finishes in both cases.
				new AsyncTask<String, Void, String>() {
										
					@Override
					protected void onPreExecute() {	
						dialog = new ProgressDialog(ParticipantsListActivity.this);
						dialog.setMessage("Deleting room...");
						dialog.show();
					}
					
					@Override
					protected String doInBackground(String... arg0) {
						try {
							if(mIMServiceManager.getConnectionManager().isConnected() && mIMServiceManager.getMultiUserChatManager() != null) {
								mIMServiceManager.getMultiUserChatManager().leaveRoom(toGroupname);
								return "";
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						return null;
					}
					protected void onPostExecute(final String result) {	
						dialog.dismiss();
						
						if(result == null) {
							Toast.makeText(getApplicationContext(), "No Internet connection. Please try again.",Toast.LENGTH_LONG).show();
						} else {
							setResult(RESULT_OK);
						}
						finish();
					}

				}.execute(new String[] {});
			}
		});
		
		// Request code 2 is the one onActivityResult matches to rebuild the list.
		addLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent selectParticipant = new Intent(ParticipantsListActivity.this,
						SelectParticipantsActivity.class);
				selectParticipant.putExtra("groupname",
						toGroupname);
				selectParticipant.putStringArrayListExtra(
						"invitees", null);
				startActivityForResult(selectParticipant,
						2);
			}
		});
	}

	/**
	 * On connection, marks this group as the active message thread, calls turnOffKillSwitch and,
	 * when a group id is known, looks up the owner.
	 */
	ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {

		}

		public void onServiceConnected(ComponentName name, IBinder service) {

			mIMServiceManager = IMServiceInterface.Stub
					.asInterface(service);
			try {
				IMMessageInterface imMessageManager = mIMServiceManager.getMessageManager();
				
				if(imMessageManager != null) {
					imMessageManager.setActiveThread(toGroupname);
				}
				
				IMConnectionInterface imConnectionManager = mIMServiceManager.getConnectionManager();
				if(imConnectionManager != null) {
					imConnectionManager.turnOffKillSwitch();
				}
				
				if(mIMServiceManager.getMultiUserChatManager() != null && toGroupname != null) {
					// The owner query is a remote call, so it runs off the UI thread; a non-empty
					// result is cached with setOwner so the next onCreate can show it at once.
					new AsyncTask<String, Void, String>() {
						
						@Override
						protected String doInBackground(String... arg0) {
							String owner = null;
							try {
								owner = mIMServiceManager.getMultiUserChatManager().getOwner(username,toGroupname);
								if(!TextUtils.isEmpty(owner)) {
									GroupsDAO.setOwner(getApplicationContext(), toGroupname,owner);
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							return owner;
						}
						
						// The progress bar is hidden whatever the result; a null owner, from a
						// remote error, keeps the header text set in onCreate.
						protected void onPostExecute(final String owner) {	
							runOnUiThread(new Runnable() {

								@Override
								public void run() {		
									
									progressBar.setVisibility(View.GONE);
									if(owner != null) {
										Log.i(TAG,"username: "+username+" owner: "+owner);
										if(username.equals(owner)) {
											addLayout.setVisibility(View.VISIBLE);
											((TextView)findViewById(R.id.owner)).setText("Owned by you");
											isOwner = true;
										} else {
											String owner_name = RosterDAO.getUsername(getApplicationContext(),owner);
											if(owner_name == null) {
												owner_name = owner;
												
												if(owner_name.contains("@")) {
													owner_name = owner_name.split("@")[0];
												}
											}
											TextView ownerText = ((TextView)findViewById(R.id.owner)); 
											ownerText.setText("Owned by "+owner_name);
										}
									} 
								}
								
							});
						}

					}.execute(new String[] {});
				}				
			} catch (RemoteException e) {
				Log.d(TAG,"Warning Active thread not set");
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Only stores the SIP binder; initConnect passes it on.
	 */
	ServiceConnection mSipServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG, "onServiceConnected");
			mSipServiceManager = SIPServiceInterface.Stub
					.asInterface(service);
		}

	};
	
	/**
	 * Runs on every resume: reconnects IM when the service is bound but disconnected, then repeats
	 * initConnect with the launch extras.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			if (null != mIMServiceManager && !mIMServiceManager.getConnectionManager().isConnected()) {
				// reconnect if not connected after every resume
				mIMServiceManager.getConnectionManager().connect();
			}
			
			// On the first resume after onCreate the bindings are asynchronous and usually not yet
			// delivered, so mIMServiceManager and mSipServiceManager can still be null.
			initConnect(getIntent().getExtras());
			
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}

	}
	
	/**
	 * Releases what onCreate acquired: both service bindings, the participants observer and the
	 * adapter's resources.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(mServiceConnection);
		unbindService(mSipServiceConnection);
		if (participantsObserver != null) {
			getApplicationContext().getContentResolver().unregisterContentObserver(participantsObserver);
		}
		if (adapter != null) {
			adapter.flush();
		}
	}

	/**
	 * Request code 2 comes from the add-participants screen; the old adapter is flushed and
	 * detached from its cursor, and a new adapter over a fresh query replaces it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				if (null != data) {
					arrayList = data
							.getStringArrayListExtra("invitees");

					
					Cursor cursor = ParticipantsDAO.queryParticipant(getApplicationContext(), toGroupname);
					
					if (adapter != null) {
						adapter.flush();
						adapter.changeCursor(null);
					}
					adapter = new ParticipantsAdapter(getApplicationContext(), cursor);
					listView.setAdapter(adapter);
				}
			}
		}
	}

	/**
	 * Dismissing the progress dialog keeps it from outliving the paused window; the active thread
	 * set in mServiceConnection is cleared with null.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (null != dialog) {
			dialog.dismiss();
		}
		
		try {
			if(mIMServiceManager != null && mIMServiceManager.getMessageManager() != null) {
				mIMServiceManager.getMessageManager().setActiveThread(null);
			}
		} catch (RemoteException e) {
			Log.d(TAG,"Warning Active thread not unset");
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// With a footer added, the list wraps the adapter, and the footer row's item is null, so
		// tapping the leave footer does nothing here.
		Cursor item = (Cursor) parent.getAdapter().getItem(position);
		
		if(item != null) {
			final String username = item.getString(item.getColumnIndex("username"));
				
			// Rows for the current user are ignored; the address is built the same way as the
			// username field.
			String currentUser =  ((BabbleIMApplication) getApplicationContext()).getUsername().concat(IMConstants.IM_SUFFIX);
			
			Log.i(TAG,"COMPARE "+username+" - "+currentUser);
			
			if(!currentUser.equals(username)) {
				
				// The owner menu maps index 0 to kick and 1 to message, and the member menu maps
				// index 0 to message, so each item's position decides its action.
				if(isOwner) {
					final CharSequence[] items = {"Remove from this group", "Send Message"};
					
					AlertDialog.Builder builder = new AlertDialog.Builder(parent.getContext());
					builder.setItems(items, new DialogInterface.OnClickListener() {

					    @Override
					    public void onClick(DialogInterface dialog, int item) {
					    	if(item == 0) {
								try {
									if (mIMServiceManager != null && mIMServiceManager.getMultiUserChatManager() != null) {
										mIMServiceManager.getMultiUserChatManager().kickUser(toGroupname,username);
									} else {
										Toast.makeText(ParticipantsListActivity.this, "No Internet connection. Please try again.",Toast.LENGTH_LONG).show();
									}
								} catch (RemoteException e) {
									e.printStackTrace();
									Toast.makeText(ParticipantsListActivity.this, "No Internet connection. Please try again.",Toast.LENGTH_LONG).show();
								}
					    	} else if(item == 1) {
					    		Intent intent = new Intent(ParticipantsListActivity.this, ConversationActivity.class);
								intent.putExtra("username", username);
								startActivity(intent);
					    	}
					    }
					});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					final CharSequence[] items = {"Send Message"};
					
					AlertDialog.Builder builder = new AlertDialog.Builder(parent.getContext());
					builder.setItems(items, new DialogInterface.OnClickListener() {

					    @Override
					    public void onClick(DialogInterface dialog, int item) {
					    	if(item == 0) {
					    		Intent intent = new Intent(ParticipantsListActivity.this, ConversationActivity.class);
								intent.putExtra("username", username);
								startActivity(intent);
					    	}
					    }
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}
	}
	
	/**
	 * Asks for a new subject of at most 25 characters, prefilled with displayName; Ok sends the
	 * trimmed text through changeSubject in the background, and a failure shows a toast and
	 * reopens this dialog.
	 */
	void showEditDialog() {

	    final AlertDialog.Builder alert = new AlertDialog.Builder(this);

	    alert.setTitle("Change subject");

	    final EditText input = new EditText(this);
	    
	    InputFilter[] FilterArray =  new InputFilter[1];
	    FilterArray[0] = new InputFilter.LengthFilter(25);
	    input.setFilters(FilterArray);
	    
	    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

	    // Appending after clearing leaves the cursor at the end of the prefilled name.
	    input.setText("");
	    input.append(displayName);
	    
	    alert.setView(input);
	    
	    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialogInterface, int whichButton) {
	        String value = input.getText().toString();
	          
	        new AsyncTask<String, Void, String>() {
	        	// isChanged carries the outcome to onPostExecute: the result is the trimmed
	        	// subject on success, an error message on refusal or blank input, or null when the
	        	// service is missing or the call fails.
	        	private boolean isChanged = false;
				
				@Override
				protected void onPreExecute() {	
					dialog = new ProgressDialog(ParticipantsListActivity.this);
					dialog.setMessage("Changing subject...");
					dialog.show();
				}
				
				@Override
				protected String doInBackground(String... arg0) {
					try {
						if(mIMServiceManager == null) {
							return null;
						}
						// Input of only spaces is rejected; "  Team  " is sent and shown as
						// "Team".
						if(!TextUtils.isEmpty(value.trim())) {
							isChanged = mIMServiceManager.getMultiUserChatManager().changeSubject(toGroupname,value.trim());
							
							return isChanged ? value.trim() : "Could not change the subject. Please try again.";	  
						} else {
							isChanged = false;
							return "Please enter a valid group name!";
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					
					return null;
				}
				protected void onPostExecute(final String result) {	
					dialog.dismiss();
					// On failure the toast shows the returned message, or the connection message
					// when the result is null, and the dialog reopens for another try.
					if(!isChanged) {	
						runOnUiThread(new Runnable() {  	
							public void run() { 
								
								String message = "No Internet connection. Please try again.";
								
								if(result != null ) {
									message = result;
								}
								
								Toast.makeText(getApplicationContext(),message,Toast.LENGTH_LONG).show();
								showEditDialog();
						    }  
						});
					} else {
						runOnUiThread(new Runnable() {  	
							public void run() { 
								// Updating displayName makes the next edit prefill the new
								// subject.
								displayName = result;
								((TextView) findViewById(R.id.groupname)).setText(result);
						    }  
						});
					}
				}

			}.execute(new String[] {});
	        }
	    });

	    alert.setNegativeButton("Cancel",
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {}
	            });

	    alert.show();
	}
	
	/**
     * Starts the SIP engine, handles a pending action from the extras and,
     * when credentials are available, updates the SIP state.
     */

    private void initConnect(Bundle savedInstanceState) {
    	//Initialize the Engine
		this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		// The engine is a shared singleton: autostart is set on every call and start is called
		// only when it is not already running.
		final NgnEngine engine = Engine.getInstance();
		engine.getConfigurationService().putBoolean(NgnConfigurationEntry.GENERAL_AUTOSTART, true);
		
		if (!engine.isStarted()) {
			Log.d(TAG, "engine is not started");
			engine.start();
		} else {
			Log.d(TAG, "engine is already started");
		}
		
		// A null argument falls back to the current intent's extras.
		if(savedInstanceState == null) {
			Intent i = getIntent();
			if(i != null)
				savedInstanceState = i.getExtras();
		}
    	
		// An "action" of 0 means none; action 6, or any action handleAction accepts, returns
		// before the SIP login step, while unknown values go on to it.
		if (null != savedInstanceState && savedInstanceState.getInt("action",0) != 0) {
			Log.d(TAG, ""+savedInstanceState.getInt("action",0));
			if (savedInstanceState.getInt("action",0) == 6
				|| handleAction(savedInstanceState)) {
				// do not need to do the sip connect stuffs
				return;
			}
		}
		
		// SIP state is updated only when logged in or signed out and there is a custom SIP login
		// or a non-empty NVS username and password; the signed-out flag is cleared first.
		if (ConnectUtils.isLoggedIn(this) || ConnectUtils.isSignedOut(this)) {
			
			Bundle NVSCreds = ConnectUtils.getNVSCredentials(this);
			
			String username = NVSCreds.getString("nvs_username");
			String pwd = NVSCreds.getString("nvs_password");
			
			if (ConnectUtils.hasCustomSipLogin(this) ||
					(null != username && !"".equals(username) 
						&& null != pwd && !"".equals(pwd))) {
				
				// mark it as no more signed out
				ConnectUtils.setLoginSignOut(this, false);
				
				ConnectUtils.asyncUpdateSipState(
						this, mSipServiceManager,
						true,0);
			}
		}
    }
    
    /**
     * Returns true for actions 2 to 5 and false otherwise: 2 passes a received call to ActivityAV,
     * 5 opens top-up, and 3 and 4 are accepted with no work.
     */
    private boolean handleAction(Bundle savedInstanceState) {
		boolean actionhandled = true;
		switch (savedInstanceState.getInt("action",0)) {
			case 2:
				Log.d(TAG, "Main.ACTION_SHOW_AVSCREEN");
	        	ActivityAV.handleReceivedCall(this);
				break;
			case 3:
			case 4:
				// do nothing
				break;
			case 5:
				// show topup
				Intent i_top_up = new Intent(this, ActivityTopUp.class);
				startActivity(i_top_up);
				break;
			default:
				actionhandled = false;
				break;
		}
		
		return actionhandled;
	}
}
