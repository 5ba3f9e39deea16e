/*
 * Chat screen for one remote party: it lists that party's stored message history through a
 * CursorLoader, sends new text over a SIP messaging session and can place a SIP audio call.
 * onCreate starts and binds the IM service, then initialize stores the formatted party in the
 * static sRemoteParty before initializeUI reads it for the name label. onResume then loads the
 * list, whose loader query filters on sRemoteParty. Each sent message is stored as an outgoing
 * history event, marked Failed when it could not be sent.
 */
package com.gartevex.connect.activities;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvitro.heyu.R;
import com.elvitro.heyu.services.BabbleIMService;
import com.elvitro.heyu.services.aidls.SIPServiceInterface;
import com.gartevex.connect.Engine;
import com.gartevex.connect.adapters.ScreenSMSCursorAdapter;
import com.gartevex.connect.data.HistoryModel;
import com.gartevex.connect.utils.ConnectUtils;

import java.util.ArrayList;

import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.model.NgnHistoryEvent;
import org.fenvavia.ngn.model.NgnHistorySMSEvent;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.sip.NgnMessagingSession;
import org.fenvavia.ngn.utils.NgnStringUtils;
import org.fenvavia.ngn.utils.NgnUriUtils;

public class ActivityMessaging extends FragmentActivity implements TextWatcher,
		LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Extra holding the party to chat with; initialize formats it with "+63".
	 */
	public static final String KEY_SET_REMOTE_PARTY = "set remote party";
    /**
     * Null until onServiceConnected, which the call button checks.
     */
    private SIPServiceInterface mSipServiceManager;

	private static String TAG = ActivityMessaging.class.getSimpleName();
	private static final int LOADER_ID_1 = 1;
	/**
	 * Static, so it holds the party last set by any instance; an empty extra leaves the earlier
	 * value in place.
	 */
	private static String sRemoteParty;
	private ScreenSMSCursorAdapter mAdapter;
	private TextView mTvName; 
	private ListView mListView;
	private EditText mEtCompose;

	private InputMethodManager mInputMethodManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_chat);
		
		mInputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Start the IM service and bind to its SIP interface
		Intent intent = new Intent(ActivityMessaging.this, BabbleIMService.class);
		this.startService(intent);
		intent.setAction(BabbleIMService.ACTION_SIP_SERVICE);
		bindService(intent, mSipServiceConnection, Context.BIND_AUTO_CREATE);
		
		initialize();
		initializeUI();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Select an action");
		// The item ids 0 (Copy) and 1 (Delete) are the cases matched in onContextItemSelected.
		menu.add(0, 0, 0, "Copy");
		menu.add(0, 1, 0, "Delete");
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The long-pressed list position selects the matching row of the adapter's cursor.
		Cursor cursor = (Cursor) mAdapter.getItem(info.position);
		String content = cursor.getString(cursor.getColumnIndex("message_content"));
		// Stored content is reassembled before copying, so the clipboard gets the full message
		// text.
		content = ConnectUtils.getAssembledMessage(content);
		switch (item.getItemId()){
		case 0:
			// Below API 11 the older text clipboard is used; newer versions get a ClipData.
			if(Build.VERSION.SDK_INT < 11){
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				clipboard.setText(content);
			}
			else{
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("simple text", content);
				clipboard.setPrimaryClip(clip);
			}
			break;
		case 1:
			// Deletes the history row by its _id.
			long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
			ConnectUtils.deleteFromHistoryEvent(this, rowId);
			break;
		default:
			result = super.onContextItemSelected(item);
			break;
		}
		
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadMessagesList(false);
	}
	
	/**
	 * On first use, or when force is true, a new adapter starts with no cursor and the loader
	 * supplies one through onLoadFinished. Otherwise the existing adapter is only notified.
	 * initLoader reuses a loader already created under LOADER_ID_1.
	 */
	private void loadMessagesList(boolean force) {
		mListView.setVisibility(View.VISIBLE);
		if (mAdapter != null && !force) {
			mAdapter.notifyDataSetChanged();
		} else {

			mAdapter = new ScreenSMSCursorAdapter(this, null, true);
			getSupportLoaderManager().initLoader(LOADER_ID_1, null, this);
		}
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void onPause() {
		if (mInputMethodManager != null) {
			// Hides the keyboard whenever the screen leaves the foreground.
			mInputMethodManager.hideSoftInputFromWindow(mEtCompose.getWindowToken(), 0);
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		unbindService(mSipServiceConnection);
		super.onDestroy();
	}
	
	public void OnButtonClicked(View view) {
		switch (view.getId()) {
		case R.id.screen_messages_call:
			if (!NgnStringUtils.isNullOrEmpty(sRemoteParty)) {
				// The call needs a bound service and SIP registration; unlike sendMessage,
				// internet is not checked here.
				if(mSipServiceManager != null && Engine.getInstance().getSipService().isRegistered()){
					String remoteParty = ConnectUtils.getFormattedMobileNumber(sRemoteParty, "+63");
					try {
						mSipServiceManager.getSipCallsManager().makeCall(remoteParty, NgnMediaType.Audio.toString(), false);
					} catch (RemoteException e) {
						e.printStackTrace();
						Toast.makeText(this, "Unable to place the call", Toast.LENGTH_SHORT).show();
					}
				}
				else{
					Toast.makeText(this, R.string.toast_no_data_connection, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, R.string.toast_enter_valid_mobile, Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.screen_chat_button_send:
			// Empty text sends nothing, but the keyboard is hidden either way.
			if (!NgnStringUtils.isNullOrEmpty(mEtCompose.getText().toString())) {
				sendMessage();
			}
			if (mInputMethodManager != null) {
				mInputMethodManager.hideSoftInputFromWindow(mEtCompose.getWindowToken(), 0);
			}
			break;
		}
	}

	ServiceConnection mSipServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG, "onServiceConnected");
			// Only stores the interface; no registration is triggered here.
			mSipServiceManager = SIPServiceInterface.Stub.asInterface(service);
		}
	};


	private void initialize() {
		String remoteParty = getIntent().getStringExtra(KEY_SET_REMOTE_PARTY);
		Log.d(TAG, "old remote party = " + remoteParty);
		// A null or empty extra is only logged, leaving sRemoteParty unchanged.
		if (NgnStringUtils.isNullOrEmpty(remoteParty)) {
			Log.e(TAG, "Null Uri");
		} else {
			sRemoteParty = ConnectUtils.getFormattedMobileNumber(remoteParty, "+63");
			Log.d(TAG, "new remote party = " + sRemoteParty);
		}
	}

	

	private void initializeUI() {


		mEtCompose = (EditText) findViewById(R.id.screen_chat_editText_compose);
		mEtCompose.addTextChangedListener(this);
	
		populateNameField();
		
		mListView = (ListView) findViewById(R.id.screen_chat_listView);
		registerForContextMenu(mListView);
		// Rows keep focus from their children, and the transcript settings keep the newest message
		// in view at the bottom.
		mListView.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);
		mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		mListView.setStackFromBottom(true);
	}
	
	private void populateNameField() {
		mTvName = (TextView) findViewById(R.id.screen_chat_textview_name);	
		// Uses the user part of the SIP URI when one can be parsed, otherwise the stored party as
		// is.
		String username = NgnUriUtils.getUserName(sRemoteParty);
		if (username == null) {
			username = sRemoteParty;
		}
		Log.d(TAG, "username = " + username);
		String mNumber = ConnectUtils.getFormattedMobileNumber(username, "+63");
		String id = ConnectUtils.getContactId(ActivityMessaging.this, mNumber);
		// Shows the contact's display name when the formatted number matches a contact, otherwise
		// the number itself.
		if (id != null) {
			mTvName.setText(ConnectUtils.getDisplayName(this, id));
		} else {
			mTvName.setText(mNumber);
		}
	}

	/**
	 * Builds an outgoing, already-seen history event holding the text. It sends only with internet
	 * and SIP registration, and marks the event Failed when sending returns false, throws or is
	 * skipped. The event is added to history in every case, and the compose field is then cleared.
	 */
	private boolean sendMessage() {
		Log.d (TAG, "sending message");
		boolean success = false;
		final String content = mEtCompose.getText().toString();
		NgnHistorySMSEvent event = new NgnHistorySMSEvent(sRemoteParty, NgnHistoryEvent.StatusType.Outgoing);
		event.setSeen(true);
		event.setContent(content);
		INgnSipService service = Engine.getInstance().getSipService();
		if (ConnectUtils.hasInternet(this) && service.isRegistered()) {
			Log.d (TAG, "registered");
			String remoteParty = NgnUriUtils.makeValidSipUri(sRemoteParty);
			// A session is opened for each message and released right after the send attempt.
			NgnMessagingSession xmppSession = NgnMessagingSession.createOutgoingSession(service.getSipStack(), remoteParty);
			
			try {
				if (!xmppSession.sendTextMessage(mEtCompose.getText().toString())) {
					Log.d (TAG, "sending failed");
					event.setStatus(NgnHistoryEvent.StatusType.Failed);
				}
				else
					Log.d (TAG, "sending success");
			} catch (Exception e) {
				Log.d (TAG, "exception caught");
				event.setStatus(NgnHistoryEvent.StatusType.Failed);
			}
			NgnMessagingSession.releaseSession(xmppSession);
			
			
		} else {
			Log.d (TAG, "not registered");
			event.setStatus(NgnHistoryEvent.StatusType.Failed);
		}
		Engine.getInstance().getHistoryService().addEvent(event);
		mEtCompose.setText(NgnStringUtils.emptyValue());
		return success;
	}

	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Keeps the send button enabled only while the compose text is not empty.
		findViewById(R.id.screen_chat_button_send).setEnabled(!NgnStringUtils.isNullOrEmpty(mEtCompose.getText().toString()));
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.d (TAG, "onCreateLoader");
		
		// Selects only message rows (is_message = 1) for the current party, ordered by start_time.
		String selection = "is_message = ? AND remote_party = ?";
		ArrayList<String> selectionArgsList = new ArrayList<String>();
		selectionArgsList.add("1"); // is message
		selectionArgsList.add(sRemoteParty);

		String[] selectionArgs =  selectionArgsList.toArray(new String[selectionArgsList.size()]);
		Log.d (TAG, selection + " --- " + selectionArgs[0] + " " + selectionArgs[1]);
		return new CursorLoader(this, HistoryModel.CONTENT_URI, null, selection, selectionArgs, "start_time");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// changeCursor closes the adapter's previous cursor.
		mAdapter.changeCursor(cursor);	
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor when the loader resets, so the adapter no longer holds it.
		mAdapter.changeCursor(null);
	}
}
