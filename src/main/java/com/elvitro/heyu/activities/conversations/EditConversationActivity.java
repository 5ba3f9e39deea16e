/*
 * Lets the user pick messages from one conversation and delete them after a confirmation dialog,
 * or close the screen. The peer's address comes from the TO_USERNAME intent extra, and any
 * "/resource" part is dropped before messages are queried. While the screen is in front, the bound
 * IM service has this thread marked as active. The mark is set on connect and in onResume and
 * cleared in onPause. A content observer on the messages provider requeries the list on every
 * change, so deletions show up without further calls.
 */
package com.elvitro.heyu.activities.conversations;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.elvitro.heyu.BabbleBaseActivity;
import com.elvitro.heyu.ConversationActivity;
import com.elvitro.heyu.R;
import com.elvitro.heyu.adapter.EditThreadAdapter;
import com.elvitro.heyu.dao.ConversationsDAO;
import com.elvitro.heyu.dao.MessagesDAO;
import com.elvitro.heyu.provider.MessagesProvider;
import com.elvitro.heyu.services.BabbleIMService;
import com.elvitro.heyu.services.aidls.IMConnectionInterface;
import com.elvitro.heyu.services.aidls.IMServiceInterface;
import com.elvitro.heyu.services.constants.IMConstants;

import java.util.ArrayList;

public class EditConversationActivity extends BabbleBaseActivity implements View.OnClickListener {
	/**
	 * Logs from this screen therefore appear under ConversationActivity's tag.
	 */
	private static final String TAG = ConversationActivity.class.getSimpleName();
	
	/**
	 * Intent extra key carrying the address of the conversation to edit.
	 */
	public static final String TO_USERNAME = "username";
	
	private String toUsername;

	ImageButton mButtonDelete;
	ImageButton mButtonCancel;
	
	IMServiceInterface mIMServiceManager;
	
	EditThreadAdapter messageAdapter;
	
	ContentObserver msgObserver;
	
	LayoutInflater inflater;
	
	ServiceConnection mServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			try {
				mIMServiceManager.getMessageManager().setActiveThread(null);
			} catch (RemoteException e) {
				Log.d(TAG,"Warning Active thread not unset");
				e.printStackTrace();
			}
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// asInterface yields null for a null binder, hence the check below.
			mIMServiceManager =  IMServiceInterface.Stub.asInterface(service);
			try {
				if(mIMServiceManager != null){
					// The full address, resource part included, is sent as the active thread.
					mIMServiceManager.getMessageManager().setActiveThread(toUsername);
					
					IMConnectionInterface imConnectionManager = mIMServiceManager.getConnectionManager();
					
					//if killswitch is  ON then turn off immediately!
					if(imConnectionManager != null){
						imConnectionManager.turnOffKillSwitch();
					}
					
				}
			} catch (RemoteException e) {
				Log.d(TAG,"Warning Active thread not set");
				e.printStackTrace();
			}
		}
	};
	
	Button mClearAll;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_conversation_activity);
		
		mButtonDelete = ((ImageButton) findViewById(R.id.delButton));
		mButtonCancel = ((ImageButton) findViewById(R.id.cnclButton));
		
		mClearAll =  ((Button) findViewById(R.id.clearAll));
		
		mClearAll.setVisibility(View.GONE);
		mButtonDelete.setOnClickListener(this);
		mButtonCancel.setOnClickListener(this);
		
		// Starting the service before binding keeps it running after onDestroy unbinds.
		startService(new Intent(this, BabbleIMService.class));
		
		bindService(new Intent(this, BabbleIMService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		
		Intent intent = getIntent();
		
		// initThreadList and the observer use toUsername directly, so the launching intent is
		// expected to carry TO_USERNAME.
		if(intent.getExtras() != null)
			toUsername = intent.getExtras().getString(TO_USERNAME);
		
		
		inflater = getLayoutInflater();
		
		initViews();
				
		// Runs after toUsername is read, since the query depends on it.
		initThreadList();
		
	}
	

	private void initThreadList(){
		ListView listView = (ListView)findViewById(R.id.listView);

		listView.setDivider(null);
		Cursor msgCursor;
		// strip the resource part of the address, if any
		if (toUsername.contains("/")) {
			// e.g. "user@host/phone" is queried as "user@host".
			msgCursor = MessagesDAO.queryMessage(this, toUsername.split("/")[0], "antlan" + IMConstants.IM_SUFFIX);
		} else
			msgCursor = MessagesDAO.queryMessage(this, toUsername, "antlan" + IMConstants.IM_SUFFIX);
		 
		messageAdapter = new EditThreadAdapter(this, getLayoutInflater(), msgCursor);
		listView.setAdapter(messageAdapter);
		
		// Keeps the list scrolled to the newest message as rows arrive.
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		// The Handler is created on the main thread, so onChange runs there and may touch the
		// adapter and list.
		msgObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				Log.i(TAG, "onChange contentobserver");
				String threadUser = toUsername.contains("/") ? toUsername.split("/")[0] : toUsername;
				messageAdapter.changeCursor(MessagesDAO.queryMessage(EditConversationActivity.this, threadUser, "antlan" + IMConstants.IM_SUFFIX));
				messageAdapter.notifyDataSetChanged();
				// Jumps to the last row after each refresh.
				listView.setSelection(messageAdapter.getCount()-1);
			}
		};
		getContentResolver().registerContentObserver(MessagesProvider.CONTENT_URI,
				true, msgObserver);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// On first start the binding is asynchronous and this is still null; onServiceConnected
		// sets the thread instead.
		if (mIMServiceManager != null) {
			try {
				mIMServiceManager.getMessageManager().setActiveThread(toUsername);
			} catch (RemoteException e) {
				Log.d(TAG,"Warning Active thread not set");
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Cleared here, not in onDestroy: onDestroy runs after the conversation below has resumed
		// and set the same thread again.
		if (mIMServiceManager != null) {
			try {
				mIMServiceManager.getMessageManager().setActiveThread(null);
			} catch (RemoteException e) {
				Log.d(TAG,"Warning Active thread not unset");
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (msgObserver != null) {
			// Pairs with the registration in initThreadList so no refresh runs after the activity
			// is gone.
			getContentResolver().unregisterContentObserver(msgObserver);
		}
		// Pairs with bindService in onCreate.
		unbindService(mServiceConnection);

	}
	
	private void initViews(){
		
	}
	
	@Override//implements onClickListener
	public void onClick(View v) {
		if (v.equals(mButtonDelete)) {	
			// With nothing selected the delete button does nothing.
			if (messageAdapter != null && messageAdapter.getSelected().size() > 0) {
				//delete selected
				AlertDialog.Builder alert = new AlertDialog.Builder(this);

				alert.setTitle("Deleting Message");
				alert.setMessage("Are you sure you want to delete selected messages?");

				alert.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Each message is deleted by its selected id; every deletion can trigger the
					// observer's refresh.
					ArrayList<String> selected = messageAdapter.getSelected();
					String sel = "";
					for (int i = 0; i < selected.size(); i++) {
						sel += selected.get(i);
						MessagesDAO.deleteMessage(getApplicationContext(), selected.get(i));
						
					}

					}
				});

				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
				    //do nothing
				  }
				});
				alert.show();
				
			}
		}
		else if (v.equals(mButtonCancel)) {
			//close popup
			finish();
		}
		else if (v.equals(mClearAll)) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle("Deleting Message");
			alert.setMessage("Are you sure you want to delete all messages?");

			alert.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Uses the full address, not the one stripped of its resource part, for both the
				// messages and the conversation record.
				MessagesDAO.deleteAllFrom(getApplicationContext(), toUsername);
				ConversationsDAO.deleteConversation(getApplicationContext(), toUsername);

				}
			});

			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
			    //do nothing
			  }
			});
			alert.show();
		}
	}
}
