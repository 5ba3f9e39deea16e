/*
 * Lets the user select and delete the messages of one group conversation, named by the TO_USERNAME
 * extra. It starts and binds BabbleIMService, marks that name as the active thread once connected,
 * and clears it on disconnect. Messages come from the chatroom table when the name contains
 * IMConstants.IM_CHATROOM_SUFFIX and from the multi-user table otherwise. A ContentObserver on the
 * matching provider requeries and scrolls to the newest row whenever that table changes. onDestroy
 * unbinds the service and unregisters the observer.
 */
package com.elvitro.heyu;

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

import com.elvitro.heyu.adapter.EditMUCAdapter;
import com.elvitro.heyu.dao.ChatroomMessagesDAO;
import com.elvitro.heyu.dao.ConversationsDAO;
import com.elvitro.heyu.dao.MultiUserMessagesDAO;
import com.elvitro.heyu.provider.ChatroomMessagesProvider;
import com.elvitro.heyu.provider.MultiUserMessagesProvider;
import com.elvitro.heyu.services.BabbleIMService;
import com.elvitro.heyu.services.aidls.IMServiceInterface;
import com.elvitro.heyu.services.constants.IMConstants;

import java.util.ArrayList;

public class EditMUCActivity extends BabbleBaseActivity implements View.OnClickListener {
	
	private static final String TAG = EditMUCActivity.class.getSimpleName();

	ImageButton mButtonDelete, mButtonCancel;
	
	EditMUCAdapter messageAdapter;
	
	LayoutInflater inflater;
	
	IMServiceInterface mIMServiceManager;
	
	private ContentObserver msgObserver;
	
	private String toUsername;
	
	Button mClearAll;
	
	/**
	 * Extra key set by the caller. initThreadList and isChatroom call methods on its value, so the
	 * launching intent must carry it.
	 */
	public static final String TO_USERNAME = "username";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_conversation_activity);
		
		mButtonDelete = (ImageButton) findViewById(R.id.delButton);
		mButtonCancel = (ImageButton) findViewById(R.id.cnclButton);
		
		mClearAll = (Button) findViewById(R.id.clearAll);
		mClearAll.setVisibility(View.GONE);
		
		mButtonDelete.setOnClickListener(this);
		mButtonCancel.setOnClickListener(this);
		
		// The service is started as well as bound, so unbinding in onDestroy alone does not stop
		// it.
		startService(new Intent(this,BabbleIMService.class));
		
		
		// Bind to the service
		bindService(new Intent(this, BabbleIMService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		
		Intent intent = getIntent();
		
		if(intent.getExtras()!= null){
			toUsername = intent.getExtras().getString(TO_USERNAME);
		}
		
		inflater = getLayoutInflater();
		
		initViews();
		
		// Runs after toUsername is read, because both the query and the observer depend on it.
		initThreadList();
	}
	
	private void initThreadList() {
		// Get ListView object from xml
		final 	ListView listView = (ListView) findViewById(R.id.listView);
		// Optimize ListView
		listView.setScrollingCacheEnabled(false);
		listView.setDivider(null);
		
		Cursor msgCursor;
		
		// Drops everything from the first slash on, so a name like abc/xyz is queried as abc.
		if(toUsername.contains("/"))
			msgCursor = queryMessage(toUsername.split("/")[0]);
		else
			msgCursor= queryMessage(toUsername);
		
			messageAdapter = new EditMUCAdapter(this, getLayoutInflater(), msgCursor);
			listView.setAdapter(messageAdapter);
			 
			// Keeps the list scrolled to the bottom as rows are added.
			listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		
			 // The Handler is created here on the main thread, so onChange runs on that thread and
			 // can update the adapter directly.
			 msgObserver = new ContentObserver(new Handler()) {
				    public void onChange(boolean selfChange) {
				      Log.i(TAG, "onChange contentobserver");
				      // Requery with the same room name as the initial query
				      String room = toUsername.contains("/") ? toUsername.split("/")[0] : toUsername;
				      // changeCursor swaps in the new query result and closes the previous cursor.
				      messageAdapter.changeCursor(queryMessage(room));
				      messageAdapter.notifyDataSetChanged();
				      // Selects the last row; with 10 messages this is position 9.
				      listView.setSelection(messageAdapter.getCount() - 1);
				    }
				  };
		// Registered with descendant notification on, so a change to any row URI under the
		// provider's base URI also triggers onChange.
		getContentResolver().registerContentObserver(isChatroom() ? ChatroomMessagesProvider.CONTENT_URI : MultiUserMessagesProvider.CONTENT_URI, true, msgObserver);

	}

	/**
	 * A chatroom (opened from ChatroomConversationActivity) keeps its messages in their own table.
	 */
	private boolean isChatroom() {
		// The check succeeds wherever the suffix appears in the name, not only at its end.
		return toUsername.contains(IMConstants.IM_CHATROOM_SUFFIX);
	}

	private Cursor queryMessage(String room) {
		// Picks the DAO by the same test the observer registration uses for its URI, so queries
		// and change notifications both come from one table.
		return isChatroom() ? ChatroomMessagesDAO.queryMessage(this, room) : MultiUserMessagesDAO.queryMessage(this, room);
	}
	
	ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(final ComponentName name) {
			try {
				mIMServiceManager.getMessageManager().setActiveThread(null);
			} catch (RemoteException e) {
				Log.d(TAG, "Warning Active thread not unset");
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			mIMServiceManager = IMServiceInterface.Stub.asInterface(service);
			
			try {
				// Tells the remote message manager which conversation is open; RemoteException is
				// raised when the call to the service fails.
				mIMServiceManager.getMessageManager().setActiveThread(toUsername);
			} catch (RemoteException e) {
				Log.d(TAG, "Warning Active thread not set");
				e.printStackTrace();
			}
		}
	};
	
	private void initViews() {
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(mServiceConnection);
		if (msgObserver != null) {
			getContentResolver().unregisterContentObserver(msgObserver);
		}
	}
	

	@Override
	public void onClick(View v) {
		if(v.equals(mButtonDelete)){
			// The confirmation dialog opens only when at least one message is selected.
			if(messageAdapter !=null && messageAdapter.getSelected().size() > 0){
				AlertDialog.Builder alert = new AlertDialog.Builder(this);

				alert.setTitle("Deleting Message");
				alert.setMessage("Are you sure you want to delete selected messages?");

				alert.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// On confirmation, each selected entry is deleted one at a time through the
					// DAO that matches this conversation's table.
					ArrayList<String> selected = messageAdapter.getSelected();
					
					String sel = "";
					
					for(int i=0; i < selected.size(); i++){
						sel+=selected.get(i);
						
						Log.i(TAG,"to delete " + selected.get(i));
						 
							if (isChatroom()) ChatroomMessagesDAO.deleteMessage(EditMUCActivity.this.getApplicationContext(), selected.get(i));
							else MultiUserMessagesDAO.deleteMessage(EditMUCActivity.this.getApplicationContext(), selected.get(i));
					}
				  }
				});

				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
				    // Canceled.
				  }
				});

				alert.show();
			}
			
		} else if(v.equals(mButtonCancel)){
			finish();
		}else if(v.equals(mClearAll)){
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle("Deleting Message");
			alert.setMessage("Are you sure you want to delete all messages?");

			alert.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
						MultiUserMessagesDAO.deleteAllFromGroup(EditMUCActivity.this.getApplicationContext(), toUsername);
						ConversationsDAO.deleteConversation(EditMUCActivity.this.getApplicationContext(), toUsername);
				  }
				});

				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
				    // Canceled.
				  }
				});

				alert.show();
		}
	}
}
