/*
 * Runs the one-to-one chat screen for the peer address taken from the launching intent. onCreate
 * starts and binds the IM service, builds the compose views and the cursor-backed thread list, and
 * registers a broadcast receiver plus roster and message content observers, which onDestroy
 * removes again. Every remote call goes through mIMServiceManager, which stays null until binding
 * completes, so each caller checks it first. Attachments are first stored as outgoing rows under a
 * fresh packet id, then handed to FileUploadService or to a SEND_ATTACHMENT broadcast. The paging
 * window (size, maxSize) is shared by the "older messages" header click and the message observer.
 */
package com.elvitro.heyu;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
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
import android.location.Location;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvitro.heyu.activities.conversations.EditConversationActivity;
import com.elvitro.heyu.adapter.MessageThreadAdapter;
import com.elvitro.heyu.dao.MessagesDAO;
import com.elvitro.heyu.dao.NotificationsDAO;
import com.elvitro.heyu.dao.RosterDAO;
import com.elvitro.heyu.interfaces.ConversationActivityInterface;
import com.elvitro.heyu.provider.MessagesProvider;
import com.elvitro.heyu.provider.RosterProvider;
import com.elvitro.heyu.services.AudioPlayerService;
import com.elvitro.heyu.services.BabbleIMService;
import com.elvitro.heyu.services.FileAttachmentManager;
import com.elvitro.heyu.services.FileDownloadService;
import com.elvitro.heyu.services.FileUploadService;
import com.elvitro.heyu.services.aidls.IMConnectionInterface;
import com.elvitro.heyu.services.aidls.IMMessageInterface;
import com.elvitro.heyu.services.aidls.IMServiceInterface;
import com.elvitro.heyu.services.constants.ChatStateConstants;
import com.elvitro.heyu.services.constants.IMBroadcastContants;
import com.elvitro.heyu.services.managers.IMMessageManager;
import com.elvitro.heyu.tools.AudioRecorder;
import com.elvitro.heyu.utilities.AttachmentUtil;
import com.elvitro.heyu.utilities.DateFormatUtil;
import com.elvitro.heyu.utilities.emoji.EmojiUtil;
import com.elvitro.heyu.views.ChatKeypad;

import org.jivesoftware.smack.packet.Message;

/**
 * One-to-one chat with the address in the "username" extra: the message thread with paging, and
 * sending of text, secret text, voice, pictures, contacts and locations. The smaller sibling of
 * MultiUserConversationActivity, over the messages table.
 */
public class ConversationActivity extends BabbleBaseActivity implements OnClickListener, ConversationActivityInterface {
	private static final String TAG = ConversationActivity.class.getSimpleName();
	/**
	 * Request codes for startActivityForResult; they are distinct so that onActivityResult can
	 * tell which picker returned.
	 */
	private static final int RESULT_LOAD_IMAGE = 1;
	private static final int CAMERA_REQUEST = 1888;
	private static final int CONTACT_REQUEST = 1889;
	private static final int LOCATION_REQUEST = 1890;
	/**
	 * Intent extra with the peer address; onCreate finishes the screen at once when it is missing.
	 */
	public static final String TO_USERNAME = "username";
	/**
	 * Optional display name of the peer; the roster name is used without it.
	 */
	public static final String DISPLAY = "display";

	/**
	 * Peer address, used as the message-thread key, as the roster row _id and in every service
	 * call; it is null only when onCreate finished early, which onDestroy checks.
	 */
	protected String toUsername;
	/**
	 * Secret mode: text and attachments go out as secret messages.
	 */
	private boolean isSecret = false;
	/**
	 * Last chat state sent to the peer, so the TextWatcher sends a new state only when the text
	 * flips between empty and non-empty.
	 */
	boolean isComposing;
	/**
	 * Number of newest messages shown, and the thread's total at the last observer run.
	 */
	private int size = 10;
	/**
	 * Stays 0 until the message observer first runs, and that run sets it to the current total.
	 */
	private int maxSize;

	/**
	 * Remote interface of the bound service; null until onServiceConnected, so every use checks
	 * for null first.
	 */
	IMServiceInterface mIMServiceManager;
	LayoutInflater inflater;
	private ListView listView;
	private View headerView;
	private View footerView;
	private MessageThreadAdapter messageAdapter;
	private ContentObserver msgObserver;
	private ContentObserver rosterObserver;
	View attachmentView;
	EditText mComposeMessageEditText;
	Button mSendButton;
	private LinearLayout chatLinearLayout;
	private RelativeLayout talkRelativeLayout;
	/**
	 * A new dialog is built on each press of the push-to-talk panel.
	 */
	private Dialog chickRecordDialog;
	private AudioRecorder audioRecorder;
	/**
	 * MediaStore row the camera writes into; it is kept across recreation by onSaveInstanceState.
	 */
	private Uri mImageUri;
	private ChatKeypad mChatKeypad = new ChatKeypad();

	ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
		}

		// Binding finishes after the first onResume, so the active thread is set here too.
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Wraps the binder in the AIDL proxy, so every call through it can throw
			// RemoteException.
			mIMServiceManager = IMServiceInterface.Stub.asInterface(service);
			try {
				IMMessageInterface imMessageManager = mIMServiceManager.getMessageManager();
				if (imMessageManager != null) {
					imMessageManager.setActiveThread(toUsername);
				}
				IMConnectionInterface imConnectionManager = mIMServiceManager.getConnectionManager();
				if (imConnectionManager != null) {
					imConnectionManager.turnOffKillSwitch();
				}
				// First presence lookup; it runs here because the idle time needs the bound
				// service.
				showPresence();
			} catch (RemoteException e) {
				Log.d(TAG, "Warning Active thread not set");
				e.printStackTrace();
			}
		}
	};

	/**
	 * Typing state of the peer, secret message countdowns, and attachment and audio progress.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (IMBroadcastContants.IM_CURRENT_THREAD_COMPOSING.equals(action)) {
				// The footer is the typing bubble at the bottom of the list.
				footerView.setVisibility(View.VISIBLE);
			} else if (IMBroadcastContants.IM_CURRENT_THREAD_PAUSED.equals(action)) {
				footerView.setVisibility(View.GONE);
			} else if (IMMessageManager.SECRET_MESSAGE_UPDATE.equals(action)) {
				// A missing value extra reads as 0.
				messageAdapter.updateSecretProgress(intent.getStringExtra(IMMessageManager.ID), intent.getIntExtra(IMMessageManager.VALUE, 0));
			} else if (FileDownloadService.PROGRESS_UPDATE.equals(action)) {
				messageAdapter.onAttachmentProgressUpdate(intent.getStringExtra(FileDownloadService.KEY), intent.getIntExtra(FileDownloadService.VALUE, 0));
			} else if (FileUploadService.PROGRESS_UPDATE.equals(action)) {
				messageAdapter.onAttachmentProgressUpdate(intent.getStringExtra(FileUploadService.KEY), intent.getIntExtra(FileUploadService.VALUE, 0));
			} else if (AudioPlayerService.AUDIO_PROGRESS.equals(action)) {
				messageAdapter.updateAudioDuration(intent.getStringExtra(AudioPlayerService.KEY), intent.getStringExtra(AudioPlayerService.DURATION),
						intent.getBooleanExtra(AudioPlayerService.IS_PLAYING, false));
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversation_activity);
		((BabbleIMApplication) getApplicationContext()).clearNotifCount();
		// Hidden until showPresence has a result to show.
		findViewById(R.id.lastSeen).setVisibility(View.GONE);

		toUsername = getIntent().getStringExtra(TO_USERNAME);
		if (toUsername == null) {
			finish();
			return;
		}
		// Notification rows for this peer are deleted off the main thread.
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... arg0) {
				NotificationsDAO.deleteJID(getApplicationContext(), toUsername);
				return null;
			}
		}.execute();

		// startService before binding keeps the service running after this activity unbinds.
		Intent ims = new Intent(this, BabbleIMService.class);
		startService(ims);
		bindService(ims, mServiceConnection, Context.BIND_AUTO_CREATE);

		// The inflater must be set before initThreadList inflates the header and footer.
		inflater = getLayoutInflater();
		initViews();
		initThreadList();

		IntentFilter filter = new IntentFilter();
		filter.addAction(IMBroadcastContants.IM_CURRENT_THREAD_COMPOSING);
		filter.addAction(IMBroadcastContants.IM_CURRENT_THREAD_PAUSED);
		filter.addAction(IMMessageManager.SECRET_MESSAGE_UPDATE);
		filter.addAction(FileDownloadService.PROGRESS_UPDATE);
		filter.addAction(FileUploadService.PROGRESS_UPDATE);
		filter.addAction(AudioPlayerService.AUDIO_PROGRESS);
		// Registered for the screen's whole lifetime, not just while it is in the foreground, so
		// progress updates also reach a paused screen; onDestroy unregisters it.
		registerReceiver(mReceiver, filter);

		// The Handler is created on the main thread, so onChange runs there and can start
		// showPresence's AsyncTask.
		rosterObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				showPresence();
			}
		};
		// notifyForDescendants is true, so a change to any roster row, not only the peer's,
		// triggers a presence lookup.
		getContentResolver().registerContentObserver(RosterProvider.CONTENT_URI, true, rosterObserver);

		// Must follow initViews, because the keypad writes into the compose EditText.
		mChatKeypad.initKeypad(inflater, this, mComposeMessageEditText, Message.Type.chat.toString(), toUsername, getTitleName());
		mChatKeypad.hide();
		audioRecorder = new AudioRecorder();

		// A text or an image shared to the app, sent on from the main screen's contacts.
		String share = getIntent().getStringExtra(ViewPagerFragmentActivity.SHARE_EXTRA);
		// A SHARE_TYPE of "text" fills the compose box; any other non-null share is parsed as an
		// image URI and sent at once.
		if ("text".equals(getIntent().getStringExtra(ViewPagerFragmentActivity.SHARE_TYPE))) {
			mComposeMessageEditText.setText(share);
		} else if (share != null) {
			attachPicture(Uri.parse(share));
		}
	}

	/**
	 * Title of the screen: the "display" extra, else the roster name, else the local part.
	 */
	protected String getTitleName() {
		String display = getIntent().getStringExtra(DISPLAY);
		if (display == null) {
			display = RosterDAO.getUsername(this, toUsername);
		}
		// With no '@' in the address, split returns the whole address as the only element.
		return display != null ? display : toUsername.split("@")[0];
	}

	/**
	 * The peer's presence under the title: "online" while the roster marks it available, else its
	 * last activity (XEP-0012) when the server gives one; nothing when neither is known.
	 */
	private void showPresence() {
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... arg0) {
				// The roster row is keyed by the peer address in _id.
				Cursor c = getContentResolver().query(RosterProvider.CONTENT_URI, new String[] { "is_available" }, "_id = ?",
						new String[] { toUsername }, null);
				// An empty cursor (peer not in the roster) counts as unavailable.
				boolean available = c.moveToFirst() && c.getInt(0) == 1;
				c.close();
				if (available) {
					return "online";
				}
				try {
					// The idle time is multiplied by 1000 before subtraction, so it is in seconds:
					// 90 gives a timestamp 90,000 ms before now. An unbound service and 0 both
					// mean unknown.
					long idle = mIMServiceManager != null ? mIMServiceManager.getIdleTime(toUsername) : 0;
					if (idle > 0) {
						return "last seen " + DateFormatUtil.formatConversationDate(System.currentTimeMillis() - idle * 1000);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String presence) {
				// Runs on the main thread; a null presence hides the view.
				TextView lastSeen = (TextView) findViewById(R.id.lastSeen);
				lastSeen.setText(presence);
				lastSeen.setVisibility(presence != null ? View.VISIBLE : View.GONE);
			}
		}.execute();
	}

	/**
	 * Subject of stored outgoing rows; null marks a one-to-one row that the resend may pick up.
	 */
	protected String getSubject() {
		return null;
	}

	private String getChatType() {
		// Read at send time, so toggling secret mode affects only later attachments.
		return (isSecret ? Message.Type.secret : Message.Type.chat).toString();
	}

	private void initViews() {
		chatLinearLayout = (LinearLayout) findViewById(R.id.chatLinearLayout);
		talkRelativeLayout = (RelativeLayout) findViewById(R.id.talkLayout);
		((TextView) findViewById(R.id.title)).setText(getTitleName());

		// attachmentView gets a listener only so that taps on its empty area are consumed.
		int[] clickable = { R.id.attachmentView, R.id.addAttachment, R.id.back, R.id.backLayout, R.id.media, R.id.camera, R.id.contact,
				R.id.location, R.id.editButton, R.id.btnSendSecretMessage };
		for (int id : clickable) {
			findViewById(id).setOnClickListener(this);
		}
		attachmentView = findViewById(R.id.attachmentView);
		// The layout is shared with the group screens, which have no secret mode.
		findViewById(R.id.btnSendSecretMessage).setVisibility(View.VISIBLE);

		mComposeMessageEditText = (EditText) findViewById(R.id.editText1);
		mComposeMessageEditText.setOnTouchListener(new OnTouchListener() {
			// false lets the EditText still take the touch for focus and cursor placement.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mChatKeypad.hide();
				attachmentView.setVisibility(View.GONE);
				return false;
			}
		});
		mComposeMessageEditText.addTextChangedListener(new TextWatcher() {
			// The fourth parameter of beforeTextChanged is the length of the text about to be
			// inserted, so start and count mark the new text that EmojiUtil restyles.
			int start, count;

			@Override
			public void afterTextChanged(Editable textArea) {
				// Only empty/non-empty transitions send a state: typing "h" then "hi" sends one
				// composing state, and clearing the box (as sendText does) sends paused.
				boolean composing = textArea.length() > 0;
				if (composing != isComposing) {
					isComposingState(composing);
				}
				EmojiUtil.setSpannableEmojiText(getApplicationContext(), textArea, start, count);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int count) {
				this.start = start;
				this.count = count;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		mSendButton = (Button) findViewById(R.id.sendMessage);
		mSendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendText();
			}
		});
		mSendButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showTalkLayout();
				// true keeps the click listener from also sending text.
				return true;
			}
		});
	}

	/**
	 * Push-to-talk panel: press starts a recording, release uploads it.
	 */
	private void showTalkLayout() {
		// The compose bar and the talk panel are swapped; every exit path shows the compose bar
		// again.
		chatLinearLayout.setVisibility(View.GONE);
		((TextView) talkRelativeLayout.findViewById(R.id.textView5)).setText("Hold to start recording");
		((ImageView) talkRelativeLayout.findViewById(R.id.icon_voice)).setBackgroundResource(R.drawable.icon_voice);
		talkRelativeLayout.setVisibility(View.VISIBLE);
		// The listener is replaced each time the panel opens, and it captures the current
		// recorder.
		talkRelativeLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					chickRecordDialog = new Dialog(ConversationActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
					chickRecordDialog.setContentView(R.layout.chick_record_dialog);
					// Runs on every dismissal, including the one the ACTION_UP branch triggers,
					// and restores the compose bar.
					chickRecordDialog.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							talkRelativeLayout.setVisibility(View.GONE);
							chatLinearLayout.setVisibility(View.VISIBLE);
							audioRecorder.stopRecording();
							audioRecorder.release();
						}
					});
					// The translucent theme would otherwise stretch the dialog; wrap-content and
					// center keep it a small overlay.
					chickRecordDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					chickRecordDialog.getWindow().setGravity(Gravity.CENTER);
					ImageView chicken = (ImageView) chickRecordDialog.findViewById(R.id.imageView1);
					final AnimationDrawable animDrawable = (AnimationDrawable) chicken.getDrawable();
					// An AnimationDrawable starts only once its view is attached.
					chicken.post(new Runnable() {
						@Override
						public void run() {
							animDrawable.start();
						}
					});
					chickRecordDialog.show();
					((Chronometer) chickRecordDialog.findViewById(R.id.chronometer1)).start();

					// Recording starts after the dialog is shown, so the chronometer and the
					// recording begin together.
					audioRecorder.startRecording();
					((TextView) talkRelativeLayout.findViewById(R.id.textView5)).setText("release to send");
					((ImageView) talkRelativeLayout.findViewById(R.id.icon_voice)).setBackgroundResource(R.drawable.icon_voice_hold);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (chickRecordDialog != null) {
						chickRecordDialog.dismiss();
					}
					// stopRecording returns the recorded file's path, which is uploaded like any
					// other attachment.
					String audioFile = audioRecorder.stopRecording();
					chatLinearLayout.setVisibility(View.VISIBLE);
					talkRelativeLayout.setVisibility(View.GONE);
					uploadAttachment(audioFile, AttachmentUtil.getMimeType(audioFile));
				}
				// true keeps this view receiving the touch stream, so ACTION_UP follows ACTION_DOWN.
				return true;
			}
		});
	}

	private void initThreadList() {
		// The "older messages" row is added later only if the first page is full.
		headerView = inflater.inflate(R.layout.older_msg, null, false);
		headerView.setOnClickListener(this);
		// Always added as the last list item, but hidden until a COMPOSING broadcast arrives.
		footerView = inflater.inflate(R.layout.chat_notification_bubble, null, false);
		footerView.setVisibility(View.GONE);

		listView = (ListView) findViewById(R.id.listView);
		listView.setScrollingCacheEnabled(false);
		listView.setDivider(null);

		// With a thread of 4 messages, size drops from 10 to 4, the actual number shown.
		Cursor msgCursor = MessagesDAO.queryMessage(this, toUsername, size);
		size = msgCursor.getCount();
		messageAdapter = new MessageThreadAdapter(this, this, inflater, msgCursor);
		listView.addFooterView(footerView);
		// Fewer than 10 rows means there is nothing older to load.
		if (messageAdapter.getCount() >= 10) {
			listView.addHeaderView(headerView);
		}
		listView.setAdapter(messageAdapter);
		// Newest rows sit at the bottom, as in a chat.
		listView.setStackFromBottom(true);

		// New rows grow the window instead of pushing older rows out: with size 10, maxSize 25 and
		// a new total of 27, size becomes 12 and maxSize 27.
		msgObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				Cursor allMessages = MessagesDAO.queryMessage(ConversationActivity.this, toUsername, "");
				int total = allMessages.getCount();
				allMessages.close();
				// Rebases maxSize on the first run, and when rows were deleted, so that only
				// growth is counted below.
				if (maxSize == 0 || maxSize > total) {
					maxSize = total;
				}
				if (total > maxSize) {
					size = size + (total - maxSize);
					maxSize = total;
				} else if (size == 0) {
					size = 10;
				}
				// The header is shown only while rows older than the window exist.
				headerView.setVisibility(total > size ? View.VISIBLE : View.GONE);

				Cursor msgCursor = MessagesDAO.queryMessage(ConversationActivity.this, toUsername, size);
				// Auto-scrolls only when the end of the list was already visible, so someone
				// reading older messages is not pulled down.
				boolean scrollToBottom = msgCursor.getCount() == listView.getLastVisiblePosition();
				messageAdapter.changeCursor(msgCursor);
				messageAdapter.notifyDataSetChanged();
				if (scrollToBottom) {
					listView.smoothScrollToPosition(messageAdapter.getCount());
				}
			}
		};
		getContentResolver().registerContentObserver(MessagesProvider.CONTENT_URI, true, msgObserver);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// The header has no id of its own, so it is matched by reference before the id checks.
		if (view == headerView) {
			// Asks for 10 more rows; when the count does not grow, nothing older exists.
			Cursor msgCursor = MessagesDAO.queryMessage(this, toUsername, size + 10);
			if (size == msgCursor.getCount()) {
				msgCursor.close();
				headerView.setVisibility(View.GONE);
			} else {
				size = msgCursor.getCount();
				messageAdapter.changeCursor(msgCursor);
				messageAdapter.notifyDataSetChanged();
			}
		} else if (id == R.id.back || id == R.id.backLayout) {
			finish();
		} else if (id == R.id.addAttachment) {
			// The keyboard is hidden first so it does not cover the attachment panel.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mComposeMessageEditText.getWindowToken(), 0);
			// Toggles the attachment panel.
			attachmentView.setVisibility(attachmentView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
		} else if (id == R.id.media) {
			attachmentView.setVisibility(View.GONE);
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), RESULT_LOAD_IMAGE);
		} else if (id == R.id.camera) {
			attachmentView.setVisibility(View.GONE);
			// The camera writes into a new MediaStore row titled with the current time.
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, "" + System.currentTimeMillis());
			try {
				// The insert fails without external storage, which the catch reports with a toast.
				mImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
				startActivityForResult(cameraIntent, CAMERA_REQUEST);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "No external storage found!", Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.contact) {
			attachmentView.setVisibility(View.GONE);
			startActivityForResult(new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI), CONTACT_REQUEST);
		} else if (id == R.id.location) {
			// The panel stays open here; the location result hides it.
			startActivityForResult(new Intent(this, ShareLocationActivity.class), LOCATION_REQUEST);
		} else if (id == R.id.editButton) {
			Intent intent = new Intent(this, EditConversationActivity.class);
			intent.putExtra(EditConversationActivity.TO_USERNAME, toUsername);
			startActivity(intent);
		} else if (id == R.id.btnSendSecretMessage) {
			// The button's selected state shows the mode; sendText and getChatType read isSecret
			// when they run.
			isSecret = !isSecret;
			view.setSelected(isSecret);
		}
	}

	/**
	 * Whitespace-only text is not sent; other text is sent untrimmed, off the main thread.
	 */
	private void sendText() {
		final String message = mComposeMessageEditText.getText().toString();
		// With the service unbound, the text stays in the box instead of being cleared and lost.
		if (message.trim().length() == 0 || mIMServiceManager == null) {
			return;
		}
		mComposeMessageEditText.setText("");
		// Captured here, so toggling secret mode during the background call does not change this
		// message.
		final boolean secret = isSecret;
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... arg0) {
				try {
					if (secret) {
						mIMServiceManager.getMessageManager().sendSecretMessage(message, toUsername);
					} else {
						mIMServiceManager.getMessageManager().sendMessage(message, toUsername);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Stores the row as "uploading" under a new packet id, then starts FileUploadService, which
	 * sends the message once the file is on the server. A secret attachment has the body "secret".
	 */
	private void uploadAttachment(final String path, final String mimeType) {
		// The fresh packet id keys the stored row, the upload map entry, and the progress
		// broadcasts the adapter matches on.
		final String packetId = new Message().getPacketID();
		final String body = isSecret ? "secret" : null;
		final Intent uploadIntent = new Intent(this, FileUploadService.class);
		uploadIntent.putExtra(FileUploadService.MIME_TYPE, mimeType);
		// The upload service gets the account credentials from the application.
		uploadIntent.putExtra(FileUploadService.USERNAME, ((BabbleIMApplication) getApplication()).getUsername());
		uploadIntent.putExtra(FileUploadService.PASSWORD, ((BabbleIMApplication) getApplication()).getPassword());
		uploadIntent.putExtra(FileUploadService.LOCAL_URL, path);
		uploadIntent.putExtra(FileUploadService.CHAT_TYPE, getChatType());
		uploadIntent.putExtra(FileUploadService.OWNER_ID, toUsername);
		uploadIntent.putExtra(FileUploadService.PACKETID, packetId);
		// Registers the upload at progress 0 before the service starts.
		FileAttachmentManager.UPLOADMAP.put(packetId, 0);
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... arg0) {
				// Inserted off the main thread; the upload service is started only afterwards, in
				// onPostExecute.
				MessagesDAO.insertMessage(ConversationActivity.this, packetId, toUsername, getSubject(), body, "outgoing",
						String.valueOf(System.currentTimeMillis()), mimeType, "", path, "uploading", 1);
				return null;
			}

			// The row exists before the upload can finish and look it up.
			@Override
			protected void onPostExecute(String result) {
				startService(uploadIntent);
			}
		}.execute();
	}

	/**
	 * Stores a vCard or location row as "unsent" and asks the service to send it; a row that stays
	 * unsent goes with the resend after the next login.
	 */
	private void sendAttachmentMessage(String body, String mimeType) {
		String packetId = new Message().getPacketID();
		// Runs on the calling (main) thread; the row is written before the broadcast, which names
		// it only by packet id.
		MessagesDAO.insertMessage(this, packetId, toUsername, getSubject(), body, "outgoing", String.valueOf(System.currentTimeMillis()), mimeType, "", "",
				"unsent", 1);
		Intent intent = new Intent(BabbleIMService.SEND_ATTACHMENT);
		intent.putExtra(BabbleIMService.ATTACHMENT_CHAT_TYPE, getChatType());
		intent.putExtra(BabbleIMService.ATTACHMENT_PACKET_ID, packetId);
		sendBroadcast(intent);
	}

	/** Uploads and sends the gallery's picture of this content URI. */
	private void attachPicture(Uri picture) {
		// DATA gives the file path to upload and MIME_TYPE the type sent with it.
		String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE };
		Cursor cursor = getContentResolver().query(picture, projection, null, null, null);
		// A null or empty cursor ends in a toast, and nothing is sent.
		if (cursor != null && cursor.moveToFirst()) {
			String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
			cursor.close();
			uploadAttachment(path, mimeType);
		} else {
			if (cursor != null) {
				cursor.close();
			}
			Toast.makeText(getApplicationContext(), "Unable to attach picture", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker sends nothing.
		if (resultCode != RESULT_OK) {
			return;
		}
		// A gallery result without data is ignored.
		if (requestCode == RESULT_LOAD_IMAGE && data != null) {
			attachPicture(data.getData());
		} else if (requestCode == CAMERA_REQUEST) {
			// With EXTRA_OUTPUT the result carries no data; the picture is in mImageUri.
			Cursor cursor = getContentResolver().query(mImageUri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String path = cursor.getString(0);
				cursor.close();
				uploadAttachment(path, AttachmentUtil.getMimeType(path));
			} else {
				if (cursor != null) {
					cursor.close();
				}
				Toast.makeText(getApplicationContext(), "Unable to attach picture", Toast.LENGTH_LONG).show();
			}
		} else if (requestCode == CONTACT_REQUEST && data != null) {
			// Resolves the picked contact URI to its contact id.
			Cursor c = getContentResolver().query(data.getData(), new String[] { Contacts._ID }, null, null, null);
			if (c != null && c.moveToFirst()) {
				// The first phone row of the picked contact gives the body "name|number".
				Cursor phones = getContentResolver().query(Data.CONTENT_URI, new String[] { Contacts.DISPLAY_NAME, Phone.NUMBER },
						Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", new String[] { c.getString(0), Phone.CONTENT_ITEM_TYPE }, null);
				if (phones != null && phones.moveToFirst()) {
					// Only the first phone row is used, giving "name|number"; a contact with no
					// phone sends nothing.
					sendAttachmentMessage(phones.getString(0) + "|" + phones.getString(1), "text/vcard");
				}
				if (phones != null) {
					phones.close();
				}
			}
			if (c != null) {
				c.close();
			}
		} else if (requestCode == LOCATION_REQUEST && data != null) {
			attachmentView.setVisibility(View.GONE);
			// The extra is null when ShareLocationActivity found no last known location.
			Location location = (Location) data.getExtras().get(ShareLocationActivity.NEW_LOCATION);
			if (location != null) {
				// The body is "latitude,longitude", for example "48.1,11.5".
				sendAttachmentMessage(location.getLatitude() + "," + location.getLongitude(), "text/location");
				Toast.makeText(getApplicationContext(), "Location sent.", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), "Please check your location and internet settings", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Starts the countdown of a secret message the user opened.
	 */
	@Override
	public void handleSecretMessage(String packetId) {
		try {
			if (mIMServiceManager != null) {
				mIMServiceManager.getMessageManager().handleSecretMessages(packetId);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tells the peer whether the user is typing; skipped while the service is not bound.
	 */
	private void isComposingState(boolean isComposing) {
		// Recorded before the remote call, so a failed send still counts as the current state.
		this.isComposing = isComposing;
		try {
			if (mIMServiceManager != null && mIMServiceManager.getMessageManager() != null) {
				mIMServiceManager.getMessageManager().sendChatState(toUsername,
						isComposing ? ChatStateConstants.CHAT_STATE_COMPOSING : ChatStateConstants.CHAT_STATE_PAUSED);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(BabbleIMService.NOTIF_ID_MESSAGE);
		mChatKeypad.hide();
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... arg0) {
				// Incoming messages of this thread are marked read off the main thread.
				MessagesDAO.markAllRead(getApplicationContext(), toUsername);
				return null;
			}
		}.execute();
		try {
			// Null on the first resume, because binding is asynchronous; onServiceConnected sets
			// the active thread then.
			if (mIMServiceManager != null) {
				mIMServiceManager.getMessageManager().setActiveThread(toUsername);
				// Reconnects when the screen returns while the connection is down.
				if (!mIMServiceManager.getConnectionManager().isConnected()) {
					mIMServiceManager.getConnectionManager().connect();
				}
			}
		} catch (RemoteException e) {
			Log.d(TAG, "Warning Active thread not set");
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Frees the recorder when the screen leaves the foreground.
		if (audioRecorder != null) {
			audioRecorder.release();
		}
		// Sends "paused", so the peer does not keep seeing a typing indicator after the user
		// leaves.
		if (isComposing) {
			isComposingState(false);
		}
		try {
			if (mIMServiceManager != null) {
				// Clearing the active thread means this peer is no longer treated as the open chat
				// once the screen is left.
				mIMServiceManager.getMessageManager().setActiveThread(null);
			}
		} catch (RemoteException e) {
			Log.d(TAG, "Warning Active thread not unset");
			e.printStackTrace();
		}
		// Stops any voice message that is still playing.
		sendBroadcast(new Intent(AudioPlayerService.STOP_AUDIO));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nothing was set up when onCreate finished early for a missing username.
		if (toUsername == null) {
			return;
		}
		// Undoes, in turn, the bind, the receiver and both observers set up in onCreate.
		unbindService(mServiceConnection);
		unregisterReceiver(mReceiver);
		getContentResolver().unregisterContentObserver(msgObserver);
		getContentResolver().unregisterContentObserver(rosterObserver);
		// Flushes the adapter last, after nothing can call into it any more.
		messageAdapter.flush();
	}

	@Override
	public void onBackPressed() {
		// Back closes the keypad, then the voice panel, then the attachment panel, then the screen.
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

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the camera target if the activity is recreated while the camera is open.
		if (mImageUri != null) {
			// Stored as a string and parsed back in onRestoreInstanceState.
			outState.putString("cameraImageUri", mImageUri.toString());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey("cameraImageUri")) {
			mImageUri = Uri.parse(savedInstanceState.getString("cameraImageUri"));
		}
	}
}
