/*
 * Lists the private-message conversations whose id contains a chatroom name taken from the
 * launching intent, loaded through a CursorLoader and reloaded whenever the messages or
 * conversations providers change. In onCreate it starts and binds the IM service, sets up the
 * loader and list, and registers one content observer on both provider URIs. onDestroy undoes the
 * observer and the binding. A long press opens a menu to add the peer to the device contacts,
 * clear its messages or delete the conversation. The last two run on background AsyncTasks behind
 * a progress dialog, and the contacts result comes back through onActivityResult to update or
 * insert a roster entry.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvitro.heyu.R;
import com.elvitro.heyu.adapter.ConversationsAdapter;
import com.elvitro.heyu.adapter.PrivateConversationsAdapter;
import com.elvitro.heyu.dao.ConversationsDAO;
import com.elvitro.heyu.dao.MessagesDAO;
import com.elvitro.heyu.dao.MultiUserMessagesDAO;
import com.elvitro.heyu.dao.RosterDAO;
import com.elvitro.heyu.provider.ConversationsProvider;
import com.elvitro.heyu.provider.MessagesProvider;
import com.elvitro.heyu.services.BabbleIMService;
import com.elvitro.heyu.services.aidls.IMConnectionInterface;
import com.elvitro.heyu.services.aidls.IMServiceInterface;
import com.elvitro.heyu.services.constants.IMConstants;

public class PrivateConversationsActivity extends FragmentActivity implements
AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener,View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Request code that onActivityResult matches to handle the result of the contact-insert
	 * screen.
	 */
	private static final int PICK_CONTACT = 1001;
	ListView listView;
	private PrivateConversationsAdapter convAdapter;
	private ContentObserver convObserver; 
	/**
	 * Id of the single loader, used both by initLoader and by the observer's restartLoader.
	 */
	private static final int LOADER_ID = 2;
	private IMServiceInterface mIMServiceManager;
	/**
	 * Progress dialog shared by AsyncClear and AsyncDelete: each task creates it in onPreExecute
	 * and dismisses whatever it holds in onPostExecute.
	 */
	private ProgressDialog dialog;
	public static final String CHATROOM_NAME = "chatroom_name";

	private String chatroom_name;
	private static final String TAG = PrivateConversationsActivity.class.getSimpleName();
	
	/**
	 * Once bound, gets the AIDL proxy and calls turnOffKillSwitch on its connection manager if one
	 * exists; a RemoteException is only printed.
	 */
	ServiceConnection mServiceConnection = new ServiceConnection() 
	{
		public void onServiceDisconnected(ComponentName name) { }
		
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			Log.i(TAG, "onServiceConnected");
	        mIMServiceManager = IMServiceInterface.Stub.asInterface(service);
	        try 
	        {
	        	IMConnectionInterface imConnectionManager = mIMServiceManager.getConnectionManager();
	        	if(imConnectionManager!=null)
	        	{
	        		imConnectionManager.turnOffKillSwitch();
	        	}
			} 
	        catch (RemoteException e) 
			{
				e.printStackTrace();
			}
	    }
	};

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.private_conversations);
		
		// Starting the service before binding lets it keep running after unbindService in
		// onDestroy.
		startService(new Intent(this, BabbleIMService.class));	
		bindService(new Intent(this, BabbleIMService.class),mServiceConnection, Context.BIND_AUTO_CREATE);
		
		Intent intent = getIntent();
		
		if(intent !=null)
		{
			chatroom_name = intent.getStringExtra(CHATROOM_NAME);
			// The chatroom name filters the loader query, so the activity finishes if the intent
			// lacks it.
			if(chatroom_name == null)
			{
				finish();
			}
		}
		else
		{
			finish();
		}
		
		
		convAdapter = new PrivateConversationsAdapter(this, null);

		LoaderManager loader =  getSupportLoaderManager();
		loader.initLoader(LOADER_ID, null, this);
		
		listView = (ListView)findViewById(R.id.listView);
		listView.setScrollingCacheEnabled(false);
		listView.setEmptyView(findViewById(R.id.empty_view));
		listView.setAdapter(convAdapter);
		listView.setOnItemClickListener(this);		
		listView.setOnItemLongClickListener(this);

		// Any change under either provider URI restarts the loader, so the list re-queries.
		// Passing true when registering also reports changes to descendant URIs.
		convObserver = new ContentObserver(new Handler())
		{
			@Override
			public void onChange(boolean selfChange) 
			{
				Log.i("RAR","onChange Conversation contentobserver" );
				LoaderManager loader =  getSupportLoaderManager();	
				loader.restartLoader(LOADER_ID, null,PrivateConversationsActivity.this);

			}

		};
		
		getContentResolver().registerContentObserver(MessagesProvider.CONTENT_URI, true, convObserver);	
		getContentResolver().registerContentObserver(ConversationsProvider.CONTENT_URI, true, convObserver);	
	}

	/**
	 * Handles the return from the contact-insert screen. It reads the new contact's id and display
	 * name, then its first phone number. It tries to rename the matching roster entry and inserts
	 * one if none was updated.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		  if(requestCode == PICK_CONTACT)
			  if(resultCode==RESULT_OK)  {
				  if(data!=null){
					    Uri contactData = data.getData();
					    Cursor cursor =  getContentResolver().query(contactData, null, null, null, null);
					    if (cursor.moveToFirst()) {
					        String newId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
					        String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
					        Log.i("New contact Added", "ID of newly added contact is : " + newId+" Name is : "+name);
					        Cursor c =  getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{newId}, null);
					        if(c.moveToFirst()){
					        	String phoneNumber = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					        	if(phoneNumber!=null){
					        		// Adds a leading plus and removes separators, for example "1
					        		// 555-123" becomes "+1 555-123", then "+1555123".
					        		if(!phoneNumber.startsWith("+")){
					        			phoneNumber = "+"+phoneNumber;
					        		}
					        		phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber);
					        		phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
					        		Log.i(TAG,"phoneNumber is "+ phoneNumber);
					        		// The update is keyed on the bare number, while the insert
					        		// appends IM_SUFFIX when the number has no '@'.
					        		if(RosterDAO.updateUsername(this, phoneNumber, name)==0){
					        			// No roster entry was updated, so add the number to the roster
					        			if(!phoneNumber.contains("@")){
					        				phoneNumber=phoneNumber.concat(IMConstants.IM_SUFFIX);
					        			}
					        			RosterDAO.insertRoster(this, phoneNumber, name, null, null);
					        		}
					        	}
					        }
					        c.close();
					    }
					    cursor.close();
				  }
			  } else {
				  Log.i("New contact Added : ", "Canceled to adding new contacts : Not need to update database");
			  }
	}

	/**
	 * Only rows of type private_message open a conversation, and the row's _id is passed as the
	 * "username" extra.
	 */
	public void onItemClick(AdapterView<?> av, View v, int pos, long id) 
	{
		Cursor db = (Cursor)av.getAdapter().getItem(pos);
		if(db.getString(db.getColumnIndex("type")).equals("private_message"))
		{
			Intent openConversation = new Intent(this,PrivateConversationActivity.class);
			openConversation.putExtra("username", db.getString(db.getColumnIndex("_id")));
			startActivity(openConversation);
		}
		
	}

	/**
	 * Passes the filter state to the list's adapter, cast to ConversationsAdapter.
	 */
	public void setListAdapterState(int filterByGroup)
	{
		ConversationsAdapter adapter = (ConversationsAdapter)listView.getAdapter();
		adapter.setListAdapterState(filterByGroup);
	}
	public int getListAdapterState()
	{
		return ((ConversationsAdapter)listView.getAdapter()).getListAdapterState();
	}
	
	/**
	 * Runs the adapter's filter with the keyword.
	 */
	public void doSearch(CharSequence keyword)
	{
		Log.d(TAG,"doSearch() "+keyword);
		convAdapter.getFilter().filter(keyword);
	}

	public void onClick(View v){
	}
	
	/**
	 * Shows the menu only for private_message rows. It always returns true, which consumes the
	 * long press so no item click follows it.
	 */
	public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
		// Get Clicked Items
		Cursor db = (Cursor)av.getAdapter().getItem(pos);
		String type = db.getString(db.getColumnIndex("type"));
		String jid = db.getString(db.getColumnIndex("_id"));
		if(type.equals("private_message")){
			final CharSequence[] items = {"Add to contacts","Clear Chat","Delete Conversation"};
			AlertDialog.Builder builder = new AlertDialog.Builder(av.getContext());
			final String pressedJid = jid;
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    @Override
				public void onClick(DialogInterface dialog, int item) {
			    	// Menu indices follow the items array: 0 adds to contacts, 1 clears the chat,
			    	// 2 deletes the conversation.
			    	if(item == 0){
			    		String jid =  pressedJid;
			    		Intent intent = new Intent(Intent.ACTION_INSERT);
			    		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
			    		String name;
			    		// Roster names are stored under full ids, so a bare id gets IM_SUFFIX
			    		// appended before the lookup.
			    		if(!jid.contains("@"))
			    			name = RosterDAO.getUsername(PrivateConversationsActivity.this, jid.concat(IMConstants.IM_SUFFIX));
			    		else
			    			name = RosterDAO.getUsername(PrivateConversationsActivity.this, jid);
			    		// The part before '@' is used as the phone number, for example
			    		// "12345@host" gives "12345".
			    		if(jid.contains("@"))
			    			jid = jid.split("@")[0];
			    		if(name!=null)
			    			intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
			    		intent.putExtra(ContactsContract.Intents.Insert.PHONE, jid );
			    		// Asks the contacts editor to return when saving completes, so the result
			    		// reaches onActivityResult with PICK_CONTACT.
			    		intent.putExtra("finishActivityOnSaveCompleted",true);
			    		startActivityForResult(intent, PICK_CONTACT);
			    	} else if(item == 1){
			    		// Here type is always private_message, so AsyncClear takes its MessagesDAO
			    		// branch.
			    		clearChat(type, jid);
			    	} else if(item == 2){
			    		deleteConversation(jid);
			    	}
			    }
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		return true;
	}
	
	/**
	 * Asks for confirmation, and only the Delete button starts AsyncClear; Cancel does nothing.
	 */
	public void clearChat(final String type, final String jid){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		  alert.setTitle("Deleting Message");
		  alert.setMessage("Are you sure you want to delete all messages?");
		  alert.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
			  new AsyncClear(type, jid).execute();
		  }});
		  alert.setNegativeButton("Cancel",
		  new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    // Canceled.
		  }});
		  alert.show();
	}
	
	/**
	 * Asks for confirmation, and only the Delete button starts AsyncDelete for this id.
	 */
	public void deleteConversation(final String jid){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		  alert.setTitle("Deleting Message");
		  alert.setMessage("Are you sure you want to delete this conversation?");
		  alert.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
			  new AsyncDelete(jid).execute();
		  }});
		  alert.setNegativeButton("Cancel",
		  new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    // Canceled.
		  }});
		  alert.show();
	}
	
	public void onResume()
	{
		super.onResume();
		// Scrolls back to the first, newest row each time the activity resumes.
		listView.setSelection(0);
	}

	public void onDestroy()
	{
		super.onDestroy();
		if(convAdapter!=null)
		{
			// Calls flush on the adapter, and then removes the one observer, which was registered
			// on two URIs, before unbinding the service.
			convAdapter.flush();
		}
		
		getContentResolver().unregisterContentObserver(convObserver);
		unbindService(mServiceConnection);
	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args) 
	{
		// Selects private_message rows whose _id contains the chatroom name anywhere, newest
		// first. For example, "lobby" matches both "lobby_a" and "x_lobby".
		return new CursorLoader(this,ConversationsProvider.CONTENT_URI,null, "type = ? AND _id LIKE ? ", 
				new String[]{"private_message","%"+chatroom_name+"%"}, "timestamp DESC");
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor c) 
	{
		Log.i(TAG, "Cursor count is  " + c.getCount());
		// Empties the adapter's message-details map before the new cursor is swapped in and the
		// list is redrawn.
		convAdapter.clearMessageDetailsMap();
		convAdapter.swapCursor(c);
		convAdapter.notifyDataSetChanged();
	}

	public void onLoaderReset(Loader<Cursor> loader) 
	{
		// Drops the adapter's reference to the cursor when the loader is reset.
		convAdapter.swapCursor(null);
	}
	
	/**
	 * Clears a chat off the UI thread: group chats go through MultiUserMessagesDAO and other types
	 * through MessagesDAO, and then the conversation is updated with an empty string and -1 for
	 * some fields.
	 */
	public class AsyncClear extends AsyncTask<String, Void, String>{
		String type, jid;
		public AsyncClear(String type2, String jid2) {
			type = type2;
			jid = jid2;
		}

		 @Override
		    protected void onPreExecute() {
		    	dialog = new ProgressDialog(PrivateConversationsActivity.this);
		        dialog.setMessage("Deleting...");
		        dialog.show();
		    }

		    @Override
		    protected String doInBackground(String... params) {
		        // Deletes message
		    	if(type.equals("group_chat"))
		    		MultiUserMessagesDAO.deleteAllFromGroup(PrivateConversationsActivity.this, jid);
		    	else
		    		MessagesDAO.deleteAllFrom(PrivateConversationsActivity.this, jid);
		    	// Delete last_message from conversation
				ConversationsDAO.updateConversation(PrivateConversationsActivity.this, jid, null, "", null, null, -1, null);
					return null;
		    }

		    @Override
		    protected void onPostExecute(String task) {
		        dialog.dismiss();
		    }

		}
	
	/**
	 * Deletes the conversation row for the id off the UI thread. The observer on the conversations
	 * URI then reloads the list.
	 */
	public class AsyncDelete extends AsyncTask<String, Void, String>{
		String jid;
		public AsyncDelete(String jid2) {
			jid = jid2;
		}

		 @Override
		    protected void onPreExecute() {
		    	dialog = new ProgressDialog(PrivateConversationsActivity.this);
		        dialog.setMessage("Deleting...");
		        dialog.show();
		    }

		    @Override
		    protected String doInBackground(String... params) {
					ConversationsDAO.deleteConversation(PrivateConversationsActivity.this, jid);
					return null;
		    }

		    @Override
		    protected void onPostExecute(String task) {
		        dialog.dismiss();
		    }

		}
}
