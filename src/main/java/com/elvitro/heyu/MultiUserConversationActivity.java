/*
 * Runs a group conversation screen: it binds to the IM service twice (plain and with the SIP
 * action), lists the group's newest messages through a size-limited MultiUserMessagesDAO cursor,
 * and sends text, voice notes, pictures, contacts and locations to the group. Content observers
 * re-query the list and the title whenever the message, roster or group providers change, and
 * three broadcast receivers push upload, download and audio progress into the adapter. Attachments
 * take one path: insert an outgoing row with status uploading or unsent, then start
 * FileUploadService or broadcast SEND_ATTACHMENT with the same packet id. onResume marks the
 * thread read and active, onPause clears it, and onDestroy unbinds both services and unregisters
 * the receivers and observers made in onCreate.
 */
package com.elvitro.heyu;

import static com.elvitro.heyu.services.constants.IMConstants.IM_GROUP_SUFFIX;
import static com.elvitro.heyu.services.constants.IMConstants.IM_SUFFIX;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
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
import android.media.AudioManager;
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
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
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

import com.elvitro.heyu.adapter.MultiMessageThreadAdapter;
import com.elvitro.heyu.dao.GroupsDAO;
import com.elvitro.heyu.dao.MultiUserMessagesDAO;
import com.elvitro.heyu.dao.NotificationsDAO;
import com.elvitro.heyu.dao.RosterDAO;
import com.elvitro.heyu.provider.GroupsProvider;
import com.elvitro.heyu.provider.MultiUserMessagesProvider;
import com.elvitro.heyu.provider.RosterProvider;
import com.elvitro.heyu.services.BabbleIMService;
import com.elvitro.heyu.services.FileAttachmentManager;
import com.elvitro.heyu.services.FileUploadService;
import com.elvitro.heyu.services.aidls.IMConnectionInterface;
import com.elvitro.heyu.services.aidls.IMMessageInterface;
import com.elvitro.heyu.services.aidls.IMServiceInterface;
import com.elvitro.heyu.services.aidls.SIPServiceInterface;
import com.elvitro.heyu.tools.AudioRecorder;
import com.elvitro.heyu.utilities.AttachmentUtil;
import com.elvitro.heyu.utilities.OverFlowMenuUtil;
import com.elvitro.heyu.utilities.emoji.EmojiUtil;
import com.elvitro.heyu.views.ChatKeypad;
import com.gartevex.connect.Engine;
import com.gartevex.connect.activities.ActivityAV;
import com.gartevex.connect.activities.ActivityTopUp;
import com.gartevex.connect.utils.ConnectUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Message.Type;

/**
 * The activity is its own click listener so the "older messages" header and the overflow button
 * share one onClick, which tells them apart by view identity.
 */
public class MultiUserConversationActivity extends BabbleBaseActivity implements OnClickListener {
	private static final String TAG = MultiUserConversationActivity.class.getSimpleName();
	/**
	 * Request codes for startActivityForResult; onActivityResult branches on them, so all six
	 * values must stay distinct.
	 */
	private static final int RESULT_LOAD_IMAGE = 1;
	private static final int CAMERA_REQUEST = 1888;
	private static final int PICK_CONTACT = 102;
	private static final int CONTACT_REQUEST = 1889;
	private static final int LOCATION_REQUEST = 1890;
	private static final int LOAD_PARTICIPANTS = 2;
	/**
	 * Minimum time in milliseconds and distance in metres between location updates; with 1 and 0
	 * the providers report as often as they can during the short search window.
	 */
	private static final long MIN_REQUEST_TIME = 1;
	private static final float MIN_REQUEST_DISTANCE = 0f;
	/**
	 * 2 * 60 * 1000 = 120000 ms; a last-known or current fix older than this is treated as stale
	 * and replaced.
	 */
	private final static int OUTDATED_LOCATION_TIME = 2 * 60 * 1000;
	/**
	 * Intent extra key that carries the group id into this screen; onClick sends the same literal
	 * key to EditMUCActivity.
	 */
	public static final String TO_GROUPNAME = "username";
	/**
	 * Last chat state passed to isComposingState; onPause only sends the not-composing state when
	 * this is true.
	 */
	boolean isComposing;
	private View headerView;
	View attachmentView;
	/**
	 * Registered in initThreadList and unregistered in onDestroy; each forwards a progress or
	 * duration update to messageAdapter.
	 */
	BroadcastReceiver attachmentDownloadReceiver;
	BroadcastReceiver attachmentUploadReceiver;
	BroadcastReceiver audioProgressReceiver;
	/**
	 * Largest total message count msgObserver has seen; 0 means unset, and the observer resets it
	 * whenever the total shrinks.
	 */
	int maxSize;

	private View footerView;
	private PopupWindow overFlowMenu;
	private View overFlowMenuLayout;
	private View overFlowMenuButton;

	EditText mComposeMessageEditText;
	Button mSendButton;

	private ListView listView;

	private MultiMessageThreadAdapter messageAdapter;

	/**
	 * Cursor first handed to the adapter; onClick replaces it when older messages are loaded,
	 * while msgObserver swaps in its own local cursor instead.
	 */
	private Cursor msgCursor;
	private ContentObserver msgObserver;
	private ContentObserver grpObserver;
	IMServiceInterface mIMServiceManager;
	SIPServiceInterface mSipServiceManager;

	private AudioRecorder audioRecorder;
	/**
	 * Recording dialog created on each press of the talk area; its dismissal restores the text
	 * input and stops the recorder.
	 */
	private Dialog chickRecordDialog;
	private RelativeLayout talkRelativeLayout;
	private LinearLayout chatLinearLayout;
	/**
	 * Local path of the last voice note, returned by AudioRecorder.stopRecording and used as the
	 * upload's local url.
	 */
	String audioFile = "";

	/**
	 * MediaStore row the camera writes into; kept across recreation by onSaveInstanceState so the
	 * CAMERA_REQUEST result can read it back.
	 */
	private Uri mImageUri;
	private String toGroupname;
	/**
	 * How many newest messages the list asks for. It starts at 10, becomes the real row count
	 * after the first query, grows by 10 per header tap and by the number of new rows when
	 * messages arrive.
	 */
	private int size = 10;// initialize size
	/**
	 * Sent to ParticipantsListActivity as is_owner.
	 */
	private boolean isOwner = false;
	/**
	 * Used to receive location updates from a {@link LocationManager}.
	 */
	private LocationListener locListener;
	/**
	 * Tries to capture the current location.
	 */
	private LocationManager locManager;
	/**
	 * The current Location.
	 */
	private Location location;

	LayoutInflater inflater;

	/**
	 * Emoji keypad bound to the compose box in onCreate; hidden whenever the box is clicked or
	 * touched and on resume.
	 */
	private ChatKeypad mChatKeypad = new ChatKeypad();

	// service connection
	ServiceConnection mServiceConnection = new ServiceConnection() {
		// Leaves mIMServiceManager as it is; later callers only guard against null.
		public void onServiceDisconnected(ComponentName name) {
		}

		// Runs on the main thread once the binding arrives, which is after the first onResume, so
		// this is where the group first becomes the active thread. Each manager is skipped if the
		// service returns null, and a RemoteException only logs.
		public void onServiceConnected(ComponentName name, IBinder service) {
			mIMServiceManager = IMServiceInterface.Stub.asInterface(service);
			try {
				IMMessageInterface imMessageManager = mIMServiceManager.getMessageManager();
				if (imMessageManager != null) {
					imMessageManager.setActiveThread(toGroupname);
				}
				IMConnectionInterface imConnectionManager = mIMServiceManager.getConnectionManager();
				if (imConnectionManager != null) {
					imConnectionManager.turnOffKillSwitch();
				}

				// The overflow button is only wired for a real group and only once the service is
				// bound.
				if (toGroupname != null) {
					populateMenus();
				}
			} catch (RemoteException e) {
				Log.d(TAG, "Warning Active thread not set");
				e.printStackTrace();
			}
		}

	};

	/**
	 * Second connection to the same service; its intent carries ACTION_SIP_SERVICE and the
	 * returned binder is read as a SIPServiceInterface, which initConnect later passes to
	 * ConnectUtils.asyncUpdateSipState.
	 */
	ServiceConnection mSipServiceConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG, "onServiceConnected");
			mSipServiceManager = SIPServiceInterface.Stub.asInterface(service);
		}

	};

	/**
	 * Order matters here: toGroupname must be read from the intent before initViews and
	 * initThreadList use it for the title, the query and the observers, and inflater must be set
	 * before initThreadList inflates the footer.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversation_activity);
		// set notifications count zero
		((BabbleIMApplication) getApplicationContext()).clearNotifCount();

		// Giving the panel its own empty click listener makes it clickable, so taps on it are
		// consumed instead of reaching the views beneath.
		attachmentView = findViewById(R.id.attachmentView);
		attachmentView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
			}
		});

		// Toggles the attachment panel, first hiding the soft keyboard if it is active for the
		// compose box.
		findViewById(R.id.addAttachment).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm.isActive(mComposeMessageEditText)) {
					imm.hideSoftInputFromWindow(mComposeMessageEditText.getWindowToken(), 0);
				}
				if (attachmentView.getVisibility() == View.GONE) {
					attachmentView.setVisibility(View.VISIBLE);
				} else {
					attachmentView.setVisibility(View.GONE);
				}
			}
		});
		TextView lastSeen = (TextView) findViewById(R.id.lastSeen);
		lastSeen.setVisibility(View.GONE);

		// With no extras at all, toGroupname stays null and initViews later sets a placeholder
		// title and calls finish.
		Intent intent = getIntent();
		if (intent.getExtras() != null) {
			toGroupname = intent.getExtras().getString(TO_GROUPNAME);
			Log.i(TAG, "toGroupname is " + toGroupname);
			// finish does not return from onCreate, so everything below still runs and must cope
			// with a null group.
			if (toGroupname == null) {
				finish();
			}

			// Removes this group's stored notifications off the main thread.
			new AsyncTask<String, Void, String>() {

				@Override
				protected String doInBackground(String... arg0) {
					NotificationsDAO.deleteJID(getApplicationContext(), toGroupname);
					return null;
				}

			}.execute();
		}

		// startService before bindService keeps the service running after onDestroy unbinds both
		// connections.
		Intent ims = new Intent(this, BabbleIMService.class);
		startService(ims);
		bindService(ims, mServiceConnection, Context.BIND_AUTO_CREATE);
		// The same Intent is reused: the first bind is made without an action and only then is
		// ACTION_SIP_SERVICE set for the second bind.
		ims.setAction(BabbleIMService.ACTION_SIP_SERVICE);
		bindService(ims, mSipServiceConnection, Context.BIND_AUTO_CREATE);

		inflater = getLayoutInflater();
		initViews();
		initThreadList();
		// Must follow initViews, which assigns mComposeMessageEditText; before that the keypad
		// would receive null.
		mChatKeypad.initKeypad(inflater, this, mComposeMessageEditText, Type.vgc.toString(), toGroupname, "");
		audioRecorder = new AudioRecorder();
	}

	/**
	 * Builds the message list, its paging header and footer, and registers the observers and
	 * progress receivers that keep it current; all of these are undone in onDestroy.
	 */
	private void initThreadList() {
		// Row shown above the messages to load older ones; its clicks reach this activity's
		// onClick.
		headerView = ((LayoutInflater) getSystemService("layout_inflater")).inflate(R.layout.older_msg, null, false);
		headerView.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.listView);
		listView.setScrollingCacheEnabled(false);
		listView.setDivider(null);

		// A long press offers Copy, which puts the message body on the clipboard, or Add to
		// contacts, which opens the system contact editor prefilled with the sender.
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
				Log.d(TAG, "Onitem Long click");
				Cursor message = (Cursor) parent.getItemAtPosition(position);

				CharSequence colors[] = new CharSequence[] { "Copy", "Add to contacts" };
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				builder.setItems(colors, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {

						if (item == 0) {
							ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							clipboard.setText(message.getString(message.getColumnIndex("body")));
						} else if (item == 1) {

							// The sender may be stored as a bare number or as a full id: a bare
							// number gets IM_SUFFIX appended only for the roster name lookup,
							// while a full id is cut at '@', so "123@host" puts "123" in the phone
							// field.
							Cursor cur = (Cursor) parent.getAdapter().getItem(position);
							String number = cur.getString(cur.getColumnIndex("username"));
							Intent contactIntent = new Intent(Intent.ACTION_INSERT);
							contactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);

							String displayname;
							if (!number.contains("@")) {
								displayname = RosterDAO.getUsername(getApplicationContext(), number.concat(IM_SUFFIX));
							} else {
								displayname = RosterDAO.getUsername(getApplicationContext(), number);
							}

							if (number.contains("@")) {
								number = number.split("@")[0];
							}

							if (displayname != null) {
								contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, displayname);
							}
							contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
							contactIntent.putExtra("finishActivityOnSaveCompleted", true);
							// Uses PICK_CONTACT so onActivityResult can copy the saved contact's
							// name into the roster; finishActivityOnSaveCompleted returns here
							// right after saving.
							startActivityForResult(contactIntent, PICK_CONTACT);
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();

				return true;
			}
		});


		// A group id may carry a '/' part; only what comes before it keys the query. A null group
		// falls through to the second query with a null key.
		if(toGroupname != null && toGroupname.contains("/"))
			msgCursor = MultiUserMessagesDAO.queryMessage(this, toGroupname.split("/")[0], "antlan"+IM_SUFFIX, size);

		else msgCursor = MultiUserMessagesDAO.queryMessage(this, toGroupname, "antlan"+IM_SUFFIX, size);

		// size now matches the real count, so a thread with 4 messages starts at 4 rather than 10,
		// and a thread with none starts at 0.
		size = msgCursor.getCount();
		messageAdapter = new MultiMessageThreadAdapter(this, getLayoutInflater(), msgCursor);
		// The footer is always added; the header appears only when the first page is full (10 or
		// more rows) and only once.
		footerView = inflater.inflate(R.layout.chat_notification_bubble, null, false);
		listView.addFooterView(footerView);
		if (messageAdapter.getCount() >= 10 && listView.getHeaderViewsCount() == 0)
			listView.addHeaderView(headerView);
		listView.setAdapter(messageAdapter);
		// Stacking from the bottom keeps the newest messages, the last rows of the cursor, in
		// view.
		listView.setStackFromBottom(true);

		// Computed once so every observer callback queries the same key; null when there is no
		// group.
		final String threadKey = toGroupname != null ? toGroupname.split("/")[0] : null;
		// On any change, counts the whole thread, then grows size by the number of new rows so the
		// visible window keeps its older rows and adds the new ones. Example: size 10, maxSize 25,
		// one new message gives 26, so size becomes 11 and maxSize 26.
		msgObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				boolean scrollToBottom = false;
				Cursor msgCursorDummy = MultiUserMessagesDAO.queryMessage(MultiUserConversationActivity.this, threadKey, "antlan"+IM_SUFFIX);
				int sizedummy = msgCursorDummy.getCount();
				// First call or a shrinking total (a deletion) resets maxSize to the total, so no
				// growth is counted for that change.
				if(maxSize == 0 || maxSize > sizedummy)
					maxSize = sizedummy;

				if (sizedummy > maxSize) {
					size = size + (sizedummy - maxSize);
					maxSize = sizedummy;
				} else if (size == 0) {
					size = 10;
				}

				// The header is offered only while the thread holds more rows than are shown.
				if (sizedummy > size)
					headerView.setVisibility(View.VISIBLE);
				else
					headerView.setVisibility(View.GONE);
				// This cursor only served the count, so it is closed before the limited query.
				msgCursorDummy.close();

				// A local cursor handed straight to the adapter; the msgCursor field is not
				// updated here.
				Cursor msgCursor = MultiUserMessagesDAO. queryMessage(MultiUserConversationActivity.this, threadKey, "antlan"+IM_SUFFIX, size);
				// Checked before the swap: when the row count equals the last visible position the
				// user is treated as being at the end of the list, and only then is the list
				// scrolled after the new data is shown.
				if (msgCursor.getCount() == listView.getLastVisiblePosition()) {
					scrollToBottom = true;
				}
				Log.d("rar", "listView.getLastVisiblePosition():" + listView.getLastVisiblePosition());
				Log.d("rar", "messageAdapter.getCount():" + messageAdapter.getCount());
				Log.d("rar", "size:" + size);

				messageAdapter.changeCursor(msgCursor);
				messageAdapter.notifyDataSetChanged();

				if (scrollToBottom) {
					listView.smoothScrollToPosition(messageAdapter.getCount());
				}
			}

		};
		// The same observer listens to messages and to the roster, with descendants included, so
		// roster edits also re-query the list.
		getContentResolver().registerContentObserver(MultiUserMessagesProvider.CONTENT_URI, true, msgObserver);
		getContentResolver().registerContentObserver(RosterProvider.CONTENT_URI, true, msgObserver);

		// Re-reads the group name into the title whenever the groups provider changes.
		grpObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				if (toGroupname != null) {
					String nickname = GroupsDAO.getGroupName(MultiUserConversationActivity.this, toGroupname);
					TextView textView = ((TextView) findViewById(R.id.title));
					textView.setText(nickname);
				}
			}

		};

		getContentResolver().registerContentObserver(GroupsProvider.CONTENT_URI, true, grpObserver);

		// Download and upload progress both reach the adapter through onAttachmentProgressUpdate,
		// keyed by the extra's key; a missing value arrives as 0.
		attachmentDownloadReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				String key = intent.getStringExtra("com.elvitro.heyu.services.FileDownloadService.PROGRESS_UPDATE_KEY");
				Integer value = intent.getIntExtra("com.elvitro.heyu.services.FileDownloadService.PROGRESS_UPDATE_VALUE", 0);
				messageAdapter.onAttachmentProgressUpdate(key, value);
			}
		};
		IntentFilter attachmentFilter = new IntentFilter();
		attachmentFilter.addAction("com.elvitro.heyu.services.FileDownloadService.PROGRESS_UPDATE");
		registerReceiver(attachmentDownloadReceiver, attachmentFilter);

		attachmentUploadReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String key = intent.getStringExtra("com.elvitro.heyu.services.FileUploadService.PROGRESS_UPDATE_KEY");
				Integer value = intent.getIntExtra("com.elvitro.heyu.services.FileUploadService.PROGRESS_UPDATE_VALUE", 0);
				messageAdapter.onAttachmentProgressUpdate(key, value);
				Log.d(TAG, "progresS: " + key + " : " + value);

			}
		};
		IntentFilter attachmentUploadFilter = new IntentFilter();
		attachmentUploadFilter.addAction("com.elvitro.heyu.services.FileUploadService.PROGRESS_UPDATE");
		registerReceiver(attachmentUploadReceiver, attachmentUploadFilter);

		// broadcast receiver for audio seekbar
		audioProgressReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				// Duration and playing state are passed through as sent; a missing playing flag
				// counts as false.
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
	 * Wires every control of the screen. A null group gets a placeholder title and finish; the
	 * listeners are still attached below.
	 */
	private void initViews() {
		chatLinearLayout = (LinearLayout) findViewById(R.id.chatLinearLayout);
		talkRelativeLayout = (RelativeLayout) findViewById(R.id.talkLayout);
		findViewById(R.id.backLayout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MultiUserConversationActivity.this.finish();

			}
		});

		findViewById(R.id.back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MultiUserConversationActivity.this.finish();

			}
		});

		if (toGroupname != null) {
			String nickname = GroupsDAO.getGroupName(this, toGroupname);
			TextView textView = ((TextView) findViewById(R.id.title));
			textView.setText(nickname);

		} else {
			TextView textView = ((TextView) findViewById(R.id.title));
			textView.setText("Imakuni!?");

			finish();
		}

		// Gallery pick; the chosen image comes back to onActivityResult under RESULT_LOAD_IMAGE.
		findViewById(R.id.media).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

				startActivityForResult(i, RESULT_LOAD_IMAGE);
				attachmentView.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.camera).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// An empty MediaStore row titled with the current millis is inserted first and its
				// Uri passed as EXTRA_OUTPUT, so the camera writes into it and onActivityResult
				// reads the photo back through mImageUri rather than the result intent.
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				ContentValues values = new ContentValues();
				String timemillis = "" + System.currentTimeMillis();
				values.put(MediaStore.Images.Media.TITLE, timemillis);

				try {
					mImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

					startActivityForResult(cameraIntent, CAMERA_REQUEST);
					attachmentView.setVisibility(View.GONE);

				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "No external storage found!", Toast.LENGTH_LONG).show();
				}
			}
		});

		findViewById(R.id.contact).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(intent, CONTACT_REQUEST);
				attachmentView.setVisibility(View.GONE);
			}
		});

		// Opens ShareLocationActivity; the panel is hidden only when a successful result comes
		// back.
		findViewById(R.id.location).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent locIntent = new Intent(getApplicationContext(), ShareLocationActivity.class);
				startActivityForResult(locIntent, LOCATION_REQUEST);
			}
		});
		mSendButton = (Button) findViewById(R.id.sendMessage);
		// A long press on send swaps the text row for the hold-to-talk area and installs the touch
		// listener that records while the area is held.
		mSendButton.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				chatLinearLayout.setVisibility(View.GONE);
				((TextView) talkRelativeLayout.findViewById(R.id.textView5)).setText("Hold to start recording");
				((ImageView) talkRelativeLayout.findViewById(R.id.icon_voice)).setBackgroundResource(R.drawable.icon_voice);
				talkRelativeLayout.setVisibility(View.VISIBLE);
				talkRelativeLayout.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Pressing builds a fresh dialog each time, starts its stopwatch and
						// animation, then starts recording and changes the hint to
						// release-to-send.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							chickRecordDialog = new Dialog(MultiUserConversationActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
							chickRecordDialog.setContentView(R.layout.chick_record_dialog);
							// Every dismissal, including the one triggered on release, returns to
							// the text row and stops and releases the recorder.
							chickRecordDialog.setOnDismissListener(new OnDismissListener() {
								
								@Override
								public void onDismiss(DialogInterface arg0) {
									talkRelativeLayout.setVisibility(View.GONE);
									chatLinearLayout.setVisibility(View.VISIBLE);
									audioRecorder.stopRecording();
									audioRecorder.release();
								}
							});
							Window window = chickRecordDialog.getWindow();
							window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							window.setGravity(Gravity.CENTER);

							// Animation drawable
							ImageView chicken = (ImageView) chickRecordDialog.findViewById(R.id.imageView1);
							final AnimationDrawable animDrawable = (AnimationDrawable) chicken.getDrawable();
							// The animation start is posted so it runs after the dialog's view is
							// attached, when an AnimationDrawable can actually start.
							chicken.post(new Runnable() {
								@Override
								public void run() {
									animDrawable.start();
								}
							});
							final Chronometer stopWatch = (Chronometer) chickRecordDialog.findViewById(R.id.chronometer1);

							chickRecordDialog.show();
							stopWatch.start();

							audioRecorder.startRecording();
							((TextView) talkRelativeLayout.findViewById(R.id.textView5)).setText("release to send");
							((ImageView) talkRelativeLayout.findViewById(R.id.icon_voice)).setBackgroundResource(R.drawable.icon_voice_hold);
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							if (chickRecordDialog != null) {
								chickRecordDialog.dismiss();
							}
							// stop
							audioFile = audioRecorder.stopRecording();

							// Without a group the recording is discarded and only the views are
							// restored.
							if (toGroupname == null) {
								chatLinearLayout.setVisibility(View.VISIBLE);
								talkRelativeLayout.setVisibility(View.GONE);
							} else {
								// The group id is rebuilt as its part before '@' plus
								// IM_GROUP_SUFFIX; this same string is both the row's recipient
								// and the upload's OWNER_ID.
								final String to = toGroupname.split("@")[0] + IM_GROUP_SUFFIX;
								final String username = ((BabbleIMApplication) getApplication()).getUsername();
								// A fresh Message only supplies a packet id, which links the
								// database row, the UPLOADMAP entry and the upload request.
								final String packetId = new Message().getPacketID();
								String mimeType = AttachmentUtil.getMimeType(audioFile);

								Intent uploadIntent = new Intent(MultiUserConversationActivity.this, FileUploadService.class);
								uploadIntent.putExtra(FileUploadService.MIME_TYPE, mimeType);
								uploadIntent.putExtra(FileUploadService.USERNAME, username);
								uploadIntent.putExtra(FileUploadService.PASSWORD, ((BabbleIMApplication) getApplication()).getPassword());
								uploadIntent.putExtra(FileUploadService.LOCAL_URL, audioFile);
								uploadIntent.putExtra(FileUploadService.CHAT_TYPE, Type.vgc.toString());
								uploadIntent.putExtra(FileUploadService.OWNER_ID, to);
								uploadIntent.putExtra(FileUploadService.PACKETID, packetId);

								chatLinearLayout.setVisibility(View.VISIBLE);
								talkRelativeLayout.setVisibility(View.GONE);
								// The upload is registered in UPLOADMAP at 0 before the row or the
								// service exists.
								FileAttachmentManager.UPLOADMAP.put(packetId, 0);
								// The row with status "uploading" is inserted first and the upload
								// service started after it, both on a worker thread, so the
								// service never starts before its row exists.
								new AsyncTask<String, String, String>() {

									@Override
									protected String doInBackground(String... arg0) {
										MultiUserMessagesDAO.insertMessage(MultiUserConversationActivity.this, packetId, to, username, "", "", "outgoing", String.valueOf(System
												.currentTimeMillis()), mimeType, "", audioFile, "uploading", 1);
										startService(uploadIntent);

										return null;
									}
								}.execute((String[]) null);

							}
						}
						// Returning true for the down event is what makes this listener receive
						// the matching up event.
						return true;
					}
				});
				// Consuming the long press keeps the normal click, and with it MsgOnClickListener,
				// from firing as well.
				return true;
			}
		});

		mSendButton.setOnClickListener(new MsgOnClickListener());

		mComposeMessageEditText = ((EditText) findViewById(R.id.editText1));
		mComposeMessageEditText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mChatKeypad.hide();
				attachmentView.setVisibility(View.GONE);
			}
		});

		// The start and count from beforeTextChanged are stored in fields because afterTextChanged
		// gets no range; EmojiUtil then converts that range of the edited text into emoji spans.
		mComposeMessageEditText.addTextChangedListener(new TextWatcher() {
			int start, count;

			@Override
			public void afterTextChanged(Editable textArea) {
				if (!textArea.toString().equals("") && !mSendButton.isEnabled()) {
					mSendButton.setEnabled(true);
				} else if (textArea.toString().equals("") && mSendButton.isEnabled()) {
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

		// Tapping the header opens the participant list; a RESULT_OK from it closes this
		// conversation.
		findViewById(R.id.header).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MultiUserConversationActivity.this, ParticipantsListActivity.class);
				intent.putExtra("groupname", toGroupname);
				intent.putExtra("is_owner", isOwner);
				startActivityForResult(intent, LOAD_PARTICIPANTS);
			}
		});

		// Returning false lets the EditText still handle the touch, placing the cursor and showing
		// the keyboard, after the keypad and panel are hidden.
		mComposeMessageEditText.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.i(TAG, "input click!");
				mChatKeypad.hide();
				attachmentView.setVisibility(View.GONE);
				return false;
			}
		});
	}

	/**
	 * Undoes onCreate: both service bindings, the three receivers and the observers.
	 * unregisterContentObserver drops msgObserver from both URIs it was registered on.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(mServiceConnection);
		unbindService(mSipServiceConnection);
		unregisterReceiver(attachmentDownloadReceiver);
		unregisterReceiver(attachmentUploadReceiver);
		unregisterReceiver(audioProgressReceiver);
		if (msgObserver != null) {
			getContentResolver().unregisterContentObserver(msgObserver);
		}
		if (grpObserver != null) {
			getContentResolver().unregisterContentObserver(grpObserver);
		}
		if (messageAdapter != null) {
			messageAdapter.flush();
		}
	}

	/**
	 * Stores the flag and, when the service and its message manager are available, sends chat
	 * state 1 for true or 2 for false to the group; a RemoteException is only printed.
	 */
	private void isComposingState(boolean isComposing) {
		this.isComposing = isComposing;

		if (isComposing) {

			try {
				if (toGroupname != null && mIMServiceManager != null && mIMServiceManager.getMessageManager() != null) {
					mIMServiceManager.getMessageManager().sendChatState(toGroupname, 1);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		} else {

			try {
				if (toGroupname != null && mIMServiceManager != null && mIMServiceManager.getMessageManager() != null) {
					mIMServiceManager.getMessageManager().sendChatState(toGroupname, 2);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Clears message notifications, hides the keypad, marks the thread read in the background,
	 * and, once the service is bound, sets this group as active and reconnects if needed. On the
	 * first resume the binding has not arrived yet, so mIMServiceManager is null and those steps
	 * are skipped.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// clear all message notifications
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(BabbleIMService.NOTIF_ID_MESSAGE);

		if (mChatKeypad != null) {
			mChatKeypad.hide();
		}
		new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... arg0) {
				MultiUserMessagesDAO.markAllRead(getApplicationContext(), toGroupname);
				return null;
			}

		}.execute();

		try {

			if (mIMServiceManager != null && mIMServiceManager.getMessageManager() != null) {
				mIMServiceManager.getMessageManager().setActiveThread(toGroupname);
			}
			if (mIMServiceManager != null && !mIMServiceManager.getConnectionManager().isConnected()) {
				mIMServiceManager.getConnectionManager().connect();
			}

			// Runs on every resume, even without the service, so the call engine is started and
			// any action extra in the launching intent is handled again.
			initConnect(getIntent().getExtras());
		} catch (RemoteException e) {
			Log.d(TAG, "Warning Active thread not set");
			e.printStackTrace();
		}
	}

	/**
	 * Releases the recorder, sends the not-composing state if needed, clears the active thread set
	 * in onResume and broadcasts a stop request for audio playback.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (audioRecorder != null) {
			audioRecorder.release();
		}

		if (isComposing) {
			isComposingState(false);
		}

		try {
			if (mIMServiceManager != null && mIMServiceManager.getMessageManager() != null) {
				mIMServiceManager.getMessageManager().setActiveThread(null);
			}
		} catch (RemoteException e) {
			Log.d(TAG, "Warning Active thread not unset");
			e.printStackTrace();
		}
		
		sendBroadcast(new Intent("com.elvitro.heyu.service.AudionProgressService.STOP_AUDIO"));
	}

	/**
	 * Only wires the edit button to onClick; it is called from the service connection once the
	 * group is known.
	 */
	private void populateMenus() {
		overFlowMenuButton = findViewById(R.id.editButton);
		overFlowMenuButton.setOnClickListener(this);
	}

	/**
	 * The custom popup opens only when its window, layout and button are all set; returning false
	 * keeps the system options menu from showing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (overFlowMenu != null && overFlowMenuLayout != null && overFlowMenuButton != null) {
			// show the overflow menu
			OverFlowMenuUtil.showMenu(overFlowMenu, overFlowMenuLayout, overFlowMenuButton);
		}

		return false;
	}

	/**
	 * Back closes one layer at a time: keypad, then the hold-to-talk area, then the attachment
	 * panel, and only then leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		if (mChatKeypad.isShown()) {
			mChatKeypad.hide();
		} else if (talkRelativeLayout.isShown()) {
			talkRelativeLayout.setVisibility(View.GONE);
			chatLinearLayout.setVisibility(View.VISIBLE);
		} else if (attachmentView.getVisibility() == View.VISIBLE) {
			attachmentView.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * A header tap asks for 10 more rows than are shown. Example: size 10 in a 15-message thread
	 * returns 15, so size becomes 15; the next tap asks for 25, still gets 15, and the header is
	 * hidden.
	 */
	@Override
	public void onClick(View view) {
		if (view.equals(headerView)) {
			if (toGroupname != null) {
				msgCursor = MultiUserMessagesDAO.queryMessage(getApplicationContext(), toGroupname.split("/")[0],"antlan"+IM_SUFFIX, size+10);

				// An unchanged count means no older messages remain, so the new cursor is closed
				// and the adapter keeps the old one.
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
		} else if (view.equals(overFlowMenuButton)) {
			// The overflow button opens the group editor for this group.
			Intent intent = new Intent(this, EditMUCActivity.class);
			intent.putExtra("username", toGroupname);
			startActivity(intent);
		}
	}

	/** Save instance state */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Saves the camera output Uri so a recreation while the camera is open does not lose where
		// the photo was written.
		super.onSaveInstanceState(outState);

		if (mImageUri != null) {
			outState.putString("cameraImageUri", mImageUri.toString());
		}
	}

	/** Restore instance state */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

		// restore the saved camera image Uri, if any
		if (savedInstanceState.containsKey("cameraImageUri")) {		
			// Restores the Uri the CAMERA_REQUEST branch will query.
			mImageUri = Uri.parse(savedInstanceState.getString("cameraImageUri"));
		}

	}


	/**
	 * Each request code gets its own branch: images and camera photos go through
	 * FileUploadService, contacts and locations are inserted as unsent rows and announced with
	 * SEND_ATTACHMENT, and PICK_CONTACT copies a newly saved contact into the roster.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "requestCode " + requestCode + " resultCode " + resultCode);
		// Gallery result: reads the file path and mime type from MediaStore, then follows the same
		// insert-then-upload path as voice notes.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null) {

			Uri selectedImage = data.getData();
			String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE };

			Cursor cursor = getContentResolver().query(selectedImage, projection, null, null, null);

			if (cursor != null) {
				cursor.moveToFirst();
				final String mimetype = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
				int columnIndex = cursor.getColumnIndex(projection[0]);
				final String path = cursor.getString(columnIndex);
				cursor.close();

				if (toGroupname != null) {
					final String to = toGroupname.split("@")[0] + IM_GROUP_SUFFIX;
					final String packetId = new Message().getPacketID();
					final String username = ((BabbleIMApplication) getApplication()).getUsername();

					Intent uploadIntent = new Intent(this, FileUploadService.class);
					uploadIntent.putExtra(FileUploadService.MIME_TYPE, mimetype);
					uploadIntent.putExtra(FileUploadService.USERNAME, username);
					uploadIntent.putExtra(FileUploadService.PASSWORD, ((BabbleIMApplication) getApplication()).getPassword());
					uploadIntent.putExtra(FileUploadService.LOCAL_URL, path);
					uploadIntent.putExtra(FileUploadService.CHAT_TYPE, Type.vgc.toString());
					uploadIntent.putExtra(FileUploadService.OWNER_ID, to);
					uploadIntent.putExtra(FileUploadService.PACKETID, packetId);

					FileAttachmentManager.UPLOADMAP.put(packetId, 0);
					new AsyncTask<String, String, String>() {

						@Override
						protected String doInBackground(String... arg0) {

							MultiUserMessagesDAO.insertMessage(MultiUserConversationActivity.this, packetId, to, username, "", "", "outgoing", String.valueOf(System.currentTimeMillis()),
									mimetype, "", path, "uploading", 1);
							startService(uploadIntent);

							return null;
						}
					}.execute((String[]) null);

				}

			} else {
				Toast.makeText(getApplicationContext(), "Unable to attach picture", Toast.LENGTH_LONG).show();

			}
		} else if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {

			Log.i(TAG, "Camera request");

			// Camera result needs no result data because the photo sits in the row behind
			// mImageUri; its mime type comes from the file path rather than from the row.
			String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.TITLE };

			Cursor cursor = getContentResolver().query(mImageUri, projection, null, null, null);

			if (cursor != null) {

				cursor.moveToFirst();
				String title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE));
				Log.i(TAG, "title is " + title);
				int columnIndex = cursor.getColumnIndex(projection[0]);
				String path = cursor.getString(columnIndex);
				Log.i(TAG, "path is " + path);

				String mimetype = AttachmentUtil.getMimeType(path);
				cursor.close();
				if (toGroupname != null) {
					String to = toGroupname.split("@")[0] + IM_GROUP_SUFFIX;
					String username = ((BabbleIMApplication) getApplication()).getUsername();
					String packetId = new Message().getPacketID();

					Intent uploadIntent = new Intent(MultiUserConversationActivity.this, FileUploadService.class);
					uploadIntent.putExtra(FileUploadService.MIME_TYPE, mimetype);
					uploadIntent.putExtra(FileUploadService.USERNAME, username);
					uploadIntent.putExtra(FileUploadService.PASSWORD, ((BabbleIMApplication) getApplication()).getPassword());
					uploadIntent.putExtra(FileUploadService.LOCAL_URL, path);
					uploadIntent.putExtra(FileUploadService.CHAT_TYPE, Type.vgc.toString());
					uploadIntent.putExtra(FileUploadService.OWNER_ID, to);
					uploadIntent.putExtra(FileUploadService.PACKETID, packetId);

					FileAttachmentManager.UPLOADMAP.put(packetId, 0);

					new AsyncTask<String, String, String>() {

						@Override
						protected String doInBackground(String... arg0) {
							MultiUserMessagesDAO.insertMessage(MultiUserConversationActivity.this, packetId, to, username, "", "", "outgoing", String.valueOf(System.currentTimeMillis()),
									mimetype, "", path, "uploading", 1);
							startService(uploadIntent);

							return null;
						}

					}.execute((String[]) null);

				}
			} else {
				Log.i(TAG, "cursor is null");
				Toast.makeText(getApplicationContext(), "Unable to attach picture", Toast.LENGTH_LONG).show();
			}

		} else if (requestCode == LOAD_PARTICIPANTS && resultCode == RESULT_OK) {

			// The participant screen reported success, so this conversation is closed.
			finish();
		} else if (requestCode == PICK_CONTACT) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					// Get the URI and query the content provider for the phone
					// number
					Uri contactData = data.getData();
					Cursor cursor = getContentResolver().query(contactData, null, null, null, null);
					if (cursor.moveToFirst()) {
						String newId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
						String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME));
						Log.i("New contact Added", "ID of newly added contact is : " + newId + " Name is : " + name);

						Cursor c = this.getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?", new String[] { newId }, null);
						if (c.moveToFirst()) {
							String phoneNumber = c.getString(c.getColumnIndex(Phone.NUMBER));
							if (phoneNumber != null) {
								// Numbers are normalised to a leading '+', then formatted and
								// stripped of separators, so "12 34" becomes "+1234".
								if (!phoneNumber.startsWith("+")) {
									phoneNumber = "+" + phoneNumber;
								}
								phoneNumber = PhoneNumberUtils.stripSeparators(PhoneNumberUtils.formatNumber(phoneNumber));

								// update roster if available
								Log.i(TAG, "phoneNumber is " + phoneNumber);
								// The roster is updated by number first; when no row changed, the
								// number gets IM_SUFFIX if it has no '@' and a new roster entry is
								// inserted.
								int update = RosterDAO.updateUsername(getApplicationContext(), phoneNumber, name);
								if (update == 0) {

									if (!phoneNumber.contains("@")) {
										phoneNumber = phoneNumber.concat(IM_SUFFIX);
									}

									RosterDAO.insertRoster(getApplicationContext(), phoneNumber, name, null, null);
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
		} else if (requestCode == CONTACT_REQUEST) {
			if (resultCode == RESULT_OK) {

				Uri contactUri = data.getData();

				ContentResolver cr = getContentResolver();
				Cursor c = cr.query(contactUri, null, null, null, null);

				if (c != null && c.moveToFirst()) {

					String contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));

					String display_name;
					// Get phone number
					Cursor c2 = cr.query(Data.CONTENT_URI, new String[] { Contacts.DISPLAY_NAME, Phone.NUMBER }, Data.CONTACT_ID + "=? AND " + Data.MIMETYPE
							+ "='vnd.android.cursor.item/phone_v2'", new String[] { String.valueOf(contactId) }, null);
					if (c2 != null) {
						if (c2.moveToFirst()) {
							display_name = c2.getString(c2.getColumnIndex(Contacts.DISPLAY_NAME));
							String phone = c2.getString(c2.getColumnIndex(Phone.NUMBER));
							String body = display_name + "|" + phone;

							Message message = new Message();
							// Stored as unsent with a new packet id, which the SEND_ATTACHMENT
							// broadcast then hands to the service with the group chat type.
							MultiUserMessagesDAO.insertMessage(this, message.getPacketID(), toGroupname.split("@")[0]+IM_GROUP_SUFFIX, ((BabbleIMApplication) getApplication()).getUsername(),
									"", body, "outgoing", String.valueOf(System.currentTimeMillis()), "text/vcard", "", "", "unsent", 1);
							Log.d(TAG, "Inserted to db");
							Intent intent2 = new Intent(BabbleIMService.SEND_ATTACHMENT);
							intent2.putExtra(BabbleIMService.ATTACHMENT_CHAT_TYPE, Type.vgc.toString());
							intent2.putExtra(BabbleIMService.ATTACHMENT_PACKET_ID, message.getPacketID());
							sendBroadcast(intent2);
						}

					}
					c2.close();
				}
				c.close();

			}
		} else if (requestCode == LOCATION_REQUEST) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					attachmentView.setVisibility(View.GONE);
					// Cleared so a fix from an earlier share is never reused.
					location = null;
					Location newLoc = (Location) data.getExtras().get("newLocation");
					if (newLoc == null) {
						locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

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

						// The starting fix is the most accurate last-known one under two minutes
						// old, where a smaller accuracy value is better. Example: GPS 30 s old at
						// 50 m and network 60 s old at 20 m gives the network fix; a passive fix 3
						// minutes old is ignored.
						Location gpsLastLoc = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						Location networkLastLoc = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						Location passiveLastLoc = locManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

						// get previous location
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
						if (location != null) {
							Log.d(TAG, ">>>USING PAST LOCATION FROM " + location.getProvider());
						}

						String fineProvider = locManager.getBestProvider(fineCrit, true);
						String coarseProvider = locManager.getBestProvider(coarseCrit, true);

						Log.d(TAG, ">>>FINE: " + fineProvider + ", COARSE: " + coarseProvider);

						// Removes the listener from an earlier share before this one replaces it.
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
								// A new fix always replaces a missing or stale one; otherwise it
								// wins only if its accuracy value is no larger than the current
								// one's.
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

						// Fine and coarse providers share one listener, and either is skipped when
						// no enabled provider matches.
						if (fineProvider != null) {
							locManager.requestLocationUpdates(fineProvider, MIN_REQUEST_TIME, MIN_REQUEST_DISTANCE, locListener);
						}

						if (coarseProvider != null) {
							locManager.requestLocationUpdates(coarseProvider, MIN_REQUEST_TIME, MIN_REQUEST_DISTANCE, locListener);
						}

						// The timer runs on its own thread, so updateLocation shows its toasts
						// through runOnUiThread, and the timer is cancelled after its single run.
						Timer findLocationTimer = new Timer();

						TimerTask findLocationTask = new TimerTask() {

							@Override
							public void run() {
								locManager.removeUpdates(locListener);
								Log.d(TAG, ">>>UNREGISTERED LISTENERS");
								try {
									updateLocation();
								} catch (RemoteException e) {
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(getApplicationContext(), "Unable to retrieve location", Toast.LENGTH_LONG).show();
										}
									});
									e.printStackTrace();
								}
								findLocationTimer.cancel();

							}
						};

						Log.d(TAG, ">>>START TIMER");
						// After 7500 ms the listener is removed and the best fix gathered so far
						// is sent.
						findLocationTimer.schedule(findLocationTask, 7500);

					} else {
						// A location handed back by ShareLocationActivity is sent right away on
						// the main thread.
						location = newLoc;

						try {
							updateLocation();
						} catch (RemoteException e) {
							Toast.makeText(getApplicationContext(), "Unable to retrieve location", Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Sends the current location to the group as a "text/location" message with body
	 * "latitude,longitude", stored as unsent and announced with SEND_ATTACHMENT. It runs on the
	 * main thread or the timer thread, hence the toasts posted through runOnUiThread.
	 */
	private void updateLocation() throws RemoteException {
		// must use activity thread to send message to toast
		if (location != null && mIMServiceManager.getConnectionManager().isConnected()) {
			Log.d("longlat", ">>>PROVIDER: " + location.getProvider());
			String body = location.getLatitude() + "," + location.getLongitude();
			Message message = new Message();
			MultiUserMessagesDAO.insertMessage(this, message.getPacketID(), toGroupname.split("@")[0]+IM_GROUP_SUFFIX, ((BabbleIMApplication) getApplication()).getUsername(), "",
					body, "outgoing", String.valueOf(System.currentTimeMillis()), "text/location", "", "", "unsent", 1);

			String result = message.getPacketID();
			Log.d(TAG, "Inserted to db");
			Intent intent2 = new Intent(BabbleIMService.SEND_ATTACHMENT);
			intent2.putExtra(BabbleIMService.ATTACHMENT_CHAT_TYPE, Type.vgc.toString());
			intent2.putExtra(BabbleIMService.ATTACHMENT_PACKET_ID, result);
			sendBroadcast(intent2);

			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), "Location sent.", Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			// Reached when no fix was found or the connection is down; the user is asked to check
			// both.
			Log.d("longlat", ">>>NULL location");
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "Please check your location and internet settings", Toast.LENGTH_SHORT).show();
				}
			});
		}

	}

	/**
	 * Inserts the tapped emoji at the cursor in the compose box, but only while the text is under
	 * 160 characters.
	 */
	class EmojiGridViewItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (mComposeMessageEditText.length() < 160) {

				String emojiUnicode = EmojiUtil.getEmojiUnicode((String) view.getTag());

				// With no cursor (-1), the cursor is put at the end so the emoji is appended.
				if (mComposeMessageEditText.getSelectionStart() == -1) {
					mComposeMessageEditText.setSelection(mComposeMessageEditText.length());
				}
				int start = mComposeMessageEditText.getSelectionStart();
				int end = mComposeMessageEditText.getSelectionEnd();
				// A selection is replaced by the emoji, with start clamped to length - 1 before
				// the cursor is set to start + 1; without one the emoji is inserted at the cursor,
				// which moves to start + 1.
				if (start != end) // selected
				{
					mComposeMessageEditText.getText().replace(Math.min(start, end), Math.max(start, end), emojiUnicode, 0, emojiUnicode.length());
					int length = mComposeMessageEditText.length();
					if (start > (length - 1)) {
						start = length - 1;
					}

					mComposeMessageEditText.setSelection(start + 1);
				} else {
					mComposeMessageEditText.getText().replace(start, end, emojiUnicode, 0, emojiUnicode.length());
					mComposeMessageEditText.setSelection(start + 1);
				}
			}

		}

	}

	/**
	 * Sends the typed text to the group through the multi-user chat manager, with the group's
	 * display name, on a worker thread.
	 */
	private class MsgOnClickListener implements OnClickListener {

		@Override
		public void onClick(View arg0) {
			// Whitespace-only input is ignored, but the text that is sent keeps its original
			// spacing.
			if (mComposeMessageEditText.getText().toString().trim().length() > 0) {

				final String message = mComposeMessageEditText.getText().toString();
				// The box is cleared on the main thread before sending, so nothing is sent and the
				// text is gone if the service is unbound or has no connection manager.
				mComposeMessageEditText.setText("");

				new AsyncTask<String, Void, String>() {

					@Override
					protected String doInBackground(String... arg0) {

						if (mIMServiceManager != null) {
							try {
								if (toGroupname != null && mIMServiceManager.getConnectionManager() != null) {
									Log.i(TAG, "sending MULTIUSER msg " + message);
									String displayName = GroupsDAO.getGroupName(MultiUserConversationActivity.this, toGroupname);
									mIMServiceManager.getMultiUserChatManager().sendMessage(toGroupname, message, displayName);
								}

							} catch (RemoteException e) {
								e.printStackTrace();
							}

						}
						return null;
					}

				}.execute();

			}
		}

	}

	/**
	 * Sets the volume keys to the voice-call stream, starts the call engine with autostart,
	 * handles any action extra, and then, for a logged-in or signed-out user with SIP credentials,
	 * updates the SIP state through the SIP binding, which is still null on the first resume.
	 */
	private void initConnect(Bundle bundle) {
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		// Engine
		final NgnEngine engine = Engine.getInstance();
		engine.getConfigurationService().putBoolean(NgnConfigurationEntry.GENERAL_AUTOSTART, true);

		if (!engine.isStarted()) {
			Log.d(TAG, "engine is not started");
			engine.start();
		} else {
			Log.d(TAG, "engine is already started");
		}

		// intent
		if (bundle == null) {
			// A null bundle falls back to the launching intent's extras.
			final Intent intent = getIntent();
			if (intent != null) {
				bundle = intent.getExtras();
			}
		}

		if (bundle != null && bundle.getInt("action", 0) != 0) {
			Log.d(TAG, "" + bundle.getInt("action", 0));
			// Action 6, or any action handleAction consumes, ends the method before the SIP login
			// step.
			if (bundle.getInt("action", 0) == 6 || handleAction(bundle)) {
				return;
			}
		}

		// continue only when logged in or signed out
		if (!ConnectUtils.isLoggedIn(this) && !ConnectUtils.isSignedOut(this)) {
			return;
		}

		// SIP login with NVS credentials or custom login
		final Bundle data = ConnectUtils.getNVSCredentials(this);
		// Either a custom SIP login or a non-empty username and password from getNVSCredentials
		// clears the sign-out flag and requests the SIP state update.
		final String nvsusername = data.getString("nvs_username");
		final String nvspassword = data.getString("nvs_password");
		if (ConnectUtils.hasCustomSipLogin(this) || ((nvsusername != null && !"".equals(nvsusername)) && (nvspassword != null && !"".equals(nvspassword)))) {
			ConnectUtils.setLoginSignOut(this, false);
			ConnectUtils.asyncUpdateSipState(this, mSipServiceManager, true, 0);
		}
	}

	/**
	 * Maps the action extra to a step and returns true when it is consumed: 2 hands over to
	 * ActivityAV.handleReceivedCall, 3 and 4 are consumed with nothing done, 5 opens
	 * ActivityTopUp.
	 */
	private boolean handleAction(Bundle bundle) {
		switch (bundle.getInt("action", 0)) {

		case 2:
			Log.d(TAG, "Main.ACTION_SHOW_AVSCREEN");
			ActivityAV.handleReceivedCall(this);
			return true;

		case 3:
		case 4:
			return true;

		case 5:
			Intent intentTopUp = new Intent(this, ActivityTopUp.class);
			startActivity(intentTopUp);
			return true;

		// Any other value, including the default 0, is not consumed, so initConnect carries on.
		default:
			return false;
		}
	}
}
