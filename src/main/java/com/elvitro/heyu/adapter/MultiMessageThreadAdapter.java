/*
 * Renders each cursor row of a group chat thread as one of two chat bubbles (own messages and
 * other members' messages) or as a one-line presence notice, picking the bubble layout from the
 * row's direction and attachment type. newView inflates a row holding both bubbles and caches
 * their child views in a ViewHolder, and bindView shows one bubble and hands it to a populate
 * helper for plain text, contact cards, locations, stickers or file attachments. Sender display
 * names and colour indexes are looked up once per sender and cached in contactList. Attachment
 * bubbles are registered in progressMap under upload, download or audio keys, so that
 * onAttachmentProgressUpdate and updateAudioDuration can redraw the bubble on screen later.
 * Transfer and audio state is read from the static maps in FileAttachmentManager, so a rebound row
 * shows the current progress.
 */
package com.elvitro.heyu.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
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

public class MultiMessageThreadAdapter extends CursorAdapter implements DownloadAttachmentOnClickListener.OnAttachmentProgressUpdate {

	private static final String TAG = MultiMessageThreadAdapter.class.getSimpleName();
    /**
     * Palette for sender names in incoming bubbles, indexed by each contact's color_index, so that
     * index must lie between 0 and 4.
     */
    private final String[] colors = {"#CC6699", "#33CC99", "#993399", "#3399CC", "#FF6600"};
    /**
     * Cache keyed by the normalised sender address, filled by both newView and bindView so each
     * sender is looked up in the DAOs only once per adapter.
     */
    HashMap<String, ContactObject> contactList = new HashMap<String, ContactObject>();
	ContactClickableSpan contactClickableSpan = new ContactClickableSpan();
	ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.BLUE);

	private Context mContext;
	/**
	 * Maps an upload packet id, a download remote URL or a local attachment path to the bubble
	 * view that currently shows it. bindView removes a recycled bubble's old entries before adding
	 * new ones.
	 */
	private HashMap<String, View> progressMap;
	private ImageLoader imageLoader;
	private UriPhotoLoader uriLoader;
	/**
	 * Own username from the application object, used as the key for loading the profile picture
	 * shown in outgoing bubbles.
	 */
	private String currentuser;
	/**
	 * Built with this adapter as its progress callback, so download progress comes back through
	 * onAttachmentProgressUpdate.
	 */
	private DownloadAttachmentOnClickListener downloadAttachmentOnClickListener;
	private VcardAttachmentOnClickListener vcardAttachmentOnClickListener;
	private LocationAttachmentOnClickListener locationAttachmentOnClickListener;
	private StickerAttachmentOnClickListener stickerAttachmentOnClickListener;

	public MultiMessageThreadAdapter(Context context, LayoutInflater inflater, Cursor c) {
		super(context, c);
		this.mContext = context;
		this.progressMap = new HashMap<String, View>();
		this.imageLoader = new ImageLoader(context);
		this.uriLoader = new UriPhotoLoader(context);
		currentuser = ((BabbleIMApplication)context.getApplicationContext()).getUsername();
		downloadAttachmentOnClickListener = new DownloadAttachmentOnClickListener(this);
		vcardAttachmentOnClickListener = new VcardAttachmentOnClickListener();
		locationAttachmentOnClickListener = new LocationAttachmentOnClickListener();
		stickerAttachmentOnClickListener = new StickerAttachmentOnClickListener();
	}

	/**
	 * Delegates to the image loader used for attachment thumbnails, location maps and other
	 * attachment images.
	 */
	public void flush() {
		imageLoader.flush();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		// Row id, used as the packet id for outgoing uploads and as the thumbnail key for image
		// and video attachments.
		String packetId = cursor.getString(cursor.getColumnIndex("_id"));
		final String jid = cursor.getString(cursor.getColumnIndex("jid"));
		Log.i(TAG,jid);
		String from = cursor.getString(cursor.getColumnIndex("username"));
		// Keeps the raw username before the suffix is added, because the presence check below
		// compares against that unmodified value.
		String presence = from;

		// Bare usernames get IM_SUFFIX appended so cache keys and roster lookups always use a full
		// address, while names that already contain "@" are kept as they are.
		if (from != null && !from.contains("@"))
			from = from.concat(IMConstants.IM_SUFFIX);
		
		ContactObject contact = contactList.get(from);
		if (contact == null) {
			contact = new ContactObject();

            // Colour index is stored per thread and member, keyed as jid + "/" + sender.
            contact.color_index = ParticipantsDAO.getColorIndex(context, jid + "/" + from);

            contact.displayName = RosterDAO.getUsername(mContext, from);
			// Fallback when the roster has no name: the part before "@", so "bob@host" shows as
			// "bob".
			if (contact.displayName == null && from != null && from.contains("@"))
				contact.displayName = from.split("@")[0];
			contactList.put(from, contact);
		}

		String dir = cursor.getString(cursor.getColumnIndex("direction"));
		String msg = cursor.getString(cursor.getColumnIndex("body"));
		Log.i(TAG,""+msg);
		long ts = cursor.getLong(cursor.getColumnIndex("timestamp"));
		String attach = cursor.getString(cursor.getColumnIndex("attachment_local_url"));
		String remoteAttach = cursor.getString(cursor.getColumnIndex("attachment_remote_url"));
		String mimetype = cursor.getString(cursor.getColumnIndex("attachment_type"));
		String status = cursor.getString(cursor.getColumnIndex("status"));
		Log.i(TAG,"status "+status);
		ViewHolder holder = (ViewHolder) view.getTag();
		
		// Repeats newView's lookups for a view that reaches bindView without a holder tag.
		if (holder == null) {
			holder = new ViewHolder();
			holder.bubbleContact = view.findViewById(R.id.bubble_contact);
			holder.bubbleMe = view.findViewById(R.id.bubble_me);

            holder.memberPresence= (LinearLayout)view.findViewById(R.id.member_presence);
            holder.presence= (TextView)view.findViewById(R.id.presence);

			holder.profilePicMe = (ImageView) holder.bubbleMe.findViewById(R.id.profilePic);
			holder.attachmentButtonMe = (ImageButton) holder.bubbleMe.findViewById(R.id.btn_chat_attachment);
			holder.textBubbleTimeMe = (TextView) holder.bubbleMe.findViewById(R.id.bubble_time);
			holder.attachmentProgressMe = holder.bubbleMe.findViewById(R.id.layout_attachment_progress);
			holder.textProgressValueMe = (TextView) holder.bubbleMe.findViewById(R.id.textProgressValue);
			holder.barMe = (ProgressBar) holder.bubbleMe.findViewById(R.id.progressDownload);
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

		// Clear any tags left on the bubbles from a previous bind
		holder.bubbleMe.setTag(null);
		holder.bubbleContact.setTag(null);
		// Removes every map entry whose value is this recycled bubble, not only one key. Otherwise
		// a progress or audio update for the row's previous message would draw onto the message
		// now bound here.
		progressMap.values().removeAll(Collections.singleton(holder.bubbleMe));
		progressMap.values().removeAll(Collections.singleton(holder.bubbleContact));

        // Rows whose username is "member_presence" are join or leave notices: both bubbles are
        // hidden and the body text is shown in the presence line.
        if("member_presence".equals(presence))
        {
            holder.bubbleContact.setVisibility(View.GONE);
            holder.bubbleMe.setVisibility(View.GONE);

            holder.presence.setText(msg);
            holder.memberPresence.setVisibility(View.VISIBLE);

            Log.i(TAG," visible "+msg);
        }
        else if (dir == null) {
            holder.memberPresence.setVisibility(View.GONE);
			holder.bubbleContact.setVisibility(View.GONE);
			holder.bubbleMe.setVisibility(View.GONE);
		} else {

            holder.memberPresence.setVisibility(View.GONE);
            // Audio duration labels are hidden by default; only the attachment branch can show
            // them again.
            holder.audioDurationTextMe.setVisibility(View.GONE);
            holder.audioDurationTextContact.setVisibility(View.GONE);

		// An empty or null attachment type means a plain text message. Any type not matched below
		// ("text/vcard", "text/location", "text/sticker") falls through to the generic file
		// attachment bubble.
		if (StringUtils.isEmpty(mimetype)) {
			if (dir.equals("outgoing")) {
				holder.bubbleMe.setVisibility(View.VISIBLE);
				holder.bubbleContact.setVisibility(View.GONE);
                holder.memberPresence.setVisibility(View.GONE);
				holder.balloonMe.setBackgroundResource(R.drawable.chat_bubble_outgoing);
				uriLoader.DisplayImage(currentuser, holder.profilePicMe);

				populateOutgoingBubble(msg, ts, holder, status);
			} else {
				holder.bubbleMe.setVisibility(View.GONE);
				holder.bubbleContact.setVisibility(View.VISIBLE);
				holder.balloonContact.setBackgroundResource(R.drawable.chat_bubble_incoming);
				uriLoader.DisplayImage(from, holder.profilePicContact);
                populateIncomingBubble(msg, contact.displayName, ts, holder,contact.color_index);
			}
		} else if ("text/vcard".equals(mimetype)) {
			if (dir.equals("outgoing")) {
				holder.bubbleMe.setVisibility(View.VISIBLE);
				holder.bubbleContact.setVisibility(View.GONE);
				holder.balloonMe.setBackgroundResource(R.drawable.chat_bubble_outgoing);
				uriLoader.DisplayImage(currentuser, holder.profilePicMe);
				populateVcardOutgoingBubble(msg, ts, status, holder);
			} else {
				holder.bubbleMe.setVisibility(View.GONE);
				holder.bubbleContact.setVisibility(View.VISIBLE);
				holder.balloonContact.setBackgroundResource(R.drawable.chat_bubble_incoming);
				uriLoader.DisplayImage(from, holder.profilePicContact);
                populateVcardIncomingBubble(msg, contact.displayName, ts, status, holder,contact.color_index);
			}
		} else if ("text/location".equals(mimetype)) {
			if (dir.equals("outgoing")) {
				holder.bubbleMe.setVisibility(View.VISIBLE);
				holder.bubbleContact.setVisibility(View.GONE);
				holder.balloonMe.setBackgroundResource(R.drawable.chat_bubble_outgoing);
				uriLoader.DisplayImage(currentuser, holder.profilePicMe);
				populateLocationOutgoingBubble(msg, ts, status, holder, mimetype);
			} else {
				holder.bubbleMe.setVisibility(View.GONE);
				holder.bubbleContact.setVisibility(View.VISIBLE);
				holder.balloonContact.setBackgroundResource(R.drawable.chat_bubble_incoming);
				uriLoader.DisplayImage(from, holder.profilePicContact);
                populateLocationIncomingBubble(contact.displayName, msg, ts, status, holder, mimetype,contact.color_index);
			}
		} else if("text/sticker".equals(mimetype)){
			if (dir.equals("outgoing")) {
				holder.bubbleMe.setVisibility(View.VISIBLE);
				holder.bubbleContact.setVisibility(View.GONE);
				// Stickers are drawn without a balloon background, unlike every other message
				// type.
				holder.balloonMe.setBackgroundColor(Color.TRANSPARENT);
				uriLoader.DisplayImage(currentuser, holder.profilePicMe);
				populateStickerOutgoingBubble(holder.bubbleMe, msg, ts, status, holder, mimetype);
			} else {
				holder.bubbleMe.setVisibility(View.GONE);
				holder.bubbleContact.setVisibility(View.VISIBLE);
				holder.balloonContact.setBackgroundColor(Color.TRANSPARENT);
				uriLoader.DisplayImage(from, holder.profilePicContact);
                populateStickerIncomingBubble(holder.bubbleContact, contact.displayName, msg, ts, status, holder, mimetype,contact.color_index);
			}
		} 
		else {
			if (dir.equals("outgoing")) {
				holder.bubbleMe.setVisibility(View.VISIBLE);
				holder.bubbleContact.setVisibility(View.GONE);
                holder.memberPresence.setVisibility(View.GONE);
				holder.balloonMe.setBackgroundResource(R.drawable.chat_bubble_outgoing);
				uriLoader.DisplayImage(currentuser, holder.profilePicMe);
				// Outgoing attachments pass the raw sender address, while incoming ones pass the
				// display name, because only the incoming bubble shows a name label.
				populateAttachmentBubble(packetId, jid, from, msg, ts, attach, remoteAttach, mimetype, status, "outgoing", contact.color_index, holder);
			} else {
				holder.bubbleMe.setVisibility(View.GONE);
				holder.bubbleContact.setVisibility(View.VISIBLE);
				holder.balloonContact.setBackgroundResource(R.drawable.chat_bubble_incoming);
				uriLoader.DisplayImage(from, holder.profilePicContact);
				populateAttachmentBubble(packetId, jid, contact.displayName, msg, ts, attach, remoteAttach, mimetype, status, "incoming", contact.color_index, holder);
			}
		}
		}
	}

	/**
	 * Selects the views of one bubble by direction, sets the attachment icon, then either shows
	 * live transfer progress or wires the button to the download listener and restores the audio
	 * state. Incoming bubbles are registered under the remote URL; outgoing ones under both the
	 * packet id and the local path.
	 */
	private void populateAttachmentBubble(String packetId, String jid, String from, String msg, long ts, String attach, String remoteAttach,
			String mimetype, String status, String dir, int color_index, ViewHolder holder) {
		TextView textBubbleUsername = null;
		ImageButton imageButton = null;
		TextView textBubbleTime = null;
		View layoutAttachmentProgress = null;
		TextView textProgressValue = null;
		ProgressBar progress = null;
		ImageView imageDelivered = null;
		TextView bodyText = null;
		TextView audioDurationTextView = null;
		View bubble = null;
		
		// Any dir other than "incoming" is treated as outgoing, which leaves textBubbleUsername
		// null and sets imageDelivered.
		boolean incoming = "incoming".equals(dir);
		
		if (incoming) {
			bubble = holder.bubbleContact;
			imageButton = holder.attachmentButtonContact;
			textBubbleTime = holder.textBubbleTimeContact;
			layoutAttachmentProgress = holder.attachmentProgressContact;
			textProgressValue = holder.textProgressValueContact;
			progress = holder.barContact;
			bodyText = holder.bodyContact;
			audioDurationTextView = holder.audioDurationTextContact;
			textBubbleUsername = holder.usernameContact;
		} else {
			bubble = holder.bubbleMe;
			imageButton = holder.attachmentButtonMe;
			textBubbleTime = holder.textBubbleTimeMe;
			layoutAttachmentProgress = holder.attachmentProgressMe;
			textProgressValue = holder.textProgressValueMe;
			progress = holder.barMe;
			bodyText = holder.bodyMe;
			audioDurationTextView = holder.audioDurationTextMe;
			imageDelivered = holder.imageDeliveredMe;
		}

		bodyText.setVisibility(View.GONE);
		audioDurationTextView.setVisibility(View.GONE);

		Log.d(TAG, "packetId " + packetId);
		Log.d(TAG,"Remote Url: " + remoteAttach + " Local Url: " + attach);

		// The top-level media type decides the icon, so "image/jpeg" becomes "image". mimetype
		// must be non-null here, which bindView ensures by sending empty types to the text branch.
		String mime = mimetype.split("/")[0];
		Log.d(TAG,"Remote Url mimtype " + mime);

		if ("video".equals(mime) || "image".equals(mime)) {
			imageButton.setImageResource(R.drawable.share_media);
			imageButton.setVisibility(View.VISIBLE);
			// Images and videos get a thumbnail keyed by the packet id, drawn over the placeholder
			// icon set just before.
			this.imageLoader.DisplayImage(packetId, imageButton, mimetype);
		} else {
			if ("audio".equals(mime)) {
				imageButton.setImageResource(R.drawable.btn_voice_play);
				imageButton.setVisibility(View.VISIBLE);
			} else {
				imageButton.setImageResource(R.drawable.share_media);
				imageButton.setVisibility(View.VISIBLE);
			}
		}

		textBubbleTime.setText(DateFormatUtil.formatMessageDate(ts));
		
		// Audio playback state is keyed by the local attachment path, so a rebound row gets back
		// its last duration text and play or pause icon.
		String durationText = FileAttachmentManager.AUDIOPROGRESSMAP.get(attach);
		Boolean isPlayingBtn = FileAttachmentManager.AUDIOICONMAP.get(attach);

		Log.d(TAG, ">>>KEY: " + attach + "|DURATION: " + durationText +" | IS_PLAYING: " + isPlayingBtn);
		
		// Incoming Attachment
		if (incoming) {
			textBubbleUsername.setText(from);
            textBubbleUsername.setTextColor(Color.parseColor(colors[color_index]));
            textBubbleUsername.setVisibility(View.VISIBLE);

			// A non-null entry in DOWNLOADMAP means a download of this remote URL is running, and
			// the value is its percentage.
			Integer value = FileAttachmentManager.DOWNLOADMAP.get(remoteAttach);
			progressMap.put(remoteAttach, bubble);
			
			if (value != null) { // download in progress
				layoutAttachmentProgress.setVisibility(View.VISIBLE);
				imageButton.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				textProgressValue.setVisibility(View.VISIBLE);

				progress.setProgress(value);
				textProgressValue.setText(value + "%");
			} else {
				layoutAttachmentProgress.setVisibility(View.GONE);
				// The tag carries the remote URL, local path, type and thread jid, which the
				// shared click listener reads to open or download the file.
				imageButton.setTag(downloadAttachmentOnClickListener.new AttachmentObject(remoteAttach, attach, mimetype, jid));
				imageButton.setOnClickListener(downloadAttachmentOnClickListener);
				
				// Add durationText to view
				if (durationText != null) {
					audioDurationTextView.setVisibility(View.VISIBLE);
					audioDurationTextView.setText(durationText);
				} 
				else {
					audioDurationTextView.setVisibility(View.GONE);
				}
				
				// The pause or play icon is applied only to audio, and only when a playback state
				// was recorded; otherwise the icon chosen earlier stays.
				if(isPlayingBtn != null && "audio".equals(mime)) {
					if (isPlayingBtn)
						imageButton.setImageResource(R.drawable.btn_voice_pause_this);
					else
						imageButton.setImageResource(R.drawable.btn_voice_play);
				}
			}
		}
		// Outgoing Attachment
		else {
			// Outgoing progress is keyed by packet id in UPLOADMAP. Registering the local path as
			// well lets audio updates, which use that path, find this bubble.
			Integer value = FileAttachmentManager.UPLOADMAP.get(packetId);
			progressMap.put(packetId, bubble);
			progressMap.put(attach, bubble);
			// upload is in progress, provide the user with info
			if (value != null) {
				layoutAttachmentProgress.setVisibility(View.VISIBLE);
				imageButton.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				textProgressValue.setVisibility(View.VISIBLE);
				progress.setProgress(value);
				textProgressValue.setText(value + "%");
			} else {
				layoutAttachmentProgress.setVisibility(View.GONE);
				imageButton.setTag(downloadAttachmentOnClickListener.new AttachmentObject(remoteAttach, attach, mimetype, jid));
				imageButton.setOnClickListener(downloadAttachmentOnClickListener);
				
				// Add durationText to view
				if (durationText != null) {
					audioDurationTextView.setVisibility(View.VISIBLE);
					audioDurationTextView.setText(durationText);
				} 
				else {
					audioDurationTextView.setVisibility(View.GONE);
				}
				
				if(isPlayingBtn != null && "audio".equals(mime)) {
					if (isPlayingBtn)
						imageButton.setImageResource(R.drawable.btn_voice_pause_this);
					else
						imageButton.setImageResource(R.drawable.btn_voice_play);
				}

			}
			if (status != null && status.equals("delivered")) {
				imageDelivered.setVisibility(View.VISIBLE);
			} else {
				imageDelivered.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Called with the local attachment path as key. It redraws the registered bubble if one is on
	 * screen, then always records the state in the static maps so bindView can restore it after
	 * scrolling. An empty key is ignored.
	 */
	public void updateAudioDuration(String key, String durationText, boolean isPlaying) {

		if(!TextUtils.isEmpty(key)) {
			
			View bubble = progressMap.get(key);
			if (bubble != null) {
				Log.d(TAG, ">>>UPDATING");
				ImageButton imageButton = (ImageButton) bubble.findViewById(R.id.btn_chat_attachment);
				TextView audioDurationTextView = (TextView) bubble.findViewById(R.id.audioDurationText);
				
				if (isPlaying)
					imageButton.setImageResource(R.drawable.btn_voice_pause_this);
				else {
					imageButton.setImageResource(R.drawable.btn_voice_play);
					audioDurationTextView.setVisibility(View.GONE);
					audioDurationTextView.setText("--:--/--:--");
				}

				if (durationText != null) {
					audioDurationTextView.setVisibility(View.VISIBLE);
					audioDurationTextView.setText(durationText);
				}
			}
			FileAttachmentManager.AUDIOPROGRESSMAP.put(key, durationText);
			FileAttachmentManager.AUDIOICONMAP.put(key, isPlaying);
			
			// The values are read back from the maps only for the log line that follows.
			durationText = FileAttachmentManager.AUDIOPROGRESSMAP.get(key);
			isPlaying = FileAttachmentManager.AUDIOICONMAP.get(key);
			Log.d(TAG, ">>>##Key:" + key + " |DURATION: " + durationText +" | IS_PLAYING: " + isPlaying );
		}
		
	}

	/**
	 * Plain text from the current user: attachment views are hidden and the body goes through
	 * EmojiUtil so emoji codes display as images.
	 */
	private void populateOutgoingBubble(String msg, long ts, ViewHolder holder, String status) {
		holder.attachmentButtonMe.setVisibility(View.GONE);
		holder.attachmentProgressMe.setVisibility(View.GONE);
		holder.bodyMe.setVisibility(View.VISIBLE);
		holder.bodyMe.setText(EmojiUtil.getSpannableEmojiText(mContext, msg));
		holder.textBubbleTimeMe.setText(DateFormatUtil.formatMessageDate(ts));
		if (status != null && status.equals("delivered")) {
			holder.imageDeliveredMe.setVisibility(View.VISIBLE);
		} else {
			holder.imageDeliveredMe.setVisibility(View.GONE);
		}
	}

	/**
	 * Plain text from another member, with the sender's name tinted from the palette by
	 * colorIndex.
	 */
	private void populateIncomingBubble(String msg, String from, long ts, ViewHolder holder, int colorIndex) {
		// Make sure anything that should be gone is actually gone
		holder.attachmentButtonContact.setVisibility(View.GONE);
		holder.attachmentProgressContact.setVisibility(View.GONE);
		holder.bodyContact.setVisibility(View.VISIBLE);
		
		holder.bodyContact.setText(EmojiUtil.getSpannableEmojiText(mContext, msg));

		holder.textBubbleTimeContact.setText(DateFormatUtil.formatMessageDate(ts));
		holder.usernameContact.setVisibility(View.VISIBLE);
		holder.usernameContact.setText(from);
        holder.usernameContact.setTextColor(Color.parseColor(colors[colorIndex]));
	}

	/**
	 * The whole message is set as the button tag for the vCard listener, but only the text before
	 * the first "|" is shown, so "Ann|123" shows "Ann".
	 */
	private void populateVcardOutgoingBubble(String msg, long ts, String status, ViewHolder holder) {
		holder.attachmentButtonMe.setImageResource(R.drawable.share_contact);
		holder.attachmentButtonMe.setVisibility(View.VISIBLE);
		holder.attachmentButtonMe.setTag(msg);
		holder.attachmentButtonMe.setOnClickListener(vcardAttachmentOnClickListener);
		holder.attachmentProgressMe.setVisibility(View.GONE);
		holder.bodyMe.setVisibility(View.VISIBLE);
		if (status != null && status.equals("delivered")) {
			holder.imageDeliveredMe.setVisibility(View.VISIBLE);
		} else {
			holder.imageDeliveredMe.setVisibility(View.GONE);
		}
		holder.bodyMe.setText(msg.split("\\|")[0]);
		holder.textBubbleTimeMe.setText(DateFormatUtil.formatMessageDate(ts));
	}

	/**
	 * Incoming counterpart of the outgoing contact card, adding the tinted sender name and using
	 * the same "|" split for the body.
	 */
	private void populateVcardIncomingBubble(String message, String from,
			long timeStamp, String status, ViewHolder viewHolder, int colorIndex) {
		viewHolder.attachmentButtonContact.setImageResource(R.drawable.share_contact);
		viewHolder.attachmentButtonContact.setVisibility(View.VISIBLE);
		viewHolder.attachmentButtonContact.setTag(message);
		viewHolder.attachmentButtonContact.setOnClickListener(vcardAttachmentOnClickListener);
		// Hide the progress bar
		viewHolder.attachmentProgressContact.setVisibility(View.GONE);
		viewHolder.bodyContact.setVisibility(View.VISIBLE);
		viewHolder.bodyContact.setText(message.split("\\|")[0]);
		viewHolder.textBubbleTimeContact.setText(DateFormatUtil.formatMessageDate(timeStamp));
		viewHolder.usernameContact.setVisibility(View.VISIBLE);
		viewHolder.usernameContact.setText(from);
        viewHolder.usernameContact.setTextColor(Color.parseColor(colors[colorIndex]));
	}

	/**
	 * Shows a static map of the "latitude,longitude" in msg, sized to half the shorter screen side.
	 */
	private void displayLocationAttachment(String msg, ImageButton ib, String attachment_type) {
    	// Map size is half the shorter screen side, for example 1080 by 1920 pixels gives a 540 by
    	// 540 image.
    	DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
    	int size = displayMetrics.widthPixels;
    	if(displayMetrics.heightPixels < size)
    		size = displayMetrics.heightPixels;
    	
    	size = size / 2;

		if (msg == null) {
			ib.setImageResource(R.drawable.share_media);
			return;
		}
		// The first two comma-separated fields are used as latitude and longitude, and a message
		// with fewer than two fields keeps the generic media icon.
		String[] times = msg.split(",");
		if (times.length < 2) {
			ib.setImageResource(R.drawable.share_media);
			return;
		}
    	// Builds a Google Static Maps request with one red marker at the coordinates, each part
    	// URL-encoded.
    	String url = "http://maps.googleapis.com/maps/api/staticmap?markers=color:red%7Clabel:C%7C" + 
    			Uri.encode(times[0]) + "," + Uri.encode(times[1]) +
                "&size=" + size + "x" + size + "&sensor=false&key=YOUR_MAPS_API_KEY";
    	
    	imageLoader.DisplayImage(url, ib, true, attachment_type);
	}
	
	// OUTGOING
	private void populateLocationOutgoingBubble(String msg, long ts, String status, ViewHolder holder, String mimetype) {
		// Make sure anything that should be gone is actually gone
		holder.attachmentButtonMe.setVisibility(View.VISIBLE);
		holder.attachmentProgressMe.setVisibility(View.GONE);
		holder.textProgressValueMe.setVisibility(View.GONE);
		holder.barMe.setVisibility(View.GONE);
		holder.bodyMe.setVisibility(View.GONE);

		holder.textBubbleTimeMe.setText(DateFormatUtil.formatMessageDate(ts));
		if (status != null && status.equals("delivered")) {
			holder.imageDeliveredMe.setVisibility(View.VISIBLE);
		} else {
			holder.imageDeliveredMe.setVisibility(View.GONE);
		}

		displayLocationAttachment(msg, holder.attachmentButtonMe, mimetype);

		// The raw "latitude,longitude" message is stored as the tag for the location click
		// listener.
		holder.attachmentButtonMe.setTag(msg);
		holder.attachmentButtonMe.setOnClickListener(locationAttachmentOnClickListener);
	}

	// INCOMING
	private void populateLocationIncomingBubble(String from, String msg, long ts, String status, ViewHolder holder, String mimetype, int colorIndex) {
		// Hide whatever needs to be hidden
		holder.attachmentButtonContact.setVisibility(View.VISIBLE);
		holder.attachmentProgressContact.setVisibility(View.GONE);
		holder.textProgressValueContact.setVisibility(View.GONE);
		holder.barContact.setVisibility(View.GONE);
		holder.bodyContact.setVisibility(View.GONE);
		holder.usernameContact.setVisibility(View.VISIBLE);
		holder.usernameContact.setText(from);
        holder.usernameContact.setTextColor(Color.parseColor(colors[colorIndex]));

		displayLocationAttachment(msg, holder.attachmentButtonContact, mimetype);

		holder.attachmentButtonContact.setTag(msg);
		holder.attachmentButtonContact.setOnClickListener(locationAttachmentOnClickListener);
		holder.textBubbleTimeContact.setText(DateFormatUtil.formatMessageDate(ts));
	}
	
	// OUTGOING
	private void populateStickerOutgoingBubble(View messageBubble, String msg, long ts, String status, ViewHolder holder, String mimetype) { 
		// Sticker bubbles show only the sticker image inside the attachment button and use the
		// shared sticker click listener.
		holder.attachmentButtonMe.setVisibility(View.VISIBLE);
		holder.attachmentButtonMe.setOnClickListener(stickerAttachmentOnClickListener);
		holder.attachmentProgressMe.setVisibility(View.GONE);
		holder.textProgressValueMe.setVisibility(View.GONE);
		holder.barMe.setVisibility(View.GONE);
		holder.bodyMe.setVisibility(View.GONE);

		holder.textBubbleTimeMe.setText(DateFormatUtil.formatMessageDate(ts));
		if (status != null && status.equals("delivered")) {
			holder.imageDeliveredMe.setVisibility(View.VISIBLE);
		} else {
			holder.imageDeliveredMe.setVisibility(View.GONE);
		}

		displayStickerAttachment(messageBubble, msg, holder.attachmentButtonMe, mimetype);
	}

	// INCOMING
	private void populateStickerIncomingBubble(View messageBubble, String from, String msg, long ts, String status, ViewHolder holder, String mimetype, int colorIndex) {
		// Hide whatever needs to be hidden
		holder.attachmentButtonContact.setVisibility(View.VISIBLE);
		holder.attachmentButtonContact.setOnClickListener(stickerAttachmentOnClickListener);
		holder.attachmentProgressContact.setVisibility(View.GONE);
		holder.textProgressValueContact.setVisibility(View.GONE);
		holder.barContact.setVisibility(View.GONE);
		holder.bodyContact.setVisibility(View.GONE);
		holder.usernameContact.setVisibility(View.VISIBLE);
		holder.usernameContact.setText(from);
        holder.usernameContact.setTextColor(Color.parseColor(colors[colorIndex]));

		displayStickerAttachment(messageBubble, msg, holder.attachmentButtonContact, mimetype);

		holder.textBubbleTimeContact.setText(DateFormatUtil.formatMessageDate(ts));
	}

	/**
	 * The message text is the sticker key. If StickerImageAdapter has no resource for it, the
	 * whole bubble is hidden instead of showing an empty button.
	 */
	private void displayStickerAttachment(View messageBubble, String msg, ImageButton ib,String attachment_type) {
    	Integer res = StickerImageAdapter.getStickerValue(msg);
        if (res != null)
        	ib.setImageResource(res);
        else
        	messageBubble.setVisibility(View.GONE);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Each row layout holds both bubbles and the presence line, and bindView decides which one
		// is visible.
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.message_thread, parent, false);

		String jid = cursor.getString(cursor.getColumnIndex("jid"));
		String from = cursor.getString(cursor.getColumnIndex("username"));

		if (from != null && !from.contains("@"))
			from = from.concat(IMConstants.IM_SUFFIX);

		// Fills the same sender cache as bindView, so a name or colour is looked up at most once
		// for a sender.
		ContactObject contact = contactList.get(from);
		if (contact == null) {
			contact = new ContactObject();

            contact.color_index = ParticipantsDAO.getColorIndex(context, jid + "/" + from);

            contact.displayName = RosterDAO.getUsername(mContext, from);
            if(contact.displayName == null && from != null && from.contains("@")) {
                contact.displayName = from.split("@")[0];
            }
			contactList.put(from, contact);
		}

		ViewHolder vh = new ViewHolder();

		// Both bubbles use the same child ids, so each child is looked up inside its own bubble
		// rather than from the row root.
		vh.bubbleContact = view.findViewById(R.id.bubble_contact);
		vh.bubbleMe = view.findViewById(R.id.bubble_me);

        vh.memberPresence= (LinearLayout)view.findViewById(R.id.member_presence);
        vh.presence= (TextView)view.findViewById(R.id.presence);

		vh.profilePicMe = (ImageView) vh.bubbleMe.findViewById(R.id.profilePic);
		vh.attachmentButtonMe = (ImageButton) vh.bubbleMe.findViewById(R.id.btn_chat_attachment);
		vh.textBubbleTimeMe = (TextView) vh.bubbleMe.findViewById(R.id.bubble_time);
		vh.attachmentProgressMe = vh.bubbleMe.findViewById(R.id.layout_attachment_progress);
		vh.textProgressValueMe = (TextView) vh.bubbleMe.findViewById(R.id.textProgressValue);
		vh.imageDeliveredMe = (ImageView) vh.bubbleMe.findViewById(R.id.delivered);
		vh.barMe = (ProgressBar) vh.bubbleMe.findViewById(R.id.progressDownload);
		vh.bodyMe = (TextView) vh.bubbleMe.findViewById(R.id.bubble_message_body);
		vh.audioDurationTextMe = (TextView) vh.bubbleMe.findViewById(R.id.audioDurationText);
		vh.balloonMe = vh.bubbleMe.findViewById(R.id.bubble_balloon);

		vh.profilePicContact = (ImageView) vh.bubbleContact.findViewById(R.id.profilePic);
		vh.attachmentButtonContact = (ImageButton) vh.bubbleContact.findViewById(R.id.btn_chat_attachment);
		vh.textBubbleTimeContact = (TextView) vh.bubbleContact.findViewById(R.id.bubble_time);
		vh.attachmentProgressContact = vh.bubbleContact.findViewById(R.id.layout_attachment_progress);
		vh.textProgressValueContact = (TextView) vh.bubbleContact.findViewById(R.id.textProgressValue);
		vh.barContact = (ProgressBar) vh.bubbleContact.findViewById(R.id.progressDownload);
		vh.bodyContact = (TextView) vh.bubbleContact.findViewById(R.id.bubble_message_body);
		vh.usernameContact = (TextView) vh.bubbleContact.findViewById(R.id.bubble_message_user);
		vh.audioDurationTextContact = (TextView) vh.bubbleContact.findViewById(R.id.audioDurationText);
		vh.balloonContact = vh.bubbleContact.findViewById(R.id.bubble_balloon);

		view.setTag(vh);
		return view;
	}

	@Override
	public void onAttachmentProgressUpdate(String packetId, Integer progress) {
		View bubble = progressMap.get(packetId);
		if (bubble != null) {
			ProgressBar pb = (ProgressBar) bubble.findViewById(R.id.progressDownload);
			TextView tv = (TextView) bubble.findViewById(R.id.textProgressValue);
			View attachmentButton = bubble.findViewById(R.id.btn_chat_attachment);
			View attachmentProgress = bubble.findViewById(R.id.layout_attachment_progress);
			
			pb.setProgress(progress);
			tv.setText(progress + "%");
			
			if (progress == 0) {
				attachmentButton.setVisibility(View.GONE);
				attachmentProgress.setVisibility(View.VISIBLE);
				pb.setVisibility(View.VISIBLE);
				tv.setVisibility(View.VISIBLE);
			} 
			else if(progress == 100) {
				attachmentProgress.setVisibility(View.GONE);
				attachmentButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * On click, the tapped text is split on "|" into name and phone number, which fill a new
	 * contact in the system insert-contact screen. The text must contain a "|" or reading the
	 * second part fails.
	 */
	private class ContactClickableSpan extends ClickableSpan {

		@Override
		public void onClick(View widget) {
			TextView txtView=(TextView)widget;
			String[] nameType = txtView.getText().toString().split("\\|");
			String name = nameType[0];
			String number = nameType[1];

			Intent intent = new Intent(Intent.ACTION_INSERT);
			intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
			intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
			// Extra asking the contacts app to close after saving, so the user lands back in the
			// chat.
			intent.putExtra("finishActivityOnSaveCompleted", true);
			mContext.startActivity(intent);
		}



	}
	/**
	 * Cached per sender: the name shown above incoming bubbles and the index into the colors
	 * palette.
	 */
	private class ContactObject
	{
		String displayName;
        int color_index;
	}

	/**
	 * Holds the child views of both bubbles and the presence line for one row, filled once per
	 * inflated view and kept as the row's tag so binding avoids repeated view lookups.
	 */
	static class ViewHolder {
		long id;
		View bubbleContact;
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

		View bubbleMe;
        LinearLayout memberPresence;
        TextView presence;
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
	}	
}
