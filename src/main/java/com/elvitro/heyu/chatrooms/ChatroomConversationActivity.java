/*
 * Shows one group chat room: its recent messages, a compose bar, and ways to send attachments.
 * Messages come from ChatroomMessagesDAO through a cursor-backed adapter, and content observers
 * requery whenever the messages or chatrooms providers change. After the IM service binds, the
 * activity marks the room as the active thread and asks for a nickname to join if the user is not
 * in the room. Text goes out through the chat room manager. Images, camera shots, voice clips,
 * contact cards and locations are first inserted as outgoing rows, then handed to
 * FileUploadService or announced with a SEND_ATTACHMENT broadcast. Receivers and observers
 * registered during creation are all released in onDestroy.
 */
package com.elvitro.heyu.chatrooms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvitro.heyu.BabbleBaseActivity;
import com.elvitro.heyu.BabbleIMApplication;
import com.elvitro.heyu.EditMUCActivity;
import com.elvitro.heyu.R;
import com.elvitro.heyu.ShareLocationActivity;
import com.elvitro.heyu.adapter.ChatroomMessageAdapter;
import com.elvitro.heyu.dao.ChatroomMessagesDAO;
import com.elvitro.heyu.dao.ChatroomParticipantsDAO;
import com.elvitro.heyu.dao.ChatroomsDAO;
import com.elvitro.heyu.dao.NotificationsDAO;
import com.elvitro.heyu.dao.RosterDAO;
import com.elvitro.heyu.provider.ChatroomMessagesProvider;
import com.elvitro.heyu.provider.ChatroomsProvider;
import com.elvitro.heyu.services.BabbleIMService;
import com.elvitro.heyu.services.FileAttachmentManager;
import com.elvitro.heyu.services.FileUploadService;
import com.elvitro.heyu.services.aidls.IMConnectionInterface;
import com.elvitro.heyu.services.aidls.IMMessageInterface;
import com.elvitro.heyu.services.aidls.IMServiceInterface;
import com.elvitro.heyu.services.constants.IMBroadcastContants;
import com.elvitro.heyu.services.constants.IMConstants;
import com.elvitro.heyu.tools.AudioRecorder;
import com.elvitro.heyu.utilities.AttachmentUtil;
import com.elvitro.heyu.utilities.OverFlowMenuUtil;
import com.elvitro.heyu.utilities.emoji.EmojiUtil;
import com.elvitro.heyu.views.ChatKeypad;

import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.packet.Message;

/**
 * Most paths depend on toGroupname, the room address read from the launching intent, and stop
 * early or do nothing when it is null.
 */
public class ChatroomConversationActivity extends BabbleBaseActivity implements OnClickListener{
	private static final String TAG = ChatroomConversationActivity.class.getSimpleName();
	/**
	 * Intent extra key for the room address. The value may carry a "/" part, which the message
	 * queries cut off, so "a/b" is queried as "a".
	 */
	public static final String TO_GROUPNAME = "username";
	
	/**
	 * Created in initThreadList and unregistered in onDestroy; each one forwards a progress key
	 * and value from a service broadcast to the adapter so the matching row can redraw.
	 */
	BroadcastReceiver attachmentDownloadReceiver;
	BroadcastReceiver attachmentUploadReceiver;
	BroadcastReceiver audioProgressReceiver;


	/**
	 * Applied to the compose field as a LengthFilter, so typed or pasted text is cut at 280
	 * characters.
	 */
	private static final int MAX_COMPOSE_MESSAGE_LENGTH = 280;
	private static final int MAX_NICKNAME_LENGTH = 25;
	
	private static final String PARTICIPANTS = "Group Info";
	private static final String DELETE_CHATS = "Edit";
	/**
	 * Request code for the participants list; a RESULT_OK answer closes this conversation as well.
	 */
	private static final int LOAD_PARTICIPANTS = 2;
	
	/**
	 * Request codes for the gallery, camera, contact and location pickers; onActivityResult routes
	 * each result by these values.
	 */
	private static final int RESULT_LOAD_IMAGE = 1;
	private static final int CAMERA_REQUEST = 1888; 
	private static final int PICK_CONTACT = 102;
	private static final int CONTACT_REQUEST = 1889;
	private static final int LOCATION_REQUEST = 1890;
	/**
	 * A 1 ms minimum time and 0 m minimum distance ask each provider for updates as often as it
	 * can give them.
	 */
	private static final long MIN_REQUEST_TIME = 1L;
	private static final float MIN_REQUEST_DISTANCE = 0f;
	/**
	 * 120000 ms, two minutes: fixes older than this are ignored, and one sixteenth of it, 7500 ms,
	 * is how long fresh updates are collected.
	 */
	private static final int OUTDATED_LOCATION_TIME = 120000;	

	/**
	 * Join progress dialog created by AsyncJoinGroup; kept in a field so onPause can dismiss it.
	 */
	private ProgressDialog dialog;
	
	private LinearLayout chatLinearLayout;
	private RelativeLayout talkRelativeLayout;
    
    private ChatroomMessageAdapter messageAdapter;

    /**
     * Current window of the newest messages, of at most size rows; replaced when older messages
     * are loaded.
     */
    private Cursor msgCursor;
    private ListView listView;
    
    // logged in user state
    IMServiceInterface mIMServiceManager;    
    
    EditText mComposeMessageEditText;
    Button mSendButton;
    /**
     * Set only by isComposingState; onPause uses it to send a paused state if a composing state
     * was last sent.
     */
    boolean isComposing;
    
    View attachmentView;
    
    /**
     * MediaStore row made before the camera starts; the camera result is read back from it, and it
     * is kept across instance state saves.
     */
    private Uri mImageUri;
    private View footerView;
    
    private String toGroupname;
    
    // UI Components
    LayoutInflater inflater;
    
    /**
     * Path returned by the recorder when a voice clip stops; used as the upload's local file and
     * as the message row's attachment.
     */
    String audioFile = "";
    /**
     * How many recent messages the list asks for: starts at 10, becomes the real count after the
     * first query, grows by 10 per "older messages" tap and by each new message the observer sees.
     */
    private int size = 10;
    private AudioRecorder audioRecorder;
    /**
     * Row at the top of the list that loads older messages when tapped; it is only added when the
     * first query returns at least 10 rows.
     */
    private View headerView;
    private LocationManager locManager;
    private LocationListener locListener;
    /**
     * Best location found so far for sharing; reset to null at the start of each location request.
     */
    private Location location;
    
    private boolean isOwner = false;
    
    private PopupWindow overFlowMenu;
    private View overFlowMenuLayout;
    private View overFlowMenuButton;
    /**
     * Full-screen recording dialog shown while the talk area is pressed; dismissing it puts the
     * layouts back and stops the recorder.
     */
    private Dialog chickRecordDialog;

    /**
     * Modal prompt that must end in a join or in leaving: it cannot be cancelled by back or an
     * outside tap. A blank entry shows a toast and opens the prompt again. It is opened when the
     * service reports the room as not joined, when a left-room broadcast comes in, and after each
     * failed join.
     */
    private void displayNicknameDialog() {
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Set Nickname");
		builder.setMessage("Enter nickname:");
		builder.setCancelable(false);
			
		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		// Nicknames are cut at 25 characters while typing.
		InputFilter[] nicknameFilterArray = new InputFilter[1];
		nicknameFilterArray[0] = new InputFilter.LengthFilter(MAX_NICKNAME_LENGTH);
        input.setFilters(nicknameFilterArray);
		if (((BabbleIMApplication)getApplicationContext()).getNickname() != null) {
			// Clearing the field and then appending the saved nickname leaves the cursor after the
			// prefilled text.
			input.setText("");
			input.append(((BabbleIMApplication)getApplicationContext()).getNickname());
		}
		builder.setView(input);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String nickname = input.getText().toString().trim();
				// The input is trimmed first, so a name of only spaces is rejected like an empty
				// one.
				if (nickname.length() > 0) {
					((BabbleIMApplication)getApplicationContext()).setNickname(nickname);
					if (TextUtils.isEmpty(nickname)) nickname = ((BabbleIMApplication)getApplicationContext()).getUsername();
					// The join runs off the main thread with the room address first and the
					// nickname second, which is the order AsyncJoinGroup reads them in.
					new AsyncJoinGroup().execute(toGroupname, nickname);
				} else {
					Toast.makeText(ChatroomConversationActivity.this, "Your nickname is invalid", Toast.LENGTH_SHORT).show();
					displayNicknameDialog();
				}
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancelling the prompt closes the conversation, since the room cannot be used
				// without joining.
				finish();
			}
		});
           
		// Showing a dialog on a finishing activity can fail with a bad window token, so the prompt
		// is skipped once finish has been called.
		if (!isFinishing()) builder.create().show();
    }
    
    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters below: inflater must be set before initThreadList inflates the footer, and
		// initViews must create the compose field before the keypad is given it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversation_activity);
		
		// Clear the notif count icon
		((BabbleIMApplication)getApplicationContext()).clearNotifCount();
		
		((TextView)findViewById(R.id.lastSeen)).setVisibility(View.GONE);
		
		// A click listener, even an empty one, makes the panel clickable, so taps on its
		// background are used up there instead of reaching the views behind it.
		attachmentView = findViewById(R.id.attachmentView);
        attachmentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
        // Toggles the attachment panel, hiding the soft keyboard first so the panel is not covered
        // by it.
        findViewById(R.id.addAttachment).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// Check if keyboard is displayed then hide the keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive(mComposeMessageEditText)) {
					imm.hideSoftInputFromWindow(mComposeMessageEditText.getWindowToken(), 0);				
				}
				
				if (attachmentView.getVisibility()==View.GONE) {					
					attachmentView.setVisibility(View.VISIBLE);					
				}else {
					attachmentView.setVisibility(View.GONE);
				}
			}
		});
		
		
		Intent intent = getIntent();
		// With no room in the extras the activity finishes; finish only schedules closing, so the
		// remaining setup below still runs.
		if (intent.getExtras() != null) {
			toGroupname = intent.getExtras().getString(TO_GROUPNAME);
			Log.i(TAG, "toGroupname is " + toGroupname);
			if (toGroupname == null) finish();
			
			// Removes stored notifications for this room now that it is on screen.
			NotificationsDAO.deleteJID(getApplicationContext(), toGroupname);
		}
		
		// Starting the service before binding keeps it running after this activity unbinds in
		// onDestroy, since a started service lives on until it is stopped.
		startService(new Intent(this, BabbleIMService.class));
		bindService(new Intent(this, BabbleIMService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		

        // Each of these three receivers is unregistered in onDestroy; leaving any of them out
        // there would leak the receiver.
        IntentFilter disconnectFilter = new IntentFilter();
        disconnectFilter.addAction(IMBroadcastContants.IM_DISCONNECTING_SUCCESS);
        registerReceiver(mKickReceiver, disconnectFilter);
        
        IntentFilter leftRoomFilter = new IntentFilter();
        leftRoomFilter.addAction(IMBroadcastContants.CHATROOM_LEFT_ROOM);
        registerReceiver(mLeftRoomReceiver, leftRoomFilter);
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(IMBroadcastContants.IM_CURRENT_THREAD_COMPOSING);
        filter.addAction(IMBroadcastContants.IM_CURRENT_THREAD_PAUSED);
        
        registerReceiver(mChatStateReceiver, filter);

        inflater = getLayoutInflater();
        
		initViews();
		initThreadList();
		
		// The emoji keypad is tied to the compose field and told that this is a groupchat with
		// this room and its display name; it starts hidden.
		mChatKeypad.initKeypad(inflater, this, mComposeMessageEditText, Message.Type.groupchat.toString(), toGroupname, ChatroomsDAO.getChatroomName(this, toGroupname));
		mChatKeypad.hide();
		
		audioRecorder = new AudioRecorder();
	}

	private void initThreadList()
	{
		
		// The header's taps go to this activity's onClick, which loads ten more older messages.
		headerView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.older_msg, null, false);
		headerView.setOnClickListener(this);
		
		listView = (ListView)findViewById(R.id.listView);
		// Disabling the scrolling cache and the divider keeps the chat bubbles drawn as laid out
		// while the list scrolls.
		listView.setScrollingCacheEnabled(false);
		listView.setDivider(null);
       
		// Long press on a message opens an action list. Rows whose username is "member_presence"
		// get no menu. Outgoing rows get only the first two actions, so item indices 0, 1 and 2
		// keep the same meaning in both lists.
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(TAG, "Onitem Long click");
				Cursor message = (Cursor) parent.getItemAtPosition(position);
				String username = message.getString(message.getColumnIndex("username"));
				String direction = message.getString(message.getColumnIndex("direction"));
				
				if (!"member_presence".equals(username)) {
					CharSequence[] items = {"Send Private Message", "Copy Message Text", "Block/Unblock"};
					if ("outgoing".equals(direction)) {
						items = new CharSequence[] {"Send Private Message", "Copy Message Text"};
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							if (item == 0) {
					    		// The private chat target is the room address plus "/" plus the
					    		// sender's username from the row.
					    		Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
					    		String username = cursor.getString(cursor.getColumnIndex("username"));
					    		
					    		Intent intent = new Intent(ChatroomConversationActivity.this, PrivateConversationActivity.class);
								intent.putExtra("username", toGroupname + "/" + username);
								startActivity(intent);
							} else if (item == 1) {
								ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
								Cursor message = (Cursor) parent.getItemAtPosition(position);
								if(message!=null){
									clipboard.setText(message.getString(message.getColumnIndex("body")));
								}
							} else if (item == 2) {
								Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
					    		String group_jid = cursor.getString(cursor.getColumnIndex("jid"));
					    		String username = cursor.getString(cursor.getColumnIndex("username"));
					    		// Toggles blocking: a blocked participant is stored with an empty
					    		// value, any other with "blocked".
					    		String setBlocked = ChatroomParticipantsDAO.isBlocked(getApplicationContext(), group_jid, username) ? "" : "blocked";
					    		ChatroomParticipantsDAO.setParticipantBlocked(getApplicationContext(), group_jid, username, setBlocked);
							}
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
				// Returning true uses up the long press so no item click follows it.
				return true;
			}
		});
		
		// A room address with a "/" part is cut to the part before it, so "a/b" queries room "a".
		if(toGroupname != null && toGroupname.contains("/")){
			msgCursor =  ChatroomMessagesDAO.queryMessage(this , toGroupname.split("/")[0] , "sampleuser" + IMConstants.IM_SUFFIX , size);
		}else{
			msgCursor =  ChatroomMessagesDAO.queryMessage(this , toGroupname , "sampleuser" + IMConstants.IM_SUFFIX , size);
		}
		// size now matches the rows actually loaded, which may be fewer than 10 in a young room.
		size = msgCursor.getCount();
		
		messageAdapter = new ChatroomMessageAdapter(this, getLayoutInflater(), msgCursor);
		
		// Footer shows the typing bubble; mChatStateReceiver switches it on and off.
		footerView = inflater.inflate(R.layout.chat_notification_bubble, null, false);
		listView.addFooterView(footerView);
		
		// At least 10 loaded rows means older messages may exist, so the header is offered; it
		// must be added before setAdapter.
		if(messageAdapter.getCount() >= 10 && listView.getHeaderViewsCount() == 0){
			listView.addHeaderView(headerView);
		}
		listView.setAdapter(messageAdapter);
		// Stacking from the bottom keeps the newest messages in view when the list first shows.
		listView.setStackFromBottom(true);
		


		// Runs on every change under the messages URI. It counts all messages of the room and
		// keeps maxSize as the last total seen. Example: with size 10 and maxSize 50, one new
		// message gives a total of 51, so size becomes 11 and maxSize 51; the window keeps the
		// rows shown before plus the new one. On the first call, or after the total shrinks,
		// maxSize is reset to the total and size does not grow.
		msgObserver = new ContentObserver(new Handler()) {
			public void onChange(boolean selfChange) {
				String bareRoom = toGroupname != null ? toGroupname.split("/")[0] : null;
				Cursor msgCursorDummy =  ChatroomMessagesDAO.queryMessage(ChatroomConversationActivity.this , bareRoom , "sampleuser" + IMConstants.IM_SUFFIX);
				int sizedummy = msgCursorDummy.getCount();
				if(maxSize == 0 || maxSize>sizedummy) {
					maxSize = sizedummy;
				}
				if(sizedummy > maxSize){
					size+=(sizedummy - maxSize);
					maxSize = sizedummy;
				}else if(size == 0){
					size = 10;
				}
				
				// The header shows only while the room holds more messages than the window.
				if(sizedummy > size ) {
					headerView.setVisibility(View.VISIBLE);
				}else {
					headerView.setVisibility(View.GONE);
				}
				msgCursorDummy.close();
				Cursor msgCursor =  ChatroomMessagesDAO.queryMessage(ChatroomConversationActivity.this , bareRoom , "sampleuser" + IMConstants.IM_SUFFIX , size);
				boolean scrollToBottom = false;
				// Auto-scroll happens only when the new row count equals the list's last visible
				// position, a position that also counts header and footer rows.
				if (msgCursor.getCount() == listView.getLastVisiblePosition()) {
					scrollToBottom = true;
				}
				Log.d("rar", "listView.getLastVisiblePosition():" + listView.getLastVisiblePosition());
				Log.d("rar", "messageAdapter.getCount():" + messageAdapter.getCount());
				Log.d("rar", "size:" + size);
				messageAdapter.changeCursor(msgCursor);
				messageAdapter.notifyDataSetChanged();
				if (scrollToBottom) listView.smoothScrollToPosition(messageAdapter.getCount());
			}
		};
		// Passing true for descendants makes this observer fire for changes to any row URI under
		// the provider, not only to the base URI.
		getContentResolver().registerContentObserver(ChatroomMessagesProvider.CONTENT_URI, true, msgObserver);
		
		// Refreshes the title whenever any chatroom row changes, so a renamed room shows its new
		// name.
		grpObserver = new ContentObserver(new Handler()) {
			public void onChange(boolean selfChange) {
				if(toGroupname!=null){
					String nickname =  ChatroomsDAO.getChatroomName(ChatroomConversationActivity.this, toGroupname);
				   ((TextView)findViewById(R.id.title)).setText(nickname);
				}
			}
		};
		getContentResolver().registerContentObserver(ChatroomsProvider.CONTENT_URI, true, grpObserver);
		
		// Download progress broadcasts carry a key and an int value, 0 if the value is missing;
		// both go to the adapter for the matching row.
		attachmentDownloadReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String key = intent.getStringExtra("com.elvitro.heyu.services.FileDownloadService.PROGRESS_UPDATE_KEY");
				Integer value = intent.getIntExtra("com.elvitro.heyu.services.FileDownloadService.PROGRESS_UPDATE_VALUE", 0);
				messageAdapter.onAttachmentProgressUpdate(key, value);;
			}			
		};
		
		IntentFilter attachmentFilter = new IntentFilter();
		attachmentFilter.addAction("com.elvitro.heyu.services.FileDownloadService.PROGRESS_UPDATE");
		registerReceiver(attachmentDownloadReceiver, attachmentFilter);
		
				
		attachmentUploadReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{	
				String key = intent.getStringExtra("com.elvitro.heyu.services.FileUploadService.PROGRESS_UPDATE_KEY");
				Integer value = intent.getIntExtra("com.elvitro.heyu.services.FileUploadService.PROGRESS_UPDATE_VALUE", 0);

				messageAdapter.onAttachmentProgressUpdate(key, value);
				
				Log.d(TAG, "progresS: " + key + " : " + value);
			}
		};
		
		IntentFilter attachmentUploadFilter = new IntentFilter();
		attachmentUploadFilter.addAction("com.elvitro.heyu.services.FileUploadService.PROGRESS_UPDATE");
		registerReceiver(attachmentUploadReceiver, attachmentUploadFilter);
		
		// Audio progress broadcasts carry a key, a duration string and a playing flag, which the
		// adapter uses to update the matching voice message.
		audioProgressReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) {
					String key = intent.getStringExtra("com.elvitro.heyu.services.AudioProgressService.AUDIO_PROGRESS_KEY");
					String duration = intent.getStringExtra("com.elvitro.heyu.service.AudioProgressService.DURATION");
					boolean isPlaying = intent.getBooleanExtra("com.elvitro.heyu.service.AudioProgressService.IS_PLAYING", false);
					
					Log.d(TAG, ">>>RUN");
				
					messageAdapter.updateAudioDuration(key, duration, isPlaying);
				
			}
		};
		
		IntentFilter audioProgressFilter = new IntentFilter();
		audioProgressFilter.addAction("com.elvitro.heyu.services.AudioProgressService.AUDIO_PROGRESS");
		registerReceiver(audioProgressReceiver, audioProgressFilter);
	}
	
	/**
	 * Wires the header, attachment buttons, send button, voice recording and compose field; must
	 * run before the keypad is set up in onCreate, which needs the compose field.
	 */
	private void initViews()
	{
		chatLinearLayout = (LinearLayout) findViewById(R.id.chatLinearLayout);
		talkRelativeLayout = (RelativeLayout) findViewById(R.id.talkLayout);
		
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

		// The title comes from the stored room name; with no room the activity sets a placeholder
		// title and finishes.
		if(toGroupname!=null){
		   String nickname =  ChatroomsDAO.getChatroomName(this, toGroupname);
		   ((TextView)findViewById(R.id.title)).setText(nickname);
		}else{
			((TextView)findViewById(R.id.title)).setText("Imakuni!?");
			finish();
		}
		
		// Library
		findViewById(R.id.media).setOnClickListener(new View.OnClickListener() {
			// Each picker hides the attachment panel first so it is closed when the user returns.
			public void onClick(View v) {
				attachmentView.setVisibility(View.GONE);
				 Intent i = new Intent(
	                        Intent.ACTION_PICK,
	                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	 
	                startActivityForResult(i, RESULT_LOAD_IMAGE);	
			}
		});
		
		findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				ContentValues values = new ContentValues();
			    // The current time in milliseconds becomes the title of a new MediaStore image
			    // row, and the camera writes into that row's URI through EXTRA_OUTPUT. The camera
			    // result handler reads path and title back from mImageUri.
			    String timemillis = ""+System.currentTimeMillis();
			    values.put(MediaStore.Images.Media.TITLE, timemillis);
				try{
					//Save taken picture on memory or sd card
					attachmentView.setVisibility(View.GONE);
				    mImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
					startActivityForResult(cameraIntent, CAMERA_REQUEST); 
				}catch(Exception e){
					  e.printStackTrace();
					  Toast.makeText(getApplicationContext(), "No external storage found!", Toast.LENGTH_LONG).show();
				} 
			}
		});
		
		findViewById(R.id.contact).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attachmentView.setVisibility(View.GONE);
	            Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	            startActivityForResult(contactIntent, CONTACT_REQUEST);
			}
		});		
		
		findViewById(R.id.location).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attachmentView.setVisibility(View.GONE);
				Intent locIntent = new Intent(getApplicationContext(), ShareLocationActivity.class);
				startActivityForResult(locIntent, LOCATION_REQUEST);
			}
		});
        
        
        mSendButton = (Button) findViewById(R.id.sendMessage);

        
        // A long press on send switches to voice mode: the compose bar hides and the talk area
        // shows. Touch down on the talk area starts recording and the dialog; touch up stops
        // recording and uploads the clip to the room.
        mSendButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				chatLinearLayout.setVisibility(LinearLayout.GONE);
				TextView text = (TextView) talkRelativeLayout.findViewById(R.id.textView5);
				text.setText("Hold to start recording");
				ImageView image = (ImageView) talkRelativeLayout.findViewById(R.id.icon_voice);
				image.setBackgroundResource(R.drawable.icon_voice);
				talkRelativeLayout.setVisibility(RelativeLayout.VISIBLE);
				talkRelativeLayout.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							chickRecordDialog  = new Dialog(ChatroomConversationActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
					 		chickRecordDialog.setContentView(R.layout.chick_record_dialog);
					 		chickRecordDialog.setOnDismissListener(new OnDismissListener() {	
								@Override
								public void onDismiss(DialogInterface dialog) {
									talkRelativeLayout.setVisibility(RelativeLayout.GONE);
									chatLinearLayout.setVisibility(LinearLayout.VISIBLE);
									audioRecorder.stopRecording();
			                    	audioRecorder.release();
								}
							});
					 		
					 		Window window = chickRecordDialog.getWindow();
							window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							window.setGravity(Gravity.CENTER);
							ImageView chicken = (ImageView) chickRecordDialog.findViewById(R.id.imageView1);
							final AnimationDrawable animDrawable = (AnimationDrawable) chicken.getDrawable();
							// The frame animation is started in a posted runnable so it begins
							// after the image view is attached to a window; starting it earlier
							// may not animate.
							chicken.post(new Runnable() {
								 public void run() {
										 animDrawable.start();  // start the animation
						             }
						         });
							Chronometer stopWatch = (Chronometer) chickRecordDialog.findViewById(R.id.chronometer1);
							
							chickRecordDialog.show();
							stopWatch.start();
							
							audioRecorder.startRecording();
							
							TextView text = (TextView) talkRelativeLayout.findViewById(R.id.textView5);
							text.setText("release to send");
							ImageView image = (ImageView) talkRelativeLayout.findViewById(R.id.icon_voice);
							image.setBackgroundResource(R.drawable.icon_voice_hold);
						}else if(event.getAction() == MotionEvent.ACTION_UP){
							if(chickRecordDialog!=null){
								chickRecordDialog.dismiss();
							}
							
							// stopRecording returns the path of the recorded file, which becomes
							// the upload's local URL and the message row's attachment.
							audioFile = audioRecorder.stopRecording();
							
							if(toGroupname==null){
								chatLinearLayout.setVisibility(LinearLayout.VISIBLE);
								talkRelativeLayout.setVisibility(RelativeLayout.GONE);
							}else{
						        // The upload target is the room's local part plus the chatroom
						        // suffix: for "abc@x" it is "abc" followed by IM_CHATROOM_SUFFIX.
						        final String to = toGroupname.split("@")[0] + IMConstants.IM_CHATROOM_SUFFIX;
								// A fresh Smack Message supplies a unique packet id that keys both
								// the database row and the upload progress entry.
								final String packetId = new Message().getPacketID();
								final String username = ((BabbleIMApplication) getApplication()).getUsername();
								final String mimeType = AttachmentUtil.getMimeType(audioFile);
								
								Intent uploadIntent = new Intent(ChatroomConversationActivity.this, FileUploadService.class);
								uploadIntent.putExtra(FileUploadService.MIME_TYPE, mimeType);
								uploadIntent.putExtra(FileUploadService.USERNAME, username);
								uploadIntent.putExtra(FileUploadService.PASSWORD, ((BabbleIMApplication)getApplication()).getPassword());
								uploadIntent.putExtra(FileUploadService.LOCAL_URL, audioFile);
								uploadIntent.putExtra(FileUploadService.CHAT_TYPE, Message.Type.groupchat.toString());
								uploadIntent.putExtra(FileUploadService.OWNER_ID, to);
								uploadIntent.putExtra(FileUploadService.PACKETID, packetId);
								
								chatLinearLayout.setVisibility(LinearLayout.VISIBLE);
								talkRelativeLayout.setVisibility(RelativeLayout.GONE);
								
								// Progress for this packet starts at 0 before the upload service
								// is started.
								FileAttachmentManager.UPLOADMAP.put(packetId, 0);
								
								Log.i(TAG, "inserting cam pic " + packetId);
								
								// The outgoing row is inserted in "uploading" state before the
								// service is started, both on a worker thread, so the row is there
								// before the upload begins.
								new AsyncTask<String, String, String>() {
									@Override
									protected String doInBackground(String... params) {
										ChatroomMessagesDAO.insertMessage(ChatroomConversationActivity.this, packetId, to, username, "", "", "outgoing", 
												String.valueOf(System.currentTimeMillis()), mimeType, "", audioFile, "uploading");
										startService(uploadIntent);
										return null;
									}
								}.execute((String[]) null);
							}
						}
						// Returning true uses up every touch on the talk area so the down and up
						// events both reach this listener.
						return true;
					}
				});
				// Returning true from the long press keeps the send click from firing as well.
				return true;
			}
		});
        
        mSendButton.setOnClickListener(new MsgOnClickListener());

        mComposeMessageEditText = (EditText) findViewById(R.id.editText1);
        
        // Set filter for limiting composed message length to MAX_COMPOSE_MESSAGE_LENGTH
       
        InputFilter[] composeMessageFilterArray = new InputFilter[1];
        composeMessageFilterArray[0] = new InputFilter.LengthFilter(MAX_COMPOSE_MESSAGE_LENGTH);
        mComposeMessageEditText.setFilters(composeMessageFilterArray);

        mComposeMessageEditText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mChatKeypad.hide();
				attachmentView.setVisibility(View.GONE);
			}
        });
        
        // Emoji codes are turned into image spans as text changes: the start and count saved in
        // beforeTextChanged tell EmojiUtil which stretch of the edited text to convert.
        mComposeMessageEditText.addTextChangedListener(new TextWatcher() {
        	int start;
        	int count;
        	
        	@Override
        	public void afterTextChanged(Editable textArea) {
        		String text = textArea.toString();
        		
        		if (!text.equals("") && !mSendButton.isEnabled()) {
        			mSendButton.setEnabled(true);
        		} else if (text.equals("") && mSendButton.isEnabled()) {
        			mSendButton.setEnabled(true);
        		}

        		Log.d(TAG, "afterTextChanged: " + textArea);
        		
        		EmojiUtil.setSpannableEmojiText(getApplicationContext(), textArea, start, count);
        	}

        	@Override
        	public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        		this.start = start;
        		this.count = count;
        		
        		Log.d(TAG, "beforeTextchanged " + s + ", start: " + start + ", before:" + before + ", count: " + count);
        	}

        	@Override
        	public void onTextChanged(CharSequence s, int start, int before, int count) {
        		Log.d(TAG, "onTextchanged " + s + ", start: " + start + ", before:" + before + ", count: " + count);

        		if (s.length() > 0) {
        				
				}
        	}
        });
        //list participants
        findViewById(R.id.header).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Opens the participant list with the room and the owner flag; a RESULT_OK reply
				// closes this conversation through onActivityResult.
				Intent intent = new Intent(ChatroomConversationActivity.this, ChatParticipantsListActivity.class);
				intent.putExtra("groupname", toGroupname);
				intent.putExtra("is_owner", isOwner);
				ChatroomConversationActivity.this.startActivityForResult(intent, LOAD_PARTICIPANTS);
				
			}
		});
        // Touching the field closes the emoji keypad and the attachment panel; returning false
        // lets the EditText still take focus and place the cursor.
        mComposeMessageEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.i(TAG, "input click!");
				mChatKeypad.hide();
                attachmentView.setVisibility(View.GONE);
				return false;
			}
        });
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			// Hands the room back to the chat room manager as idle, the reverse of removeIdleRoom
			// in onServiceConnected.
			if (mIMServiceManager != null) mIMServiceManager.getChatRoomManager().addIdleRomm(toGroupname);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		unbindService(mServiceConnection);
		unregisterReceiver(mChatStateReceiver);
		unregisterReceiver(mKickReceiver);
		unregisterReceiver(mLeftRoomReceiver);
		unregisterReceiver(attachmentDownloadReceiver);
		unregisterReceiver(attachmentUploadReceiver);
		unregisterReceiver(audioProgressReceiver);
		
		getContentResolver().unregisterContentObserver(grpObserver);
		getContentResolver().unregisterContentObserver(msgObserver);
		
		// Lets the adapter release its own resources after the observers that feed it are gone.
		messageAdapter.flush();
	}
	
	/**
	 * Once the service binds: the room becomes the active message thread, the kill switch is
	 * turned off, the nickname prompt opens if the room is not joined, and the room is removed
	 * from the idle list. A RemoteException stops the remaining steps.
	 */
	ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mIMServiceManager = IMServiceInterface.Stub.asInterface(service);
			try {
				IMMessageInterface manager = mIMServiceManager.getMessageManager();
				if (manager != null) manager.setActiveThread(toGroupname);
				
				IMConnectionInterface connectionManager = mIMServiceManager.getConnectionManager();
				if (connectionManager != null) connectionManager.turnOffKillSwitch();
				
				// Ask for a nickname and join again if we are not in the room
				if (mIMServiceManager.getChatRoomManager() != null) {
					if (toGroupname != null && !mIMServiceManager.getChatRoomManager().isJoined(toGroupname)) {
						displayNicknameDialog();
					}
					mIMServiceManager.getChatRoomManager().removeIdleRoom(toGroupname);
				}
				
				// The edit button is only wired once a room is known and the service is bound.
				if(toGroupname!=null) populateMenus();				
			} catch (RemoteException e) {
				Log.d(TAG, "Warning Active thread not set");
				e.printStackTrace();
			}
		}
	};
	
    @Override
    protected void onResume() {
        super.onResume();
        
        ChatroomMessagesDAO.markAllRead(getApplicationContext(), toGroupname);
        
    	try {
			if (mIMServiceManager != null && mIMServiceManager.getMessageManager() !=null) {
				mIMServiceManager.getMessageManager().setActiveThread(toGroupname);
			}
		} catch (RemoteException e) {
			Log.d(TAG, "Warning Active thread not set");
			e.printStackTrace();
		}
    }
    
	@Override
	protected void onPause() {
		super.onPause();
		
		// Dismiss the progress dialog when paused
		if (dialog != null) {
			dialog.dismiss();
		}
		
		// Dismiss all media if active
		if (audioRecorder != null) audioRecorder.release();
		
		// Sends the paused chat state only when a composing state was the last one sent.
		if (isComposing) {
			isComposingState(false);
		}
		
		try {
			if (mIMServiceManager!=null && mIMServiceManager.getMessageManager() != null) {
				// Clears the active thread so messages for this room are treated as not on screen
				// while paused.
				mIMServiceManager.getMessageManager().setActiveThread(null);
			}
		} catch (RemoteException e) {
			Log.d(TAG, "Warning Active thread not unset");
			e.printStackTrace();
		}
		
		// Restricting the stop-audio broadcast to this package keeps other apps from receiving it.
		Intent stopAudioIntent = new Intent("com.elvitro.heyu.service.AudionProgressService.STOP_AUDIO");
		stopAudioIntent.setPackage(getPackageName());
		sendBroadcast(stopAudioIntent);
	}
	
	/**
	 * Records the flag and sends the room chat state code 1 for composing or 2 for paused; nothing
	 * is sent without a room or a bound message manager.
	 */
	private void isComposingState(boolean isComposing) {
		this.isComposing = isComposing;
		if (isComposing) {
			try {
				if(toGroupname!=null && mIMServiceManager != null && mIMServiceManager.getMessageManager() !=null){
					mIMServiceManager.getMessageManager().sendChatState(toGroupname, 1);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			try {
				if(toGroupname!=null && mIMServiceManager != null && mIMServiceManager.getMessageManager() !=null){
					mIMServiceManager.getMessageManager().sendChatState(toGroupname, 2);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

			
	private void populateMenus(){
		// The edit button routes to this activity's onClick, which opens EditMUCActivity for the
		// room.
		overFlowMenuButton = findViewById(R.id.editButton);
		overFlowMenuButton.setOnClickListener(this);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu newMenu){
		if(overFlowMenu != null && overFlowMenuLayout != null && overFlowMenuButton != null){
			OverFlowMenuUtil.showMenu(overFlowMenu, overFlowMenuLayout, overFlowMenuButton);
		}
		return false;
	}
	
	@Override
	public void onBackPressed(){
		if(mChatKeypad.isShown()){
			mChatKeypad.hide();
		}else if (talkRelativeLayout.isShown()) {
			talkRelativeLayout.setVisibility(RelativeLayout.GONE);
			chatLinearLayout.setVisibility(LinearLayout.VISIBLE);
		}else if(attachmentView.getVisibility() == View.VISIBLE){
			attachmentView.setVisibility(View.GONE);
		}else{
			super.onBackPressed();
		}
	}
	
	// Broadcast receiver for get chat state
    BroadcastReceiver mChatStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (IMBroadcastContants.IM_CURRENT_THREAD_COMPOSING.equals(intent.getAction())) {
				footerView.setVisibility(View.VISIBLE);
			}else if (IMBroadcastContants.IM_CURRENT_THREAD_PAUSED.equals(intent.getAction())) {
				footerView.setVisibility(View.GONE);
			}
		}
	};
	
    // Broadcast receiver to check disconnect request
	BroadcastReceiver mKickReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Toast.makeText(ChatroomConversationActivity.this, "Disconnected from Server", Toast.LENGTH_SHORT).show();
			finish();
		}
	};
    
    // Broadcast receiver for leaving the room
	BroadcastReceiver mLeftRoomReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			displayNicknameDialog();
		}
	};

	/**
	 * Created with the field, so it exists before onCreate calls initKeypad.
	 */
	private ChatKeypad mChatKeypad = new ChatKeypad();

	

	ContentObserver msgObserver;

	/**
	 * Last total message count seen by msgObserver; 0 means no total has been seen yet.
	 */
	int maxSize;

	ContentObserver grpObserver;
    /**
     * Inserts the tapped emoji's unicode at the cursor, or in place of the selection, while the
     * field holds fewer than 160 characters. With no selection the cursor is first moved to the
     * end. Example: "abc" with a backward selection from 3 to 1 and a one-character emoji gives
     * "aX" of length 2; start 3 is clamped to 1 and the cursor lands at 2.
     */
    class EmojiGridViewItemClickListener implements OnItemClickListener
    {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Can send maximum of 160 characters
			if (mComposeMessageEditText.length() < 160) {
				String unicode = EmojiUtil.getEmojiUnicode((String)view.getTag());
				
				if (mComposeMessageEditText.getSelectionStart() == -1) {
					mComposeMessageEditText.setSelection(mComposeMessageEditText.length());
				}
				
				int start = mComposeMessageEditText.getSelectionStart();
				int end = mComposeMessageEditText.getSelectionEnd();
				if (start != end) {
					mComposeMessageEditText.getText().replace(Math.min(start, end), Math.max(start, end), unicode, 0, unicode.length());
					
					int length = mComposeMessageEditText.length();
					if (start > length - 1) start = length - 1;
					mComposeMessageEditText.setSelection(start + 1);
				} else {
					mComposeMessageEditText.getText().replace(start, end, unicode, 0, unicode.length());
					mComposeMessageEditText.setSelection(start + 1);
				}
			}
		}
    }
		
    /**
     * Sends only non-blank text while the service, room and connection manager are present. The
     * untrimmed text goes to the room with its display name, then the field is cleared; a
     * RemoteException leaves the text in place.
     */
    private class MsgOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				if (mComposeMessageEditText.getText().toString().trim().length() > 0 && mIMServiceManager != null && toGroupname != null && mIMServiceManager.getConnectionManager() != null) {
					String message = mComposeMessageEditText.getText().toString();
					Log.i(TAG, "sending MULTIUSER msg " + message);
					String displayName = ChatroomsDAO.getChatroomName(ChatroomConversationActivity.this, toGroupname);
					mIMServiceManager.getChatRoomManager().sendMessage(toGroupname, message, displayName);

					// Clear the compose message field
					mComposeMessageEditText.setText("");
				}
				
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
    }

   
    /**
     * Joins the room off the main thread. args[0] is the room and args[1] the nickname. It returns
     * null on success or an error message. A missing service binding also returns null, which
     * onPostExecute treats the same as success.
     */
    private class AsyncJoinGroup extends AsyncTask<String, Void, String>
	{	
		@Override
		protected void onPreExecute() {
			// The dialog is kept in the activity's field so onPause can dismiss it if the user
			// leaves mid-join.
			dialog = new ProgressDialog(ChatroomConversationActivity.this);
			dialog.setMessage("Joining group...");
			dialog.show();
		}
		
		@Override
		protected String doInBackground(String... args) {
			Log.i(TAG, "joining group...");
			
			String result = null;
			String nickname = args[1];
			String to = args[0];
			
			try {
				if (mIMServiceManager == null) {
					result = null;
				} else if (mIMServiceManager.getConnectionManager() == null || !mIMServiceManager.getConnectionManager().isConnected()) {
					result = "No Internet connection. Please try again.";
				} else {
					// joinRoom returns null on success; the room's timestamp is then updated with
					// the current time in milliseconds.
					result = mIMServiceManager.getChatRoomManager().joinRoom(nickname, to);
					if(result == null){
						ChatroomsDAO.updateChatroom(getApplicationContext(), toGroupname, System.currentTimeMillis()+"");
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				result = "Unable to join room";
			} catch (NullPointerException e) {
				e.printStackTrace();
				result = "Unable to join room";
			}

			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			
			if (result == null) {
				Log.i(TAG, "Join Successful");
			} else {
				Toast.makeText(ChatroomConversationActivity.this, result, Toast.LENGTH_LONG).show();
				// A failed join shows the reason and reopens the prompt, so the user retries until
				// the join succeeds or cancels.
				displayNicknameDialog();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.equals(headerView)) {	
			if (toGroupname != null) { 
				// Asks for ten more rows than are shown. Example: with size 10 and 25 messages,
				// the counts go 20, then 25; the next tap asks for 35, gets 25 again, equal to
				// size, so the cursor is closed and the header hidden.
				msgCursor =  ChatroomMessagesDAO.queryMessage(getApplicationContext() , toGroupname.split("/")[0] , "sampleuser" + IMConstants.IM_SUFFIX , size + 10);
				if (size == msgCursor.getCount()) {
					msgCursor.close();
					headerView.setVisibility(View.GONE);
				} else {
					headerView.setVisibility(View.VISIBLE);
					size = msgCursor.getCount();
					messageAdapter.changeCursor(msgCursor);
					messageAdapter.notifyDataSetChanged();	
				}
			}
		} else if (v.equals(overFlowMenuButton)) {
			Intent intent = new Intent(this, EditMUCActivity.class);
			intent.putExtra("username", toGroupname);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(mImageUri != null)
			outState.putString("cameraImageUri", mImageUri.toString());
	}
	 
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		if(savedInstanceState.containsKey("cameraImageUri")) {
			mImageUri = Uri.parse(savedInstanceState.getString("cameraImageUri"));
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data)
	    {
	        Uri selectedImage = data.getData();
	        // The gallery result is resolved to a file path and MIME type through MediaStore.
	        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE};

	        Cursor cursor = getContentResolver().query(selectedImage, projection, null, null, null);
	        if (cursor != null) {
	        	cursor.moveToFirst();
	        
        	 	// Both columns are read before closing the cursor; the result is only used when a
        	 	// room is known.
        	 	final String mimetype = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
     		
        	 	int columnIndex = cursor.getColumnIndex(projection[0]);
        		final String path = cursor.getString(columnIndex);
 	            cursor.close();
	            
	            if(toGroupname!=null){
	            	 final String to = toGroupname.split("@")[0] + IMConstants.IM_CHATROOM_SUFFIX;
		     		 final String packetId = new Message().getPacketID();
		     		 final String username = ((BabbleIMApplication) getApplication()).getUsername();	     		 
		     		 
		     		 Intent uploadIntent = new Intent(this, FileUploadService.class);
		     		 uploadIntent.putExtra(FileUploadService.MIME_TYPE, mimetype);
		     		 uploadIntent.putExtra(FileUploadService.USERNAME, username);
		     		 uploadIntent.putExtra(FileUploadService.PASSWORD, ((BabbleIMApplication)getApplication()).getPassword());
		     		 uploadIntent.putExtra(FileUploadService.LOCAL_URL, path);
		     		 uploadIntent.putExtra(FileUploadService.PACKETID, packetId);
		     		 uploadIntent.putExtra(FileUploadService.CHAT_TYPE, Message.Type.groupchat.toString());
		     		 uploadIntent.putExtra(FileUploadService.OWNER_ID, to);
		     		 uploadIntent.putExtra(FileUploadService.PACKETID, packetId);
		     		 
		     		 // As with voice clips, progress starts at 0 and the row is inserted before
		     		 // the upload service starts, both on a worker thread.
		     		 FileAttachmentManager.UPLOADMAP.put(packetId, 0);
		     		new AsyncTask<String, String, String>() {
						@Override
						protected String doInBackground(String... params) {
							ChatroomMessagesDAO.insertMessage(ChatroomConversationActivity.this, packetId, to, username, "", "", "outgoing", 
									String.valueOf(System.currentTimeMillis()), mimetype, "", path, "uploading");
							startService(uploadIntent);
							return null;
						}
					}.execute((String[]) null);
               
	            }
	        }
	    }else if(requestCode == CAMERA_REQUEST && resultCode == RESULT_OK){
	    	Log.i(TAG, "Camera request");
	    	
	    	String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.TITLE};
	    	
	    	// Reads back the row created before launching the camera, so mImageUri must have
	    	// survived any recreation.
	    	Cursor cursor = getContentResolver().query(mImageUri, projection, null, null, null);

	        if (cursor != null) {
	        	cursor.moveToFirst();
	        
	        	String title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE));
	        	
	        	Log.i(TAG, "title is " + title);
	        	
        	 	int columnIndex = cursor.getColumnIndex(projection[0]);
        		final String path = cursor.getString(columnIndex);
 	            
        		Log.i(TAG, "path is " + path);
        		
        		// The camera's MIME type is worked out from the file path, not read from the
        		// MediaStore column.
        		final String mimetype = AttachmentUtil.getMimeType(path);
        		
 	            cursor.close();
	            
	            if (toGroupname!=null) {
		     		 final String to = toGroupname.split("@")[0] + IMConstants.IM_CHATROOM_SUFFIX;
			     	 final String packetId = new Message().getPacketID();

			     	 final String username = ((BabbleIMApplication) getApplication()).getUsername();
		     		 
		     		 Intent uploadIntent = new Intent(this, FileUploadService.class);
		     		 uploadIntent.putExtra(FileUploadService.MIME_TYPE, mimetype);
		     		 uploadIntent.putExtra(FileUploadService.USERNAME, username);
		     		 uploadIntent.putExtra(FileUploadService.PASSWORD, ((BabbleIMApplication)getApplication()).getPassword());
		     		 uploadIntent.putExtra(FileUploadService.LOCAL_URL, path);
		     		 uploadIntent.putExtra(FileUploadService.CHAT_TYPE, Message.Type.groupchat.toString());
		     		 uploadIntent.putExtra(FileUploadService.OWNER_ID, to);
		     		 uploadIntent.putExtra(FileUploadService.PACKETID, packetId);
		     		 
		     		 FileAttachmentManager.UPLOADMAP.put(packetId, 0);
		     		new AsyncTask<String, String, String>() {
						@Override
						protected String doInBackground(String... params) {
							ChatroomMessagesDAO.insertMessage(ChatroomConversationActivity.this, packetId, to, username, "", "", "outgoing", 
									String.valueOf(System.currentTimeMillis()), mimetype, "", path, "uploading");
							startService(uploadIntent);
							return null;
						}
		            }.execute((String[]) null);
	            }
	        }else{
	        	Log.i(TAG, "cursor is null");
	        	Toast.makeText(getApplicationContext(), "Unable to attach picture", Toast.LENGTH_LONG).show();
	        }
	    } else if (requestCode == LOAD_PARTICIPANTS && resultCode == RESULT_OK) {
			// RESULT_OK from the participant list closes this conversation too.
			finish();
	    }else if (requestCode == PICK_CONTACT) {
	    	if (resultCode == RESULT_OK) {
		    	if(data != null){
		    		Uri contactData = data.getData();
		    		Cursor cursor =  getContentResolver().query(contactData, null, null, null, null);
		    		// Uses the picked contact's id and name, then the first phone row of that
		    		// contact.
		    		if (cursor.moveToFirst()) {
		    			
		    			String newId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
		    			String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
		    			
		    		
		    			Log.i("New contact Added","ID of newly added contact is : " + newId + " Name is : " + name);
		    			Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
		                        null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
		                        new String[]{newId}, null);
		    			if(c.moveToFirst()) {
			    			String phoneNumber = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)); 
	
			    			if (phoneNumber != null) {
			    				// Numbers are normalised before matching: "12 34" gets a "+"
			    				// prefix, is formatted, then separators are stripped, giving
			    				// "+1234".
			    				if (!phoneNumber.startsWith("+")) phoneNumber = "+" + phoneNumber;
			    				phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber);
			    				phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
		    				
			    				Log.i(TAG, "phoneNumber is " + phoneNumber);
			    				// The roster entry with this number takes the contact's name; when
			    				// no row is updated, a new roster entry is inserted, with the IM
			    				// suffix added if the number has no "@".
			    				int updateCount = RosterDAO.updateUsername(getApplicationContext(), phoneNumber, name);
		    				if (updateCount == 0) {
		    					if (!phoneNumber.contains("@")) phoneNumber = phoneNumber.concat(IMConstants.IM_SUFFIX);
		    					RosterDAO.insertRoster(getApplicationContext(), phoneNumber, name, null, null);
		    				}
		    				
			    			}
		    			} 
		    			c.close();
		    		}
		    		cursor.close();
		    	}
	    	}else {
	    		Log.i("New contact Added : " , "Canceled to adding new contacts : Not need to update database");
	    	}
	    } else if (requestCode == CONTACT_REQUEST) {
	    	if (resultCode == RESULT_OK) {
		    	Uri contactUri = data.getData();
		    	ContentResolver cr = getContentResolver();
		    	Cursor c = cr.query(contactUri, null, null, null, null);

		    	// Takes only the first phone data row of the picked contact.
		    	if ( c != null && c.moveToFirst() ) {
		    		String contactId = c.getString(c.getColumnIndex(Contacts._ID));
		    		Cursor c2 = cr.query(Data.CONTENT_URI,
		    				new String[]{Phone.DISPLAY_NAME, Phone.NUMBER},
		    				Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'",
		    				new String[] { String.valueOf(contactId) }, 
		    				null);

		    		if ( c2 != null && c2.moveToFirst() ) {
		    			// The vCard body is the display name and number joined by "|".
		    			String body = c2.getString(c2.getColumnIndex(Phone.DISPLAY_NAME)) + 
		    			"|" + 
		    			c2.getString(c2.getColumnIndex(Phone.NUMBER));

		    			// The row is stored as "unsent" with type "text/vcard"; the
		    			// SEND_ATTACHMENT broadcast then tells the service which packet id to send
		    			// as a groupchat message.
		    			Message message = new Message();
		    			ChatroomMessagesDAO.insertMessage(ChatroomConversationActivity.this, message.getPacketID(), toGroupname.split("@")[0] + IMConstants.IM_CHATROOM_SUFFIX, ((BabbleIMApplication) getApplication()).getUsername(), "", 
								body, "outgoing", String.valueOf(System.currentTimeMillis()), "text/vcard", "", 
								"", "unsent");
		    			Log.d(TAG, "Inserted to db");
		    			Intent intent = new Intent(BabbleIMService.SEND_ATTACHMENT);
		    			intent.setPackage(getPackageName());
		    			intent.putExtra(BabbleIMService.ATTACHMENT_CHAT_TYPE, Message.Type.groupchat.toString());
		    			intent.putExtra(BabbleIMService.ATTACHMENT_PACKET_ID, message.getPacketID());
		    			ChatroomConversationActivity.this.sendBroadcast(intent);
		    		}			
		    		c2.close();
		    		
		    	}
		    	c.close();
	    		 
	    	} 	
	    } else if (requestCode == LOCATION_REQUEST && resultCode == RESULT_OK && data != null) {

    		attachmentView.setVisibility(View.GONE);
	    	
    		location = null;
    		// A location chosen in ShareLocationActivity is sent at once; without one, the
    		// device's location is looked up here.
    		Location newLocation = (Location) data.getExtras().get("newLocation");
    		
    		if (newLocation == null) {
    			locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

	    		// Both criteria allow cost and high power; getBestProvider with enabledOnly true
	    		// picks only enabled providers matching fine or coarse accuracy.
	    		Criteria coarseCrit = new Criteria();
	            coarseCrit.setAccuracy(Criteria.ACCURACY_COARSE);
	            coarseCrit.setAltitudeRequired(false);
	            coarseCrit.setBearingRequired(false);
	            coarseCrit.setSpeedRequired(false);
	            coarseCrit.setCostAllowed(true);
	            coarseCrit.setPowerRequirement(Criteria.POWER_HIGH);
	            
	    		Criteria fineCrit = new Criteria();
	            fineCrit.setAccuracy(Criteria.ACCURACY_FINE);
	            fineCrit.setAltitudeRequired(false);
	            fineCrit.setBearingRequired(false);
	            fineCrit.setSpeedRequired(false);
	            fineCrit.setCostAllowed(true);
	            fineCrit.setPowerRequirement(Criteria.POWER_HIGH);
	         
	            Location gpsLastLoc = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	            Location networkLastLoc = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	            Location passiveLastLoc = locManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
	            
	            // Each last-known fix counts only if younger than two minutes. Later providers
	            // replace the choice when their accuracy value is smaller, meaning a tighter
	            // radius. Example: a fresh GPS fix at 30 m and a fresh network fix at 20 m leave
	            // the network fix.
	            if (gpsLastLoc != null && System.currentTimeMillis() - gpsLastLoc.getTime() < OUTDATED_LOCATION_TIME) {
	            	location = gpsLastLoc;
	            }
	            
	            if (networkLastLoc != null && System.currentTimeMillis() - networkLastLoc.getTime() < OUTDATED_LOCATION_TIME) {
	            	if (location == null || (location != null && location.getAccuracy() > networkLastLoc.getAccuracy())) {
	            		location = networkLastLoc;
		            }
	            }
	            
	            if (passiveLastLoc != null && System.currentTimeMillis() - passiveLastLoc.getTime() < OUTDATED_LOCATION_TIME) {
	            	if (location == null || (location != null && location.getAccuracy() > passiveLastLoc.getAccuracy())) {
	            		location = passiveLastLoc;
		            }
	            }
	            
	            if (location != null)
	            	Log.d(TAG, ">>>USING PAST LOCATION FROM " + location.getProvider());
	    		
	            final String fineProvider = locManager.getBestProvider(fineCrit, true);
	            final String coarseProvider = locManager.getBestProvider(coarseCrit, true);
	            
	            Log.d(TAG, ">>>FINE: " + fineProvider + ", COARSE: " + coarseProvider);
	            
	            // Removes the listener from a previous location request before a new one replaces
	            // it, so two listeners never feed the same field.
	            if (locManager != null && locListener != null) {
					locManager.removeUpdates(locListener);
            	}
	            
	            locListener = new LocationListener() {
					
					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {

					}
					
					@Override
					public void onProviderEnabled(String provider) {
						
					}
					
					@Override
					public void onProviderDisabled(String provider) {
						
					}
					
					@Override
					public void onLocationChanged(Location loc) {
						
						// A live update is taken when there is no fix or the current one is over
						// two minutes old. Otherwise it is taken only if its accuracy value is the
						// same or smaller.
						if (location == null || (location != null && System.currentTimeMillis() - location.getTime() > OUTDATED_LOCATION_TIME)) {
							location = loc;
						} else {
							if (location != null) {
								
								if (loc.getAccuracy() <= location.getAccuracy()) {
									location = loc;
									
									Log.d(TAG, ">>>Fresh location");
								} else {
									Log.d(TAG, ">>>Old location");			
								}
							}
						}
						
						Log.d(TAG, ">>>ON LOCATION CHANGED");
					}
				};
							
	            if (fineProvider != null) {
	            	locManager.requestLocationUpdates(fineProvider, MIN_REQUEST_TIME, MIN_REQUEST_DISTANCE, locListener);	
	            }
	            
	            if (coarseProvider != null) {
	            	locManager.requestLocationUpdates(coarseProvider, MIN_REQUEST_TIME, MIN_REQUEST_DISTANCE, locListener);		
	            }

	            // One-shot timer: after 7500 ms it stops the updates and sends whatever fix has
	            // been gathered.
	            final Timer findLocationTimer = new Timer();
	            
	            TimerTask findLocationTask = new TimerTask() {
					
					@Override
					public void run() {

						// Cancelling lets the timer's thread end after this single run.
						findLocationTimer.cancel();
						locManager.removeUpdates(locListener);
						

						Log.d(TAG, ">>>UNREGISTERED LISTENERS");
						
						try {
							// Runs on the timer thread, so the toasts here and in updateLocation
							// are posted to the UI thread.
							updateLocation();
						} catch (RemoteException e) {
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(getApplicationContext(), "Unable to retrieve location", Toast.LENGTH_LONG).show();
								}
							});
							e.printStackTrace();
						}
					}
				};   
				
				Log.d(TAG, ">>>START TIMER");
				               
	            findLocationTimer.schedule(findLocationTask, OUTDATED_LOCATION_TIME / 16);
	    		        
    		} else {
    			location = newLocation;
    			try {
					updateLocation();
				} catch (RemoteException e) {
					Toast.makeText(getApplicationContext(), "Unable to retrieve location", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
    		}
    		 
	    } 
	}
	
	private void updateLocation() throws RemoteException {
    	
		if (location != null && mIMServiceManager.getConnectionManager().isConnected()) {
			Log.d("longlat", ">>>PROVIDER: " + location.getProvider());
			final String body = location.getLatitude() + "," + location.getLongitude();
			Message message = new Message();
			ChatroomMessagesDAO.insertMessage(ChatroomConversationActivity.this, message.getPacketID(), toGroupname.split("@")[0] + IMConstants.IM_CHATROOM_SUFFIX, ((BabbleIMApplication) getApplication()).getUsername(), "", 
					body, "outgoing", String.valueOf(System.currentTimeMillis()), "text/location", "", 
					"", "unsent");
			final String result=message.getPacketID();
			Log.d(TAG, "Inserted to db");
			Intent intent = new Intent(BabbleIMService.SEND_ATTACHMENT);
			intent.setPackage(getPackageName());
			intent.putExtra(BabbleIMService.ATTACHMENT_CHAT_TYPE, Message.Type.groupchat.toString());
			intent.putExtra(BabbleIMService.ATTACHMENT_PACKET_ID, result);
			sendBroadcast(intent);
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), "Location sent.", Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			Log.d("longlat", ">>>NULL location");
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), "Cannot get your location. Please check your location settings", Toast.LENGTH_SHORT).show();
				}
			});
		}
    }
}
