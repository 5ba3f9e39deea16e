/*
 * Renders each row of a chat-room message cursor as one of three things: a member-presence line,
 * an outgoing bubble or an incoming bubble. bindView makes the choice from the raw username, the
 * direction and the attachment type, then hands off to a populate helper for text, vcard,
 * location, sticker or file attachments. newView inflates the row layout and caches its child
 * views in a ViewHolder tag so bindView can reuse them. progressMap ties URLs and packet ids to
 * the bubble currently showing them, so later progress and audio callbacks can update that bubble.
 * FileAttachmentManager's static maps keep that state so a rebind restores it.
 */
package com.elvitro.heyu.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvitro.heyu.BabbleIMApplication;
import com.elvitro.heyu.R;
import com.elvitro.heyu.dao.ParticipantsDAO;
import com.elvitro.heyu.dao.RosterDAO;
import com.elvitro.heyu.receivers.DownloadAttachmentOnClickListener;
import com.elvitro.heyu.receivers.LocationAttachmentOnClickListener;
import com.elvitro.heyu.receivers.StickerAttachmentOnClickListener;
import com.elvitro.heyu.receivers.VcardAttachmentOnClickListener;
import com.elvitro.heyu.services.FileAttachmentManager;
import com.elvitro.heyu.services.constants.IMConstants;
import com.elvitro.heyu.utilities.DateFormatUtil;
import com.elvitro.heyu.utilities.ImageLoader;
import com.elvitro.heyu.utilities.UriPhotoLoader;
import com.elvitro.heyu.utilities.emoji.EmojiUtil;

import java.util.Collections;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

/**
 * The adapter is itself the progress callback target: the constructor passes this to
 * DownloadAttachmentOnClickListener, which reports through onAttachmentProgressUpdate.
 */
public class ChatroomMessageAdapter extends CursorAdapter implements DownloadAttachmentOnClickListener.OnAttachmentProgressUpdate{
	
	private static final String TAG = ChatroomMessageAdapter.class.getSimpleName();
    /**
     * Name colours for incoming senders, picked by the color_index from ParticipantsDAO; an index
     * outside 0 to 4 throws ArrayIndexOutOfBoundsException wherever a populate method calls
     * setTextColor.
     */
    private final String[] colors = {"#CC6699", "#33CC99", "#993399", "#3399CC", "#FF6600"};
    
    /**
     * Per-sender cache of display name and colour, keyed by the normalized username (suffix
     * appended when it has no "@"). Entries are filled on first sight in newView or bindView and
     * are never removed, so roster changes made later do not reach this adapter.
     */
    HashMap<String, ContactObject> contactList = new HashMap<String, ContactObject>();
    
	private Context mContext;
	/**
	 * Maps a remote URL, local URL or packetId to the bubble view last bound for it. Entries are
	 * overwritten on every bind, and those of a recycled bubble are dropped when it is bound again.
	 * Progress and audio callbacks look up views through this map.
	 */
	private HashMap<String, View> progressMap;
	private ImageLoader imageLoader;
	private UriPhotoLoader uriLoader;
	private View.OnClickListener secretCoverOnClickListener;
	private String username;
	private DownloadAttachmentOnClickListener downloadAttachmentOnClickListener;
	private VcardAttachmentOnClickListener vcardAttachmentOnClickListener;
	private LocationAttachmentOnClickListener locationAttachmentOnClickListener;
	private StickerAttachmentOnClickListener stickerAttachmentOnClickListener;

	ContactClickableSpan contactClickableSpan = new ContactClickableSpan();
	ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.BLUE);
	
	public ChatroomMessageAdapter(final Context context, LayoutInflater layoutInflater, final Cursor cursor) {
		 super(context, cursor);
		 mContext = context;
		 progressMap = new HashMap<String, View>();
		 imageLoader = new ImageLoader(context);
		 uriLoader = new UriPhotoLoader(context); 
		 // The application context must be a BabbleIMApplication, or this cast throws
		 // ClassCastException; the stored username keys the profile picture of every outgoing
		 // bubble.
		 username = ((BabbleIMApplication)context.getApplicationContext()).getUsername();
		 // One listener instance serves every attachment button; the per-message data travels in
		 // each button's tag, set in populateAttachmentBubble.
		 downloadAttachmentOnClickListener = new DownloadAttachmentOnClickListener(this);
		 vcardAttachmentOnClickListener = new VcardAttachmentOnClickListener();
		 locationAttachmentOnClickListener = new LocationAttachmentOnClickListener();
		 stickerAttachmentOnClickListener = new StickerAttachmentOnClickListener();
	}
	
	/**
	 * Delegates to the image loader so that its cached thumbnails and map images can be dropped.
	 */
	public void flush(){
		imageLoader.flush();
	}
	
	/**
	 * Reads all needed columns first, reuses or builds the ViewHolder, and undoes state left by a
	 * recycled row. It then dispatches on username, direction and attachment type to exactly one
	 * populate method. Every branch sets the visibility of both bubbles, because each row layout
	 * contains both an outgoing and an incoming bubble.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		// Save the cursor id
		String packetId = cursor.getString(cursor.getColumnIndex("_id"));
		// Save the from jid
		String fromJid = cursor.getString(cursor.getColumnIndex("jid"));
		
		Log.i(TAG, fromJid);
		
		// Save the username
		String usernameMessage = cursor.getString(cursor.getColumnIndex("username"));
		// Keeps the raw column value so the "member_presence" marker is tested before the suffix
		// is appended. For example, "bob" becomes "bob" plus IM_SUFFIX, while "bob@x" is left
		// unchanged.
		String username2 = usernameMessage;
		if (usernameMessage != null && !usernameMessage.contains("@")){
			usernameMessage = usernameMessage.concat(IMConstants.IM_SUFFIX);
		}
		
		// On a cache miss the colour is looked up under fromJid + "/" + usernameMessage. For
		// example, room "r@x" and sender "bob@x" give the key "r@x/bob@x".
		ContactObject contact = contactList.get(usernameMessage);
		if (contact == null){
			contact = new ContactObject();
			// When the roster has no name and the username contains "@", the text before the first
			// "@" becomes the name, so "bob@x" shows as "bob".
			contact.color_index = ParticipantsDAO.getColorIndex(context, fromJid + "/" + usernameMessage);
			contact.displayName = RosterDAO.getUsername(mContext, usernameMessage);
			
			// CHANGE WORKAROUND FOR NULL NICKNAMES
			if (contact.displayName == null && usernameMessage != null && usernameMessage.contains("@"))
			{
				// The catch covers a username made only of "@" characters: split then returns an
				// empty array, and the full username is used instead.
				try {
					contact.displayName = usernameMessage.split("@")[0];
				} catch (ArrayIndexOutOfBoundsException e) {
					contact.displayName = usernameMessage;
				}
			}
			
			// A null username is cached under the null key, which HashMap allows, so every such
			// row shares one ContactObject.
			contactList.put(usernameMessage, contact);
		}
		
		String direction = cursor.getString(cursor.getColumnIndex("direction"));
		String body = cursor.getString(cursor.getColumnIndex("body"));
		Log.i(TAG, body + "");
		// Epoch milliseconds or seconds are not checked here; the value goes unchanged to
		// DateFormatUtil.formatMessageDate in each populate method.
		long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
		String attachmentLocalUrl = cursor.getString(cursor.getColumnIndex("attachment_local_url"));
		String attachmentRemoteUrl = cursor.getString(cursor.getColumnIndex("attachment_remote_url"));
		String attachmentType = cursor.getString(cursor.getColumnIndex("attachment_type"));

		// Save the status
		String status = cursor.getString(cursor.getColumnIndex("status"));
		Log.i(TAG, "status " + status);
		/** 
		 * A ViewHolder keeps references to children views to avoid 
		 * unneccessary calls to findViewById() on each row.
		 */
		ViewHolder holder = (ViewHolder) view.getTag();    
		
		/**
		 * If the holder is null, we are initializing the holder object
		 * and saving references of the children views in it.
		 */
		if (holder == null) {
			// Views produced by newView already carry a holder; this branch only runs for a view
			// that arrives without a tag, and fills the holder the same way.
			holder = new ViewHolder();
			
			// Get references to the children view
			holder.bubbleContact = view.findViewById(R.id.bubble_contact);
			holder.bubbleMe = view.findViewById(R.id.bubble_me);
			holder.memberPresence = (LinearLayout) view.findViewById(R.id.member_presence);
			holder.presence = (TextView) view.findViewById(R.id.presence);

			holder.profilePicMe = (ImageView) holder.bubbleMe.findViewById(R.id.profilePic);
			holder.attachmentButtonMe =  (ImageButton) holder.bubbleMe.findViewById(R.id.btn_chat_attachment);
			holder.textBubbleTimeMe = (TextView) holder.bubbleMe.findViewById(R.id.bubble_time);
			holder.attachmentProgressMe = holder.bubbleMe.findViewById(R.id.layout_attachment_progress);
			holder.textProgressValueMe = (TextView) holder.bubbleMe.findViewById(R.id.textProgressValue);
			holder.barMe =  (ProgressBar) holder.bubbleMe.findViewById(R.id.progressDownload);
			holder.imageDeliveredMe = (ImageView) holder.bubbleMe.findViewById(R.id.delivered);

			holder.bodyMe = (TextView) holder.bubbleMe.findViewById(R.id.bubble_message_body);
			holder.audioDurationTextMe = (TextView) holder.bubbleMe.findViewById(R.id.audioDurationText);
			holder.balloonMe = holder.bubbleMe.findViewById(R.id.bubble_balloon);

			
			holder.profilePicContact = (ImageView) holder.bubbleContact.findViewById(R.id.profilePic);
			holder.attachmentButtonContact = (ImageButton) holder.bubbleContact.findViewById(R.id.btn_chat_attachment);
			holder.textBubbleTimeContact = (TextView) holder.bubbleContact.findViewById(R.id.bubble_time);
			holder.attachmentProgressContact = holder.bubbleContact.findViewById(R.id.layout_attachment_progress);
			holder.textProgressValueContact = (TextView) holder.bubbleContact.findViewById(R.id.textProgressValue);
			holder.barContact = (ProgressBar) holder.bubbleContact.findViewById(R.id.progressDownload);
			
			holder.bodyContact = (TextView) holder.bubbleContact.findViewById(R.id.bubble_message_body);
			holder.usernameContact = (TextView) holder.bubbleContact.findViewById(R.id.bubble_message_user);
			holder.audioDurationTextContact = (TextView) holder.bubbleContact.findViewById(R.id.audioDurationText);
			holder.balloonContact = holder.bubbleContact.findViewById(R.id.bubble_balloon);
			
	        view.setTag(holder);
		}
		
		// Clears tags, map keys and durations left on the bubbles by a previous row that used this recycled view.
		holder.bubbleMe.setTag(null);
		holder.bubbleContact.setTag(null);
		// removeAll drops every map entry whose value is this bubble. Without it, keys of the
		// message that previously used the view would still route progress and audio updates into
		// a bubble now showing another message.
		progressMap.values().removeAll(Collections.singleton(holder.bubbleMe));
		progressMap.values().removeAll(Collections.singleton(holder.bubbleContact));
		// Duration text starts hidden on each bind; populateAttachmentBubble shows it again only
		// when FileAttachmentManager has a duration for the attachment.
		holder.audioDurationTextMe.setVisibility(View.GONE);
		holder.audioDurationTextContact.setVisibility(View.GONE);

		// This is a workaround for set only member presence
		if ("member_presence".equals(username2)){
			// A presence row hides both bubbles and shows the body as plain presence text.
			holder.bubbleContact.setVisibility(View.GONE);
			holder.bubbleMe.setVisibility(View.GONE);
			holder.presence.setText(body);
			holder.memberPresence.setVisibility(View.VISIBLE);
			Log.i(TAG, " visible " + body);
		} else {
	
			// NULL CHECK
			if (direction == null) {
				// A row with no direction shows neither bubble.
				holder.bubbleContact.setVisibility(View.GONE);
				holder.bubbleMe.setVisibility(View.GONE);
			}
			else{
		
				// Message rows hide the presence layout, which a recycled presence row may have
				// left visible.
				holder.memberPresence.setVisibility(View.GONE);
				
				// A null or empty type means a plain text message. Only the three exact types
				// below get special bubbles; any other type is treated as a file attachment and
				// split by its MIME prefix. Any direction other than "outgoing" is shown as
				// incoming.
				if (StringUtils.isEmpty(attachmentType)) {
					// Display body TEXT
	
					if (direction.equals("outgoing")) {
						holder.bubbleMe.setVisibility(View.VISIBLE);
						holder.bubbleContact.setVisibility(View.GONE);
						holder.memberPresence.setVisibility(View.GONE);
						holder.balloonMe.setBackgroundResource(R.drawable.chat_bubble_outgoing);
						// Outgoing pictures are keyed by the logged-in username; incoming ones use
						// the normalized sender username.
						uriLoader.DisplayImage(username, holder.profilePicMe);
						populateOutgoingBubble(body, timestamp, holder, status);
					}
					else {
						holder.bubbleMe.setVisibility(View.GONE);
						holder.bubbleContact.setVisibility(View.VISIBLE);
						holder.balloonContact.setBackgroundResource(R.drawable.chat_bubble_incoming);
						uriLoader.DisplayImage(usernameMessage, holder.profilePicContact);
						populateIncomingBubble(body, contact.displayName, timestamp, holder, contact.color_index);
					}
				} else if("text/vcard".equals(attachmentType)) {
					if (direction.equals("outgoing")) {
						holder.bubbleMe.setVisibility(View.VISIBLE);
						holder.bubbleContact.setVisibility(View.GONE);
						holder.balloonMe.setBackgroundResource(R.drawable.chat_bubble_outgoing);
						uriLoader.DisplayImage(username, holder.profilePicMe);
						populateVcardOutgoingBubble(body, timestamp, status, holder);
					}
					else {
						holder.bubbleMe.setVisibility(View.GONE);
						holder.bubbleContact.setVisibility(View.VISIBLE);
						holder.balloonContact.setBackgroundResource(R.drawable.chat_bubble_incoming);
						uriLoader.DisplayImage(usernameMessage, holder.profilePicContact);
						populateVcardIncomingBubble(body, contact.displayName, timestamp, status, holder, contact.color_index);
					}
				} else if("text/location".equals(attachmentType)) {
					if (direction.equals("outgoing")) {
						holder.bubbleMe.setVisibility(View.VISIBLE);
						holder.bubbleContact.setVisibility(View.GONE);
						holder.balloonMe.setBackgroundResource(R.drawable.chat_bubble_outgoing);
						uriLoader.DisplayImage(username, holder.profilePicMe);
						populateLocationOutgoingBubble(body, timestamp, status, holder, attachmentType);
					}
					else {
						holder.bubbleMe.setVisibility(View.GONE);
						holder.bubbleContact.setVisibility(View.VISIBLE);
						holder.balloonContact.setBackgroundResource(R.drawable.chat_bubble_incoming);
						uriLoader.DisplayImage(usernameMessage, holder.profilePicContact);
						populateLocationIncomingBubble(body, contact.displayName, timestamp, status, holder, attachmentType, contact.color_index);
					}
				} else if("text/sticker".equals(attachmentType)) {
					if (direction.equals("outgoing")) {
						holder.bubbleMe.setVisibility(View.VISIBLE);
						holder.bubbleContact.setVisibility(View.GONE);
						// Stickers are drawn without the balloon background, unlike every other
						// bubble type.
						holder.balloonMe.setBackgroundColor(Color.TRANSPARENT);
						uriLoader.DisplayImage(username, holder.profilePicMe);
						populateStickerOutgoingBubble(holder.bubbleMe, body, timestamp, status, holder, attachmentType);
					}
					else {
						holder.bubbleMe.setVisibility(View.GONE);
						holder.bubbleContact.setVisibility(View.VISIBLE);
						holder.balloonContact.setBackgroundColor(Color.TRANSPARENT);
						uriLoader.DisplayImage(usernameMessage, holder.profilePicContact);
						populateStickerIncomingBubble(holder.bubbleContact, body, contact.displayName, timestamp, status, holder, attachmentType, contact.color_index);
					}
				}
				else {
					// Display ATTACHMENT bubble
					if (direction.equals("outgoing")) {
						holder.bubbleMe.setVisibility(View.VISIBLE);
						holder.bubbleContact.setVisibility(View.GONE);
						holder.memberPresence.setVisibility(View.GONE);
						holder.balloonMe.setBackgroundResource(R.drawable.chat_bubble_outgoing);
						uriLoader.DisplayImage(username, holder.profilePicMe);
						// For outgoing rows the from argument is the own username, but
						// populateAttachmentBubble only shows from on the incoming side.
						populateAttachmentBubble(packetId, fromJid, username, body, timestamp, attachmentLocalUrl, attachmentRemoteUrl, attachmentType, status, "outgoing", contact.color_index, holder);
					}
					else {
						holder.bubbleMe.setVisibility(View.GONE);
						holder.bubbleContact.setVisibility(View.VISIBLE);
						holder.balloonContact.setBackgroundResource(R.drawable.chat_bubble_incoming);
						uriLoader.DisplayImage(usernameMessage, holder.profilePicContact);
						populateAttachmentBubble(packetId, fromJid, contact.displayName, body, timestamp, attachmentLocalUrl, attachmentRemoteUrl, attachmentType, status, "incoming", contact.color_index, holder);
					}
				}
			}
		}
	}
	

	/**
	 * Picks the view set for the side given by direction, sets the attachment icon by MIME prefix
	 * and registers the bubble in progressMap. It then shows either a live progress bar from
	 * DOWNLOADMAP or UPLOADMAP, or the clickable button with any saved audio duration and play
	 * state. Incoming bubbles are keyed by remote and local URL, outgoing ones by packetId and
	 * local URL.
	 */
	private void populateAttachmentBubble(String packetId, String fromJid, String from, String body,
			long timestamp, String attachmentLocalUrl, String attachmentRemoteUrl, String attachmentType,
			String status, String direction, int color_index, ViewHolder holder) {
		
		TextView textBubbleTime;
		View attachmentProgress;
		ImageButton attachmentButton;
		View bubble;
		TextView body2;
		TextView audioDurationText;
		TextView usernameContact = null;
		ImageView imageDelivered = null;
		TextView textProgressValue;
		ProgressBar bar;

		// Only the exact string "incoming" selects the contact side; bindView passes either
		// "incoming" or "outgoing".
		boolean isContact = "incoming".equals(direction);
		
		if (isContact) {
			bubble = holder.bubbleContact;
			attachmentButton = holder.attachmentButtonContact;
			textBubbleTime = holder.textBubbleTimeContact;
		    attachmentProgress = holder.attachmentProgressContact;
		    textProgressValue = holder.textProgressValueContact;
		    bar = holder.barContact;
			body2 = holder.bodyContact;
			audioDurationText = holder.audioDurationTextContact;
			usernameContact = holder.usernameContact;
		} else {
			bubble = holder.bubbleMe;
			attachmentButton = holder.attachmentButtonMe;
			textBubbleTime = holder.textBubbleTimeMe;
		    attachmentProgress = holder.attachmentProgressMe;
		    textProgressValue = holder.textProgressValueMe;
		    bar = holder.barMe;
			body2 = holder.bodyMe;
			audioDurationText = holder.audioDurationTextMe;
			imageDelivered = holder.imageDeliveredMe;
		}
		
		// The body is hidden for file attachments; only the button, time and progress views carry
		// the message.
		body2.setVisibility(View.GONE);
		audioDurationText.setVisibility(View.GONE);

		Log.d(TAG, "packetId " + packetId);
		Log.d(TAG, "Remote Url: " + attachmentRemoteUrl + " Local Url: " + attachmentLocalUrl);
		
		// Takes the part before the first "/", so "image/jpeg" gives "image"; a type without a
		// slash is used whole. attachmentType is never empty here because bindView routed empty
		// types to the text branch.
		String mimeType = attachmentType.split("/")[0];
		Log.d(TAG, "Remote Url mimtype " + mimeType);
		
		// The placeholder icon is set before the asynchronous thumbnail load keyed by packetId, so
		// a recycled button never shows the previous message's image while loading.
		if ("video".equals(mimeType) || "image".equals(mimeType)) {
			attachmentButton.setImageResource(R.drawable.share_media);
	        imageLoader.DisplayImage(packetId, attachmentButton, attachmentType);
			attachmentButton.setVisibility(View.VISIBLE);
		} else if ("audio".equals(mimeType)) {
			attachmentButton.setImageResource(R.drawable.btn_voice_play);		
			attachmentButton.setVisibility(View.VISIBLE);
		} else {
			attachmentButton.setImageResource(R.drawable.share_media);		
			attachmentButton.setVisibility(View.VISIBLE);
		}

		textBubbleTime.setText(DateFormatUtil.formatMessageDate(timestamp));
		
		// for the audio text duration
		String duration = FileAttachmentManager.AUDIOPROGRESSMAP.get(attachmentLocalUrl);
		Boolean isPlayingBtn = FileAttachmentManager.AUDIOICONMAP.get(attachmentLocalUrl);
		Log.d(TAG, ">>>KEY: " + attachmentLocalUrl + "|DURATION: " + duration + " | IS_PLAYING: " + isPlayingBtn);
		
		
		if (isContact) {
			// user name -- start
			usernameContact.setText(from);
			// Only incoming bubbles show the sender name, coloured with the cached per-sender
			// index.
			usernameContact.setTextColor(Color.parseColor(colors[color_index]));
			usernameContact.setVisibility(View.VISIBLE);
			// user name -- end
			
			Integer value = FileAttachmentManager.DOWNLOADMAP.get(attachmentRemoteUrl);
			
			// Both keys point at the same bubble, so a lookup in progressMap by either URL reaches
			// it.
			progressMap.put(attachmentRemoteUrl, bubble);
			progressMap.put(attachmentLocalUrl, bubble);
						
			// A DOWNLOADMAP entry marks a download in progress. Its percentage restores the bar
			// when a row is rebound mid-download, and the button stays hidden until
			// onAttachmentProgressUpdate reports 100.
			if(value != null){//value != null indicates the attachment is still being downloaded
				attachmentProgress.setVisibility(View.VISIBLE);
				attachmentButton.setVisibility(View.GONE);
				bar.setVisibility(View.VISIBLE);
				textProgressValue.setVisibility(View.VISIBLE);
				
				bar.setProgress(value);
				textProgressValue.setText(value + "%");
			} else {
				attachmentProgress.setVisibility(View.GONE);

				// The inner-class AttachmentObject carries both URLs, the type and the room jid in
				// the button tag; the shared listener reads it from whichever button was clicked.
				attachmentButton.setTag(downloadAttachmentOnClickListener.new AttachmentObject(
						attachmentRemoteUrl, attachmentLocalUrl, attachmentType, fromJid));
				attachmentButton.setOnClickListener(downloadAttachmentOnClickListener);
				
				// check audio played state
				if (duration != null){
					audioDurationText.setVisibility(View.VISIBLE);
					audioDurationText.setText(duration);
				} else {
					audioDurationText.setVisibility(View.GONE);
				}
				
				// Only audio attachments switch icons: true shows the pause icon, false the play
				// icon, and null keeps the icon chosen by MIME prefix above.
				if (isPlayingBtn != null){
					if ("audio".equals(mimeType)){
						if (isPlayingBtn){
							attachmentButton.setImageResource(R.drawable.btn_voice_pause_this);
						} else {
							attachmentButton.setImageResource(R.drawable.btn_voice_play);
						}
					}
				}
			}
		} else {
			// Outgoing uploads are tracked by packetId rather than by URL, since the remote URL
			// may not exist until the upload finishes.
			Integer value = FileAttachmentManager.UPLOADMAP.get(packetId);
			
			progressMap.put(packetId, bubble);
			progressMap.put(attachmentLocalUrl, bubble);

			// An UPLOADMAP entry marks an upload in progress and restores its percentage on
			// rebind, just as the incoming branch does for downloads.
			if(value != null){//value != null indicates the attachment is still being uploaded
				attachmentProgress.setVisibility(View.VISIBLE);
				attachmentButton.setVisibility(View.GONE);
				bar.setVisibility(View.VISIBLE);
				textProgressValue.setVisibility(View.VISIBLE);
				bar.setProgress(value);
				textProgressValue.setText(value + "%");
			} else {
				attachmentProgress.setVisibility(View.GONE);
				
				attachmentButton.setTag(downloadAttachmentOnClickListener.new AttachmentObject(
						attachmentRemoteUrl, attachmentLocalUrl, attachmentType, fromJid));
				attachmentButton.setOnClickListener(downloadAttachmentOnClickListener);
				
				if (duration != null){
					audioDurationText.setVisibility(View.VISIBLE);
					audioDurationText.setText(duration);
				}else{
					audioDurationText.setVisibility(View.GONE);
				}
				
				if (isPlayingBtn != null){
					if ("audio".equals(mimeType)){
						if (isPlayingBtn){
							attachmentButton.setImageResource(R.drawable.btn_voice_pause_this);
						} else {
							attachmentButton.setImageResource(R.drawable.btn_voice_play);
						}
					}
				}
			}
			
			// "delivered" and "read" show the same indicator; any other status, including null,
			// hides it.
			if (status != null && status.equals("delivered")) {
				imageDelivered.setVisibility(View.VISIBLE);
			} else if (status != null && status.equals("read")) {
				imageDelivered.setVisibility(View.VISIBLE);
			} else {
				imageDelivered.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Updates the bubble that progressMap holds for the key, if there is one, then records
	 * duration and playing state in FileAttachmentManager so the next bind of that attachment
	 * shows the same state. A null or empty key changes nothing. Playing shows the pause icon.
	 * Stopping shows play, then hides and resets the text, but a non-null duration is shown again.
	 * For example, ("k", "00:12/01:00", false) leaves the play icon with "00:12/01:00" visible.
	 */
	public void updateAudioDuration(String key, String duration, boolean getIsPlaying){
		if (!TextUtils.isEmpty(key)){
			
			View view = progressMap.get(key);
			
			if (view != null){
				Log.d(TAG, ">>>UPDATING");
				ImageButton btn_chat_attachment = (ImageButton) view.findViewById(R.id.btn_chat_attachment);
				TextView audioDurationTxtView = (TextView) view.findViewById(R.id.audioDurationText);
				if (getIsPlaying){
					btn_chat_attachment.setImageResource(R.drawable.btn_voice_pause_this);
				} else {	
					btn_chat_attachment.setImageResource(R.drawable.btn_voice_play);
					audioDurationTxtView.setVisibility(View.GONE);
					audioDurationTxtView.setText("--:--/--:--");
				}
	
				if (duration != null){
					audioDurationTxtView.setVisibility(View.VISIBLE);
					audioDurationTxtView.setText(duration);
				}
			}
			
			// SAVE ANYWAYS
			FileAttachmentManager.AUDIOPROGRESSMAP.put(key, duration);
			// The state is saved even when no bubble is mapped, so a row scrolled back into view
			// picks it up. A null duration is stored as a null mapping, which later binds read as
			// no duration.
			FileAttachmentManager.AUDIOICONMAP.put(key, getIsPlaying);
		    
			String duration2 = FileAttachmentManager.AUDIOPROGRESSMAP.get(key);
			Boolean isPlayingBtn = FileAttachmentManager.AUDIOICONMAP.get(key);
			Log.d(TAG, ">>>##Key:" + key + " |DURATION: " + duration2 + " | IS_PLAYING: " + isPlayingBtn);
		}
	}

	private void populateOutgoingBubble(String body, long timestamp, ViewHolder holder, String status) {
		holder.attachmentButtonMe.setVisibility(View.GONE);
		holder.attachmentProgressMe.setVisibility(View.GONE);
		holder.bodyMe.setVisibility(View.VISIBLE);
		// EmojiUtil turns the raw body into a spannable with emoji images; outgoing text bubbles
		// show the delivery indicator but no sender name.
		holder.bodyMe.setText(EmojiUtil.getSpannableEmojiText(mContext, body));
		holder.textBubbleTimeMe.setText(DateFormatUtil.formatMessageDate(timestamp));
		if (status != null && status.equals("delivered")) {
			holder.imageDeliveredMe.setVisibility(View.VISIBLE);
		} else if (status != null && status.equals("read")) {
			holder.imageDeliveredMe.setVisibility(View.VISIBLE);
		} else {
			holder.imageDeliveredMe.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Hides the attachment views left by a recycled attachment row before showing the text, name
	 * and time.
	 */
	private void populateIncomingBubble(String body, String from, long timestamp, ViewHolder holder, int color_index) {
		holder.attachmentButtonContact.setVisibility(View.GONE);
		holder.attachmentProgressContact.setVisibility(View.GONE);
		holder.bodyContact.setVisibility(View.VISIBLE);
		holder.bodyContact.setText(EmojiUtil.getSpannableEmojiText(mContext, body));
		holder.textBubbleTimeContact.setText(DateFormatUtil.formatMessageDate(timestamp));
		
		// user name -- start
		holder.usernameContact.setVisibility(View.VISIBLE);
		holder.usernameContact.setText(from);
		holder.usernameContact.setTextColor(Color.parseColor(colors[color_index]));
		
		// user name -- end
	}
	
	/**
	 * A vcard body is pipe-separated. The bubble text is the part before the first "|", so
	 * "Ann|12345" shows "Ann", and a body without "|" shows whole. The full body goes into the
	 * button tag for the vcard click listener.
	 */
	private void populateVcardOutgoingBubble(String body, long timestamp, String status, ViewHolder holder) {
		holder.attachmentButtonMe.setImageResource(R.drawable.share_contact);	

		holder.attachmentButtonMe.setVisibility(View.VISIBLE);
		holder.attachmentButtonMe.setTag(body);
		holder.attachmentButtonMe.setOnClickListener(vcardAttachmentOnClickListener);
		
		holder.attachmentProgressMe.setVisibility(View.GONE);
		holder.bodyMe.setVisibility(View.VISIBLE);
		
		
		if (status != null && status.equals("delivered")) {
			holder.imageDeliveredMe.setVisibility(View.VISIBLE);
		} else if (status != null && status.equals("read")) {
			holder.imageDeliveredMe.setVisibility(View.VISIBLE);
		} else {
			holder.imageDeliveredMe.setVisibility(View.GONE);
		}
		
		
		// A null body would throw NullPointerException at split; the regex escape is needed
		// because "|" alone is regex alternation.
		holder.bodyMe.setText(body.split("\\|")[0]);
		
		holder.textBubbleTimeMe.setText(DateFormatUtil.formatMessageDate(timestamp));
	}
	
	/**
	 * Same layout as the outgoing vcard bubble, plus the coloured sender name and without a
	 * delivery indicator.
	 */
	private void populateVcardIncomingBubble(String body, String from, long timestamp, String status, ViewHolder holder, int color_index) {
		holder.attachmentButtonContact.setImageResource(R.drawable.share_contact);	
		holder.attachmentButtonContact.setVisibility(View.VISIBLE);
		holder.attachmentButtonContact.setTag(body);
		holder.attachmentButtonContact.setOnClickListener(vcardAttachmentOnClickListener);
		
		holder.attachmentProgressContact.setVisibility(View.GONE);
		holder.bodyContact.setVisibility(View.VISIBLE);
		holder.bodyContact.setText(body.split("\\|")[0]);
		
		holder.textBubbleTimeContact.setText(DateFormatUtil.formatMessageDate(timestamp));
		
		// user name -- start
		holder.usernameContact.setVisibility(View.VISIBLE);
		holder.usernameContact.setText(from);
		holder.usernameContact.setTextColor(Color.parseColor(colors[color_index]));
		// user name -- end
	}
	
	/**
	 * Builds a static map image URL for a "lat,lng" body and loads it into the button. A body
	 * without a comma throws ArrayIndexOutOfBoundsException at latlng[1].
	 */
	private void displayLocationAttachment(String location, ImageButton imageButton, String mimeType){
		DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
		// The map is a square half the shorter screen side, so a 1080x1920 screen requests
		// size=540x540.
		int size = displayMetrics.heightPixels < displayMetrics.widthPixels 
				? displayMetrics.heightPixels/2 
				: displayMetrics.widthPixels/2;
		String[] latlng = location.split(",");
		
		StringBuffer urlBuf = new StringBuffer();
		
		urlBuf.append("http://maps.googleapis.com/maps/api/staticmap");
		urlBuf.append("?");
		urlBuf.append("markers=color:red%7Clabel:C%7C");
		urlBuf.append(latlng[0]);
		urlBuf.append(",");
		urlBuf.append(latlng[1]);
		urlBuf.append("&");
		urlBuf.append("size=" + size + "x" + size);
		urlBuf.append("&");
		urlBuf.append("sensor=false");
		
		urlBuf.append("&");
		urlBuf.append("key=YOUR_API_KEY");
		
		
		// Location bubbles pass the extra true flag to the image loader, unlike the thumbnail call
		// in populateAttachmentBubble.
		imageLoader.DisplayImage(urlBuf.toString(), imageButton, true, mimeType);
	}
	
	/**
	 * The body holds the coordinates, so the text view is hidden; the button shows the map and,
	 * through its tag, gives the coordinates to the location click listener.
	 */
	private void populateLocationOutgoingBubble(String body, long timestamp, String status, ViewHolder holder, String attachmentType) {
		
		holder.attachmentButtonMe.setVisibility(View.VISIBLE);
		holder.attachmentProgressMe.setVisibility(View.GONE);
		
		holder.textProgressValueMe.setVisibility(View.GONE);
		holder.barMe.setVisibility(View.GONE);

		holder.bodyMe.setVisibility(View.GONE);
		
		holder.textBubbleTimeMe.setText(DateFormatUtil.formatMessageDate(timestamp));
		
		// The map load starts before the tag and listener are set; both only matter once the user
		// clicks.
		displayLocationAttachment(body, holder.attachmentButtonMe, attachmentType);
		holder.attachmentButtonMe.setTag(body);
		holder.attachmentButtonMe.setOnClickListener(locationAttachmentOnClickListener);

	}
	
	/**
	 * Mirrors the outgoing location bubble, adding the coloured sender name.
	 */
	private void populateLocationIncomingBubble(String body, String from, long timestamp, String status, ViewHolder holder, String attachmentType, int color_index) {
		
		holder.attachmentButtonContact.setVisibility(View.VISIBLE);
		holder.attachmentProgressContact.setVisibility(View.GONE);
		
		holder.textProgressValueContact.setVisibility(View.GONE);
		holder.barContact.setVisibility(View.GONE);

		holder.bodyContact.setVisibility(View.GONE);
		
		// user name -- start
		holder.usernameContact.setVisibility(View.VISIBLE);
		holder.usernameContact.setText(from);
		holder.usernameContact.setTextColor(Color.parseColor(colors[color_index]));
		// user name -- end
		
		displayLocationAttachment(body, holder.attachmentButtonContact, attachmentType);
		holder.attachmentButtonContact.setTag(body);
		holder.attachmentButtonContact.setOnClickListener(locationAttachmentOnClickListener);
		
		holder.textBubbleTimeContact.setText(DateFormatUtil.formatMessageDate(timestamp));
	}
	
	/**
	 * The body is a sticker key, not text, so the body view is hidden and displayStickerAttachment
	 * turns the key into an image.
	 */
	private void populateStickerOutgoingBubble(View main, String body, long timestamp, String status, ViewHolder holder, String attachmentType) {
		
		holder.attachmentButtonMe.setVisibility(View.VISIBLE);
		holder.attachmentButtonMe.setOnClickListener(stickerAttachmentOnClickListener);
		holder.attachmentProgressMe.setVisibility(View.GONE);
		
		holder.textProgressValueMe.setVisibility(View.GONE);
		holder.barMe.setVisibility(View.GONE);

		holder.bodyMe.setVisibility(View.GONE);
		
		holder.textBubbleTimeMe.setText(DateFormatUtil.formatMessageDate(timestamp));
		
		displayStickerAttachment(main, body, holder.attachmentButtonMe, attachmentType);

	}
	
	/**
	 * The incoming version also sets the sender name; the main argument is the contact bubble,
	 * which is hidden when the sticker key is unknown.
	 */
	private void populateStickerIncomingBubble(View main, String body, String from, long timestamp, String status, ViewHolder holder, String attachmentType, int color_index) {
		
		holder.attachmentButtonContact.setVisibility(View.VISIBLE);
		holder.attachmentButtonContact.setOnClickListener(stickerAttachmentOnClickListener);
		holder.attachmentProgressContact.setVisibility(View.GONE);
		
		holder.textProgressValueContact.setVisibility(View.GONE);
		holder.barContact.setVisibility(View.GONE);

		holder.bodyContact.setVisibility(View.GONE);
		
		displayStickerAttachment(main, body, holder.attachmentButtonContact, attachmentType);
		
		holder.textBubbleTimeContact.setText(DateFormatUtil.formatMessageDate(timestamp));
		
		// user name -- start
		holder.usernameContact.setVisibility(View.VISIBLE);
		holder.usernameContact.setText(from);
		holder.usernameContact.setTextColor(Color.parseColor(colors[color_index]));
		// user name -- end
	}
	
	/**
	 * Looks up the drawable for the sticker key in StickerImageAdapter. When the lookup gives null
	 * the whole bubble is hidden; the next bindView sets it visible again, so a recycled view
	 * recovers.
	 */
	private void displayStickerAttachment(View main, String body, ImageButton imageButton, String mimeType){
		Integer resource = StickerImageAdapter.getStickerValue(body);
		
		if (resource != null){
			imageButton.setImageResource(resource);
		} else {
			// Unknown sticker: hide the whole bubble
			main.setVisibility(View.GONE);
		}
	}

	/**
	 * This method inflates a new chat row layout and returns it.
	 * By using CursorAdapter and implementing the "newView" and 
	 * "bindView" methods we avoid having to construct our own Adapter. 
	 */
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated with the parent for layout parameters but not attached, since the list attaches
		// rows itself. The contact lookup below fills contactList with the same key and values
		// bindView would compute, so the first bind finds them cached.
		View theView = LayoutInflater.from(context).inflate(R.layout.message_thread, parent, false);
		
		// Retrieve views
		String fromJid = cursor.getString(cursor.getColumnIndex("jid"));
		// Save the username
				String usernameMessage = cursor.getString(cursor.getColumnIndex("username"));
				// Same suffix rule as in bindView; the two must match, or newView and bindView
				// would cache the same sender under different keys.
				if (usernameMessage != null && !usernameMessage.contains("@")){
					usernameMessage = usernameMessage.concat(IMConstants.IM_SUFFIX);
				}
				
				ContactObject contact = contactList.get(usernameMessage);
				if (contact == null){
					contact = new ContactObject();
					contact.color_index = ParticipantsDAO.getColorIndex(context, fromJid + "/" + usernameMessage);
					contact.displayName = RosterDAO.getUsername(mContext, usernameMessage);
					
					// CHANGE WORKAROUND FOR NULL NICKNAMES
					if (contact.displayName == null && usernameMessage != null && usernameMessage.contains("@"))
					{
						try {
							contact.displayName = usernameMessage.split("@")[0];
						} catch (ArrayIndexOutOfBoundsException e) {
							contact.displayName = usernameMessage;
						}
					}
					
					// Only cache misses query ParticipantsDAO and RosterDAO; later rows from the
					// same sender reuse the entry.
					contactList.put(usernameMessage, contact);
				}
		
		/**
		 * A ViewHolder keeps references to children views to avoid 
		 * unnecessary calls to findViewById() on each row.
		 */
		ViewHolder holder = new ViewHolder();

		// Get references to the children view
		holder.bubbleContact = theView.findViewById(R.id.bubble_contact);
		// Each row layout holds both bubble variants; bindView decides which one is visible, so
		// the holder keeps references for both.
		holder.bubbleMe = theView.findViewById(R.id.bubble_me);
		holder.memberPresence = (LinearLayout) theView.findViewById(R.id.member_presence);
		holder.presence = (TextView) theView.findViewById(R.id.presence);

		// For outgoing bubbles
		holder.profilePicMe = (ImageView) holder.bubbleMe.findViewById(R.id.profilePic);

		holder.attachmentButtonMe =  (ImageButton) holder.bubbleMe.findViewById(R.id.btn_chat_attachment);
		holder.textBubbleTimeMe = (TextView) holder.bubbleMe.findViewById(R.id.bubble_time);
		holder.attachmentProgressMe = holder.bubbleMe.findViewById(R.id.layout_attachment_progress);

		holder.textProgressValueMe = (TextView) holder.bubbleMe.findViewById(R.id.textProgressValue);	

		holder.imageDeliveredMe = (ImageView) holder.bubbleMe.findViewById(R.id.delivered);
		
		holder.barMe =  (ProgressBar) holder.bubbleMe.findViewById(R.id.progressDownload);
		holder.bodyMe = (TextView) holder.bubbleMe.findViewById(R.id.bubble_message_body);
		holder.audioDurationTextMe = (TextView) holder.bubbleMe.findViewById(R.id.audioDurationText);
		holder.balloonMe = holder.bubbleMe.findViewById(R.id.bubble_balloon);
	
		// For incoming bubbles
		holder.profilePicContact = (ImageView) holder.bubbleContact.findViewById(R.id.profilePic);
		holder.attachmentButtonContact = (ImageButton) holder.bubbleContact.findViewById(R.id.btn_chat_attachment);
		holder.textBubbleTimeContact = (TextView) holder.bubbleContact.findViewById(R.id.bubble_time);
		holder.attachmentProgressContact = holder.bubbleContact.findViewById(R.id.layout_attachment_progress);
		holder.textProgressValueContact = (TextView) holder.bubbleContact.findViewById(R.id.textProgressValue);
		holder.barContact = (ProgressBar) holder.bubbleContact.findViewById(R.id.progressDownload);
		
		holder.bodyContact = (TextView) holder.bubbleContact.findViewById(R.id.bubble_message_body);
		holder.usernameContact = (TextView) holder.bubbleContact.findViewById(R.id.bubble_message_user);
		holder.audioDurationTextContact = (TextView) holder.bubbleContact.findViewById(R.id.audioDurationText);
		holder.balloonContact = holder.bubbleContact.findViewById(R.id.bubble_balloon);

		// Set a reference to the holder object in the tag of the view
		// for future references.
		theView.setTag(holder);

		// The tag set above is what bindView reads, so it skips its own findViewById pass for
		// views created here.
		return theView;
	}

	/**
	 * Called with a progress percentage for a key registered in progressMap. If the key has no
	 * bubble, because it is off screen or was never bound, the update is dropped here and the next
	 * bind reads DOWNLOADMAP or UPLOADMAP instead. A null progress would throw
	 * NullPointerException when unboxed for setProgress.
	 */
	@Override
	public void onAttachmentProgressUpdate(String attachmentLocalUrl, Integer progress) {
		View view = progressMap.get(attachmentLocalUrl);
		
		if (view != null){
			ProgressBar bar = (ProgressBar) view.findViewById(R.id.progressDownload);
			TextView textProgressValue = (TextView) view.findViewById(R.id.textProgressValue);

			View attachmentButton = view.findViewById(R.id.btn_chat_attachment);
			View attachmentProgress = view.findViewById(R.id.layout_attachment_progress);


			
			// Bar and text are always updated; for example 45 sets the bar to 45 and the text to
			// "45%". Visibility only changes at the two end points below.
			bar.setProgress(progress);
			textProgressValue.setText(progress + "%");
			
			// 0 switches the bubble from button to progress layout, 100 switches it back; values
			// in between leave visibility as it is.
			if(progress == 0){
				attachmentButton.setVisibility(View.GONE);
				attachmentProgress.setVisibility(View.VISIBLE);
				bar.setVisibility(View.VISIBLE);
				textProgressValue.setVisibility(View.VISIBLE);
			} else if (progress == 100){
				attachmentProgress.setVisibility(View.GONE);
				attachmentButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Expects the clicked TextView text as "name|phone" and opens the system insert-contact screen
	 * prefilled with both. Text without "|" throws ArrayIndexOutOfBoundsException at
	 * contactInfo[1].
	 */
	private class ContactClickableSpan extends ClickableSpan{

		@Override
		public void onClick(View widget) {
			String[] contactInfo = ((TextView) widget).getText().toString().split("\\|");
			String displayName = contactInfo[0];
			String phone = contactInfo[1];
			
			Intent intent = new Intent(Intent.ACTION_INSERT);
			intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
			intent.putExtra(ContactsContract.Intents.Insert.NAME, displayName);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
			// This extra asks the contacts screen to close after saving and return to the chat.
			intent.putExtra("finishActivityOnSaveCompleted", true);
			mContext.startActivity(intent);
		}
		
	}
	
	/**
	 * Cached per sender in contactList: the name shown on incoming bubbles and the index into
	 * colors.
	 */
	private class ContactObject{
		String displayName;
		int color_index;
	}
	
	/**
	 * Caches the child views of one row for both sides. Only the outgoing side has a delivery
	 * indicator and only the incoming side a sender name, which is why populate methods touch
	 * different fields per direction.
	 */
	static class ViewHolder {
		long id;
		// For outgoing bubbles
		ImageView profilePicMe;
		ImageButton attachmentButtonMe;
		TextView textBubbleTimeMe;
		View attachmentProgressMe;
		TextView textProgressValueMe;
		ProgressBar barMe;
		ImageView imageDeliveredMe;
		TextView bodyMe;
		TextView audioDurationTextMe;
		View balloonMe;
		
		
		// For incoming bubbles
		ImageView profilePicContact;
		ImageButton attachmentButtonContact;
		TextView textBubbleTimeContact;
		View attachmentProgressContact;
		TextView textProgressValueContact;
		ProgressBar barContact;
		TextView bodyContact;
		TextView audioDurationTextContact;
		View balloonContact;
		
		TextView usernameContact;
		
		View bubbleContact;
		View bubbleMe;
		
		// Member presence
		LinearLayout memberPresence;
		TextView presence;
	}

}
