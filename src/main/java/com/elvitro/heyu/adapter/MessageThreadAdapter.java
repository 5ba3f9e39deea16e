/*
 * Binds each row of a chat message cursor to one shared row layout. The layout holds an outgoing
 * bubble, an incoming bubble, two secret-message panels, a cover and a presence line, and the
 * adapter shows the parts that fit the row's direction and attachment type. bindView reads the
 * columns, builds or reuses a ViewHolder, resets what a recycled row may still show, and hands off
 * to a populate method for text, vcard, location, sticker, secret text, secret attachment or file
 * attachment. Binding registers attachment bubbles in a key-to-view map and secret rows by packet
 * id, so later progress, audio and timer callbacks can reach the visible view directly. Transfer
 * progress and audio state kept in FileAttachmentManager's static maps are read on each bind, so a
 * recycled row shows the state of the message it now holds.
 */
package com.elvitro.heyu.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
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
import com.elvitro.heyu.interfaces.ConversationActivityInterface;
import com.elvitro.heyu.receivers.DownloadAttachmentOnClickListener;
import com.elvitro.heyu.receivers.LocationAttachmentOnClickListener;
import com.elvitro.heyu.receivers.StickerAttachmentOnClickListener;
import com.elvitro.heyu.receivers.VcardAttachmentOnClickListener;
import com.elvitro.heyu.services.FileAttachmentManager;
import com.elvitro.heyu.utilities.DateFormatUtil;
import com.elvitro.heyu.utilities.ImageLoader;
import com.elvitro.heyu.utilities.UriPhotoLoader;
import com.elvitro.heyu.utilities.emoji.EmojiUtil;

import java.util.Collections;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;

/**
 * Acts as the progress callback for the shared download listener, which receives this adapter in
 * the constructor.
 */
public class MessageThreadAdapter extends CursorAdapter
	implements DownloadAttachmentOnClickListener.OnAttachmentProgressUpdate {

    /**
     * Caches the child views of one inflated row, so findViewById runs only when a row's tag holds
     * no holder yet. The Me fields belong to the outgoing bubble and the Contact fields to the
     * incoming one.
     */
    static class ViewHolder {

        /**
         * Packet id of the message the row shows now. updateSecretProgress compares it with its
         * argument because a row registered in secretMap may since have been rebound to another
         * message.
         */
        String id;
        View bubbleContact, bubbleMe;
        View bubbleBalloonContact, bubbleBalloonMe;
        View secretCover;
        View secretContact;
        View secretMe;
        TextView textSecretTextMe;
        TextView textSecretTimerMe;
        ImageView secretAttachmentMe;
        TextView textSecretTextContact;
        TextView textSecretTimerContact;
        ImageView secretAttachmentContact;
        LinearLayout memberPresence;
        TextView presence;
        ImageView profilePicContact, profilePicMe;
        TextView textBubbleTimeMe, textBubbleTimeContact;
        View attachmentProgressMe, attachmentProgressContact;
        TextView textProgressValueMe, textProgressValueContact;
        ImageButton attachmentButtonMe, attachmentButtonContact;
        ImageView imageDeliveredMe, imageDisplayedMe, imageSms;
        TextView bodyMe, bodyContact;
        TextView audioDurationTextMe, audioDurationTextContact;
        ProgressBar barMe, barContact;
    }

    /**
     * Offers to save a contact from a clicked TextView whose text is a name and a phone joined by
     * a pipe. For example "name|12345" gives the name "name" and the phone "12345". Text with no
     * pipe has no second element after the split, and reading index 1 throws.
     */
    private class ContactClickableSpan extends ClickableSpan {

        @Override
        public void onClick(View widget) {
            String username_phone = ((TextView) widget).getText().toString();
            String[] username_phone_splits = username_phone.split("\\|");
            String username = username_phone_splits[0];
            String contact_phone = username_phone_splits[1];
            // The insert action with the contact directory type opens the system's new-contact
            // screen, prefilled from the name and phone extras. The last extra asks that screen to
            // close once the contact is saved.
            Intent intent = new Intent("android.intent.action.INSERT");
            intent.setType("vnd.android.cursor.dir/contact");
            intent.putExtra("name", username);
            intent.putExtra("phone", contact_phone);
            intent.putExtra("finishActivityOnSaveCompleted", true);
            mContext.startActivity(intent);
        }
    }

    private static final String TAG = MessageThreadAdapter.class.getSimpleName();

    /**
     * Column positions in the cursor, looked up by name at the top of bindView. getColumnIndex
     * returns -1 for a missing column, so every named column must be present in the query.
     */
    private int idIndex;
    private int jidIndex;
    private int directionIndex;
    private int bodyIndex;
    private int timestampIndex;
    private int localUrlIndex;
    private int remoteUrlIndex;
    private int typeIndex;
    private int statusIndex;

    /**
     * Loaders for attachment previews and for profile pictures. Both are built from the adapter's
     * context in the constructor.
     */
    ImageLoader imageLoader = null;
    UriPhotoLoader uriLoader = null;

    private boolean isIndexInit = false;
    /**
     * Maps an upload packet id, a remote attachment URL or a local attachment URL to the bubble
     * that shows it. The populate methods fill it, and onAttachmentProgressUpdate and
     * updateAudioDuration read it. Several keys can point to one bubble, and bindView removes
     * every key of a recycled bubble before rebinding it.
     */
    private HashMap<String, View> progressMap;
    /**
     * Maps a secret message's packet id to its whole row view, so updateSecretProgress can reach
     * the row's holder through the view tag.
     */
    private HashMap<String, View> secretMap;
    /**
     * Last timer value received for each secret packet id. It is kept even while no row is bound,
     * so the secret populate methods can show it when the message scrolls back into view.
     */
    private HashMap<String, Integer> secretValue;
    private Context mContext;

    ContactClickableSpan contactClickableSpan = new ContactClickableSpan();
    ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.BLUE);
    /**
     * These listeners are built once and shared by all rows. Each row's button or cover carries
     * its own data in its view tag, and the listener reads that tag on click.
     */
    private DownloadAttachmentOnClickListener downloadAttachmentOnClickListener;
    private VcardAttachmentOnClickListener vcardAttachmentOnClickListener;
    private LocationAttachmentOnClickListener locationAttachmentOnClickListener;
    private StickerAttachmentOnClickListener stickerAttachmentOnClickListener;
    private View.OnClickListener secretCoverOnClickListener;
    private ConversationActivityInterface activityInterface;
    private String username;

    /**
     * The cursor is handed to CursorAdapter. The user name taken from the application is the key
     * used to load the user's own profile picture.
     */
    public MessageThreadAdapter(final Context context, final ConversationActivityInterface activityInterface,
	    final LayoutInflater inflater, final Cursor c) {
	super(context, c);
	this.mContext = context;
	Log.i(TAG, "new instance MessageThreadAdapter");
	this.username = ((BabbleIMApplication) context.getApplicationContext()).getUsername();
	this.progressMap = new HashMap<String, View>();
	uriLoader = new UriPhotoLoader(context);
	this.secretMap = new HashMap<String, View>();
	this.secretValue = new HashMap<String, Integer>();
	imageLoader = new ImageLoader(context);
	// Passing this adapter as the OnAttachmentProgressUpdate is how transfer percentages come back
	// into onAttachmentProgressUpdate.
	this.downloadAttachmentOnClickListener = new DownloadAttachmentOnClickListener(this);
	this.vcardAttachmentOnClickListener = new VcardAttachmentOnClickListener();
	this.locationAttachmentOnClickListener = new LocationAttachmentOnClickListener();
	this.stickerAttachmentOnClickListener = new StickerAttachmentOnClickListener();
	// The cover's tag holds the packet id set by populateSecretIncomingBubble. A tap passes that
	// id to the activity's handleSecretMessage.
	this.secretCoverOnClickListener = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		String packetId = (String) v.getTag();
		activityInterface.handleSecretMessage(packetId);
	    }
	};
	this.activityInterface = activityInterface;
    }

    /**
     * An empty attachment type with a null direction is a presence line, "outgoing" is the user's
     * text bubble, and any other direction is a contact's text bubble. A non-empty type selects
     * vcard, location, sticker, secret text or file attachment. Any direction other than
     * "outgoing" counts as incoming. In the typed branches direction must not be null, because
     * equals is called on it.
     */
    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {

	String mimeType, remoteAttachmentUrl, localAttachmentUrl;
	if (!isIndexInit) {
	    this.idIndex = cursor.getColumnIndex("_id");
	    this.jidIndex = cursor.getColumnIndex("jid");
	    this.directionIndex = cursor.getColumnIndex("direction");
	    this.bodyIndex = cursor.getColumnIndex("body");
	    this.timestampIndex = cursor.getColumnIndex("timestamp");
	    this.localUrlIndex = cursor.getColumnIndex("attachment_local_url");
	    this.remoteUrlIndex = cursor.getColumnIndex("attachment_remote_url");
	    this.typeIndex = cursor.getColumnIndex("attachment_type");
	    this.statusIndex = cursor.getColumnIndex("status");
	    this.isIndexInit = false;
	}

	// The _id column, read as a string, serves as the message's packet id. It keys secretMap,
	// secretValue and the upload progress map.
	String id = cursor.getString(idIndex);
	String jid = cursor.getString(jidIndex);
	String direction = cursor.getString(directionIndex);
	String body = cursor.getString(bodyIndex);
	long timestamp = cursor.getLong(timestampIndex);
	localAttachmentUrl = cursor.getString(localUrlIndex);
	remoteAttachmentUrl = cursor.getString(remoteUrlIndex);
	mimeType = cursor.getString(typeIndex);
	String status = cursor.getString(statusIndex);

	// A freshly inflated row has no tag, so its children are looked up and the holder is stored as
	// the tag. Recycled rows reuse that holder.
	ViewHolder holder = (ViewHolder) view.getTag();
	if (holder == null) {
	    holder = new ViewHolder();
	    holder.bubbleContact = view.findViewById(R.id.bubble_contact);
	    holder.bubbleMe = view.findViewById(R.id.bubble_me);
	    holder.secretContact = view.findViewById(R.id.viewSecretMessageLeft);
	    holder.secretCover = view.findViewById(R.id.viewSecretMessageCover);
	    holder.secretMe = view.findViewById(R.id.viewSecretMessageRight);
	    holder.memberPresence = (LinearLayout) view.findViewById(R.id.member_presence);
	    holder.presence = (TextView) view.findViewById(R.id.presence);
	    // Both bubbles contain children with the same ids, so these lookups search inside bubbleMe
	    // or bubbleContact rather than the whole row. The secret panels are searched the same way.
	    holder.bubbleBalloonMe = holder.bubbleMe.findViewById(R.id.bubble_balloon);
	    holder.bubbleBalloonContact = holder.bubbleContact.findViewById(R.id.bubble_balloon);
	    holder.profilePicMe = (ImageView) holder.bubbleMe.findViewById(R.id.profilePic);
	    holder.attachmentButtonMe = (ImageButton) holder.bubbleMe.findViewById(R.id.btn_chat_attachment);
	    holder.textBubbleTimeMe = (TextView) holder.bubbleMe.findViewById(R.id.bubble_time);
	    holder.attachmentProgressMe = holder.bubbleMe.findViewById(R.id.layout_attachment_progress);
	    holder.textProgressValueMe = (TextView) holder.bubbleMe.findViewById(R.id.textProgressValue);
	    holder.barMe = (ProgressBar) holder.bubbleMe.findViewById(R.id.progressDownload);
	    holder.imageDeliveredMe = (ImageView) holder.bubbleMe.findViewById(R.id.delivered);
	    holder.imageDisplayedMe = (ImageView) holder.bubbleMe.findViewById(R.id.displayed);
	    holder.bodyMe = (TextView) holder.bubbleMe.findViewById(R.id.bubble_message_body);
	    holder.audioDurationTextMe = (TextView) holder.bubbleMe.findViewById(R.id.audioDurationText);
	    holder.textSecretTextMe = (TextView) holder.secretMe.findViewById(R.id.editSecretMessage);
	    holder.textSecretTimerMe = (TextView) holder.secretMe.findViewById(R.id.textSecretTime);
	    holder.secretAttachmentMe = (ImageView) holder.secretMe.findViewById(R.id.editSecretAttachment);

	    holder.profilePicContact = (ImageView) holder.bubbleContact.findViewById(R.id.profilePic);
	    holder.attachmentButtonContact = (ImageButton) holder.bubbleContact.findViewById(R.id.btn_chat_attachment);
	    holder.textBubbleTimeContact = (TextView) holder.bubbleContact.findViewById(R.id.bubble_time);
	    holder.imageSms = (ImageView) holder.bubbleContact.findViewById(R.id.sms);
	    holder.attachmentProgressContact = holder.bubbleContact.findViewById(R.id.layout_attachment_progress);
	    holder.textProgressValueContact = (TextView) holder.bubbleContact.findViewById(R.id.textProgressValue);
	    holder.barContact = (ProgressBar) holder.bubbleContact.findViewById(R.id.progressDownload);
	    holder.bodyContact = (TextView) holder.bubbleContact.findViewById(R.id.bubble_message_body);
	    holder.audioDurationTextContact = (TextView) holder.bubbleContact.findViewById(R.id.audioDurationText);
	    holder.textSecretTextContact = (TextView) holder.secretContact.findViewById(R.id.editSecretMessage);
	    holder.textSecretTimerContact = (TextView) holder.secretContact.findViewById(R.id.textSecretTime);
	    holder.secretAttachmentContact = (ImageView) holder.secretContact.findViewById(R.id.editSecretAttachment);

	    // Profile pictures are loaded only while the holder is built, from the user name and the
	    // jid of the message bound at that moment. Later binds of the same recycled row leave the
	    // pictures as they are.
	    uriLoader.DisplayImage(username, holder.profilePicMe);
	    uriLoader.DisplayImage(jid, holder.profilePicContact);
	    view.setTag(holder);
	}

	// Set before the branches below, because secretMap registration and the secret populate
	// methods read holder.id.
	holder.id = id;
	// Map keys left on the bubbles by the message this recycled row showed before are dropped,
	// so its progress and audio updates no longer reach the row.
	progressMap.values().removeAll(Collections.singleton(holder.bubbleMe));
	progressMap.values().removeAll(Collections.singleton(holder.bubbleContact));

	// Rows are reused, so the secret views, images, presence line and audio durations from a
	// previous message are reset before each bind.
	holder.secretMe.setVisibility(View.GONE);
	holder.secretContact.setVisibility(View.GONE);
	holder.secretCover.setVisibility(View.GONE);
	holder.secretAttachmentContact.setImageDrawable(null);
	holder.secretAttachmentMe.setImageDrawable(null);
	holder.memberPresence.setVisibility(View.GONE);
	holder.audioDurationTextMe.setVisibility(View.GONE);
	holder.audioDurationTextContact.setVisibility(View.GONE);

	// StringUtils.isEmpty treats both null and "" as no attachment, so plain text and presence
	// rows take this branch.
	if (StringUtils.isEmpty(mimeType)) {
	    if (direction == null) {
		// A row with no direction is shown as a centered presence line whose text is the message
		// body, with both bubbles hidden.
		holder.memberPresence.setVisibility(View.VISIBLE);
		holder.bubbleMe.setVisibility(View.GONE);
		holder.bubbleContact.setVisibility(View.GONE);
		holder.presence.setText(body);
	    } else if (direction.equals("outgoing")) {
		holder.memberPresence.setVisibility(View.GONE);
		holder.bubbleMe.setVisibility(View.VISIBLE);
		holder.bubbleContact.setVisibility(View.GONE);
		// The balloon drawable is set on every bind because a sticker bind makes the same balloon
		// transparent.
		holder.bubbleBalloonMe.setBackgroundResource(R.drawable.chat_bubble_outgoing);
		populateOutgoingBubble(body, timestamp, status, holder);
	    } else {
		holder.memberPresence.setVisibility(View.GONE);
		holder.bubbleMe.setVisibility(View.GONE);
		holder.bubbleContact.setVisibility(View.VISIBLE);
		holder.bubbleBalloonContact.setBackgroundResource(R.drawable.chat_bubble_incoming);
		populateIncomingBubble(body, timestamp, status, holder);
	    }
	} else {
	    // Literal-first equals keeps each comparison valid whatever the type string holds.
	    if ("text/vcard".equals(mimeType)) {
		if (direction.equals("outgoing")) {
		    holder.bubbleMe.setVisibility(View.VISIBLE);
		    holder.bubbleContact.setVisibility(View.GONE);
		    holder.bubbleBalloonMe.setBackgroundResource(R.drawable.chat_bubble_outgoing);
		    populateVcardOutgoingBubble(body, timestamp, status, holder);
		} else {
		    holder.bubbleMe.setVisibility(View.GONE);
		    holder.bubbleContact.setVisibility(View.VISIBLE);
		    holder.bubbleBalloonContact.setBackgroundResource(R.drawable.chat_bubble_incoming);
		    populateVcardIncomingBubble(body, timestamp, status, holder);
		}
	    } else if ("text/location".equals(mimeType)) {
		if (direction.equals("outgoing")) {
		    holder.bubbleMe.setVisibility(View.VISIBLE);
		    holder.bubbleContact.setVisibility(View.GONE);
		    holder.bubbleBalloonMe.setBackgroundResource(R.drawable.chat_bubble_outgoing);
		    populateLocationOutgoingBubble(body, timestamp, status, holder, mimeType);
		} else {
		    holder.bubbleMe.setVisibility(View.GONE);
		    holder.bubbleContact.setVisibility(View.VISIBLE);
		    holder.bubbleBalloonContact.setBackgroundResource(R.drawable.chat_bubble_incoming);
		    populateLocationIncomingBubble(body, timestamp, status, holder, mimeType);
		}
	    } else if ("text/sticker".equals(mimeType)) {
		if (direction.equals("outgoing")) {
		    holder.bubbleMe.setVisibility(View.VISIBLE);
		    // The balloon is made transparent so that only the sticker image shows.
		    holder.bubbleBalloonMe.setBackgroundColor(Color.TRANSPARENT);
		    holder.bubbleContact.setVisibility(View.GONE);
		    populateStickerOutgoingBubble(holder.bubbleMe, body, timestamp, status, holder, mimeType);
		} else {
		    holder.bubbleMe.setVisibility(View.GONE);
		    holder.bubbleContact.setVisibility(View.VISIBLE);
		    holder.bubbleBalloonContact.setBackgroundColor(Color.TRANSPARENT);
		    populateStickerIncomingBubble(holder.bubbleContact, body, timestamp, status, holder, mimeType);
		}
	    } else if ("text/secret".equals(mimeType)) {
		// Registered under its packet id before populating, so updateSecretProgress can reach this
		// row.
		secretMap.put(holder.id, view);
		if (direction.equals("outgoing")) {
		    holder.bubbleMe.setVisibility(View.GONE);
		    holder.bubbleContact.setVisibility(View.GONE);
		    holder.secretMe.setVisibility(View.VISIBLE);
		    populateSecretOutgoingBubble(body, timestamp, status, holder);
		} else {
		    holder.bubbleMe.setVisibility(View.GONE);
		    holder.bubbleContact.setVisibility(View.GONE);
		    holder.secretContact.setVisibility(View.VISIBLE);
		    populateSecretIncomingBubble(body, timestamp, status, holder);
		}
	    } else {// attachment occurs here

		if (direction.equals("outgoing")) {
		    holder.bubbleMe.setVisibility(View.VISIBLE);
		    holder.bubbleContact.setVisibility(View.GONE);
		    holder.secretMe.setVisibility(View.GONE);
		    holder.bubbleBalloonMe.setBackgroundResource(R.drawable.chat_bubble_outgoing);
		    // A body of exactly "secret" marks a secret attachment. Any other body gets the
		    // regular attachment bubble.
		    if ("secret".equals(body)) {
			secretMap.put(holder.id, view);
			populateSecretAttachmentBubble(id, jid, body, timestamp, localAttachmentUrl,
				remoteAttachmentUrl, mimeType, status, "outgoing", holder);
		    } else {
			populateAttachmentBubble(id, jid, body, timestamp, localAttachmentUrl, remoteAttachmentUrl,
				mimeType, status, "outgoing", holder);
		    }
		} else {
		    holder.bubbleMe.setVisibility(View.GONE);
		    holder.bubbleContact.setVisibility(View.VISIBLE);
		    holder.secretContact.setVisibility(View.GONE);
		    holder.bubbleBalloonContact.setBackgroundResource(R.drawable.chat_bubble_incoming);
		    if ("secret".equals(body)) {
			secretMap.put(holder.id, view);
			// An incoming secret attachment with no local file, no upload entry for this packet id
			// and no download entry for the remote URL shows only the cover. The cover's tag is an
			// AttachmentObject, so a tap goes to the shared download listener instead of the
			// secret message handler. Once a download entry exists, later binds show the progress
			// bubble instead.
			if (TextUtils.isEmpty(localAttachmentUrl)) {
			    if (FileAttachmentManager.UPLOADMAP.get(holder.id) == null) {
				if (!FileAttachmentManager.DOWNLOADMAP.containsKey(remoteAttachmentUrl)) {
				    holder.bubbleContact.setVisibility(View.GONE);
				    holder.secretCover.setVisibility(View.VISIBLE);
				    holder.secretCover.setTag(this.downloadAttachmentOnClickListener.new AttachmentObject(
					    remoteAttachmentUrl, localAttachmentUrl, mimeType, jid));
				    holder.secretCover.setOnClickListener(this.downloadAttachmentOnClickListener);
				} else {
				    populateSecretAttachmentBubble(id, jid, body, timestamp, localAttachmentUrl,
					    remoteAttachmentUrl, mimeType, status, "incoming", holder);
				}
			    } else {
				populateSecretAttachmentBubble(id, jid, body, timestamp, localAttachmentUrl,
					remoteAttachmentUrl, mimeType, status, "incoming", holder);
			    }
			} else {
			    populateSecretAttachmentBubble(id, jid, body, timestamp, localAttachmentUrl,
				    remoteAttachmentUrl, mimeType, status, "incoming", holder);
			    // With a local file present, the content is shown and the activity is notified.
			    // This call runs on each bind of such a row.
			    activityInterface.handleSecretMessage(id);
			}
		    } else {
			populateAttachmentBubble(id, jid, body, timestamp, localAttachmentUrl, remoteAttachmentUrl,
				mimeType, status, "incoming", holder);
		    }
		}
	    }
	}
    }

    /**
     * Shows a file attachment in the bubble for the given direction. It first hides every optional
     * child the reused bubble may still show, then sets the icon by media type and restores audio
     * state stored under the local URL. It then registers the bubble in progressMap and shows
     * either the stored transfer percentage or a clickable attachment button. Only the outgoing
     * bubble has delivery ticks, so imageDelivered and imageDisplayed stay null for incoming rows.
     */
    private void populateAttachmentBubble(final String packetId, final String jid, final String message,
	    final long timestamp, final String attachmentLocalUrl, final String attachmentRemoteUrl,
	    final String mimeType, final String status, final String direction, final ViewHolder holder) {
	Log.d(TAG, "Remote Url: " + attachmentRemoteUrl + " Local Url: " + attachmentLocalUrl);
	Log.d(TAG, "Timestamp outgoing: " + timestamp);
	View bubble;
	ImageButton attachmentButton;
	TextView textBubbleTime;
	View attachmentProgress;
	TextView textProgressValue;
	ProgressBar bar;
	ImageView imageDelivered = null;
	ImageView imageDisplayed = null;
	TextView body;
	TextView audioDuration;

	if ("outgoing".equals(direction)) {
	    holder.secretMe.setVisibility(View.GONE);
	    bubble = holder.bubbleMe;
	    attachmentButton = holder.attachmentButtonMe;
	    textBubbleTime = holder.textBubbleTimeMe;
	    attachmentProgress = holder.attachmentProgressMe;
	    textProgressValue = holder.textProgressValueMe;
	    bar = holder.barMe;
	    imageDelivered = holder.imageDeliveredMe;
	    imageDisplayed = holder.imageDisplayedMe;
	    body = holder.bodyMe;
	    audioDuration = holder.audioDurationTextMe;
	} else {
	    // The cover is hidden because this path shows the full incoming bubble.
	    holder.secretCover.setVisibility(View.GONE);
	    bubble = holder.bubbleContact;
	    attachmentButton = holder.attachmentButtonContact;
	    textBubbleTime = holder.textBubbleTimeContact;
	    attachmentProgress = holder.attachmentProgressContact;
	    textProgressValue = holder.textProgressValueContact;
	    bar = holder.barContact;
	    body = holder.bodyContact;
	    audioDuration = holder.audioDurationTextContact;
	}

	// Reset first, so the branches below only need to turn on what this message uses.
	attachmentButton.setVisibility(View.GONE);
	attachmentProgress.setVisibility(View.GONE);
	textProgressValue.setVisibility(View.GONE);
	bar.setVisibility(View.GONE);
	body.setVisibility(View.GONE);
	audioDuration.setVisibility(View.GONE);
	// Null for incoming bubbles, which have no delivery ticks.
	if (imageDelivered != null) {
	    imageDelivered.setVisibility(View.GONE);
	    imageDisplayed.setVisibility(View.GONE);
	}

	textBubbleTime.setText(DateFormatUtil.formatMessageDate(timestamp));

	// The major type is the text before the first slash. For example "image/jpeg" gives "image"
	// and "audio/mp4" gives "audio". mimeType is non-null here because bindView takes this path
	// only for a non-empty type.
	String type = mimeType.split("/")[0];

	if ("video".equals(type) || "image".equals(type)) {
	    attachmentButton.setImageResource(R.drawable.share_media);
	    // For images and videos the button gets a placeholder icon and the preview is requested
	    // from the image loader, keyed by packet id. This branch does not change the button's
	    // visibility itself.
	    imageLoader.DisplayImage(packetId, attachmentButton, mimeType, false);
	} else if ("audio".equals(type)) {
	    attachmentButton.setImageResource(R.drawable.btn_voice_play);
	    attachmentButton.setVisibility(View.VISIBLE);
	} else {
	    // Any type other than image, video or audio gets the generic media icon and a visible
	    // button.
	    attachmentButton.setImageResource(R.drawable.share_media);
	    attachmentButton.setVisibility(View.VISIBLE);
	}

	// Audio state saved by updateAudioDuration under the local URL. Both values are null when
	// nothing was stored for this key.
	String duration = FileAttachmentManager.AUDIOPROGRESSMAP.get(attachmentLocalUrl);
	Boolean isPlayingBtn = FileAttachmentManager.AUDIOICONMAP.get(attachmentLocalUrl);
	Log.d(TAG, ">>>KEY: " + attachmentLocalUrl + "|DURATION: " + duration + " | IS_PLAYING: " + isPlayingBtn);

	if ("incoming".equals(direction)) {
	    // Download progress is keyed by remote URL. The bubble is registered under both URLs, so
	    // callbacks keyed by either one find it.
	    final Integer value = FileAttachmentManager.DOWNLOADMAP.get(attachmentRemoteUrl);
	    progressMap.put(attachmentRemoteUrl, bubble);
	    progressMap.put(attachmentLocalUrl, bubble);
	    // A stored value means a transfer is running, so the progress bar replaces the button. For
	    // example 42 sets the bar to 42 and the text to "42%".
	    if (value != null) {
		attachmentProgress.setVisibility(View.VISIBLE);
		attachmentButton.setVisibility(View.GONE);
		bar.setVisibility(View.VISIBLE);
		textProgressValue.setVisibility(View.VISIBLE);
		bar.setProgress(value);
		textProgressValue.setText(value + "%");
	    } else {
		// With no transfer running, the button carries the attachment data in its tag, and the
		// shared download listener handles the tap.
		attachmentButton
			.setTag(this.downloadAttachmentOnClickListener.new AttachmentObject(attachmentRemoteUrl,
				attachmentLocalUrl, mimeType, jid));
		attachmentButton.setOnClickListener(downloadAttachmentOnClickListener);

		// for updating audio durations.
		if (duration != null) {
		    audioDuration.setVisibility(View.VISIBLE);
		    audioDuration.setText(duration);
		} else {
		    audioDuration.setVisibility(View.GONE);
		}

		// The pause or play icon is restored only for audio types. A null means no playing state
		// was saved.
		if (isPlayingBtn != null) {
		    if ("audio".equals(type)) {
			if (isPlayingBtn) {
			    attachmentButton.setImageResource(R.drawable.btn_voice_pause_this);
			} else {
			    attachmentButton.setImageResource(R.drawable.btn_voice_play);
			}
		    }
		}
	    }
	} else {
	    // "delivered" and "offline" show the delivered tick, "displayed" shows the displayed tick,
	    // and any other status shows neither. status must not be null because equals is called on
	    // it.
	    if (status.equals("delivered")
		    || status.equals("offline")) {
		imageDelivered.setVisibility(View.VISIBLE);
		imageDisplayed.setVisibility(View.GONE);
	    } else if (status.equals("displayed")) {
		imageDelivered.setVisibility(View.GONE);
		imageDisplayed.setVisibility(View.VISIBLE);
	    } else {
		imageDelivered.setVisibility(View.GONE);
		imageDisplayed.setVisibility(View.GONE);
	    }
	    // Upload progress is keyed by packet id rather than remote URL, so the bubble is
	    // registered under the packet id and the local URL.
	    final Integer value = FileAttachmentManager.UPLOADMAP.get(packetId);
	    progressMap.put(packetId, bubble);
	    progressMap.put(attachmentLocalUrl, bubble);
	    if (value != null) {
		attachmentProgress.setVisibility(View.VISIBLE);
		attachmentButton.setVisibility(View.GONE);
		bar.setVisibility(View.VISIBLE);
		textProgressValue.setVisibility(View.VISIBLE);
		bar.setProgress(value);
		textProgressValue.setText(EmojiUtil.getSpannableEmojiText(mContext, value + "%"));
	    } else {
		attachmentButton
			.setTag(this.downloadAttachmentOnClickListener.new AttachmentObject(attachmentRemoteUrl,
				attachmentLocalUrl, mimeType, jid));
		attachmentButton.setOnClickListener(downloadAttachmentOnClickListener);

		// for updating audio durations
		if (duration != null) {
		    audioDuration.setVisibility(View.VISIBLE);
		    audioDuration.setText(duration);
		} else {
		    audioDuration.setVisibility(View.GONE);
		}

		if (isPlayingBtn != null) {
		    if ("audio".equals(type)) {
			if (isPlayingBtn) {
			    attachmentButton.setImageResource(R.drawable.btn_voice_pause_this);
			} else {
			    attachmentButton.setImageResource(R.drawable.btn_voice_play);
			}
		    }
		}
	    }
	}
    }

    /**
     * Works like populateAttachmentBubble, but the preview goes to the secret panel's image view
     * and the regular attachment button is hidden. While a transfer entry exists, the ordinary
     * bubble stays visible with its progress bar. Otherwise the ordinary bubbles are hidden and
     * the secret panel for the direction is shown.
     */
    private void populateSecretAttachmentBubble(final String packetId, final String jid, final String message,
	    final long timestamp, final String attachmentLocalUrl, final String attachmentRemoteUrl,
	    final String mimeType, final String status, final String direction, final ViewHolder holder) {
	Log.d(TAG, "populateSecretAttachmentBubble Remote Url: " + attachmentRemoteUrl + " Local Url: "
		+ attachmentLocalUrl);
	Log.d(TAG, "Timestamp outgoing: " + timestamp);
	View bubble;
	ImageView attachmentButton;
	View attachmentProgress;
	TextView textProgressValue;
	ProgressBar bar;
	ImageView imageDelivered = null;
	ImageView imageDisplayed = null;
	TextView body;
	TextView secretBody;

	if ("outgoing".equals(direction)) {
	    bubble = holder.bubbleMe;
	    holder.attachmentButtonMe.setVisibility(View.GONE);
	    attachmentButton = holder.secretAttachmentMe;
	    attachmentProgress = holder.attachmentProgressMe;
	    textProgressValue = holder.textProgressValueMe;
	    bar = holder.barMe;
	    imageDelivered = holder.imageDeliveredMe;
	    imageDisplayed = holder.imageDisplayedMe;
	    body = holder.bodyMe;
	    secretBody = holder.textSecretTextMe;
	} else {
	    bubble = holder.bubbleContact;
	    holder.attachmentButtonContact.setVisibility(View.GONE);
	    attachmentButton = holder.secretAttachmentContact;
	    attachmentProgress = holder.attachmentProgressContact;
	    textProgressValue = holder.textProgressValueContact;
	    bar = holder.barContact;
	    body = holder.bodyContact;
	    secretBody = holder.textSecretTextContact;
	}

	// Cleared because the same panel shows secret text messages, whose text would otherwise remain
	// on a recycled row.
	secretBody.setText("");
	attachmentButton.setVisibility(View.GONE);
	attachmentProgress.setVisibility(View.GONE);
	textProgressValue.setVisibility(View.GONE);
	bar.setVisibility(View.GONE);
	body.setVisibility(View.GONE);
	if (imageDelivered != null) {
	    imageDelivered.setVisibility(View.GONE);
	    imageDisplayed.setVisibility(View.GONE);
	}

	String type = mimeType.split("/")[0];

	if ("video".equals(type) || "image".equals(type)) {
	    attachmentButton.setImageResource(R.drawable.share_media);
	    // The preview is keyed by local URL here, unlike the packet id used for regular
	    // attachments. Other media types leave the image view empty, as bindView cleared it.
	    imageLoader.DisplayImage(attachmentLocalUrl, attachmentButton, mimeType, true);
	}

	if ("incoming".equals(direction)) {
	    // Same keys as the regular incoming path, so download callbacks keyed by either URL reach
	    // this bubble.
	    final Integer value = FileAttachmentManager.DOWNLOADMAP.get(attachmentRemoteUrl);
	    progressMap.put(attachmentRemoteUrl, bubble);
	    progressMap.put(attachmentLocalUrl, bubble);
	    if (value != null) {
		attachmentProgress.setVisibility(View.VISIBLE);
		attachmentButton.setVisibility(View.GONE);
		bar.setVisibility(View.VISIBLE);
		textProgressValue.setVisibility(View.VISIBLE);
		bar.setProgress(value);
		textProgressValue.setText(value + "%");
	    } else {
		// Without a running download, the row switches to the contact's secret panel. The image
		// view carries the download data, so a tap is handled by the shared listener.
		attachmentButton
			.setTag(this.downloadAttachmentOnClickListener.new AttachmentObject(attachmentRemoteUrl,
				attachmentLocalUrl, mimeType, jid));
		attachmentButton.setOnClickListener(downloadAttachmentOnClickListener);
		holder.bubbleContact.setVisibility(View.GONE);
		holder.bubbleMe.setVisibility(View.GONE);
		holder.secretContact.setVisibility(View.VISIBLE);
	    }
	} else {
	    if (status.equals("delivered")
		    || status.equals("offline")) {
		imageDelivered.setVisibility(View.VISIBLE);
		imageDisplayed.setVisibility(View.GONE);
	    } else if (status.equals("displayed")) {
		imageDelivered.setVisibility(View.GONE);
		imageDisplayed.setVisibility(View.VISIBLE);
	    } else {
		imageDelivered.setVisibility(View.GONE);
		imageDisplayed.setVisibility(View.GONE);
	    }
	    // Upload progress is looked up by packet id, as in the regular outgoing path.
	    final Integer value = FileAttachmentManager.UPLOADMAP.get(packetId);
	    progressMap.put(packetId, bubble);
	    progressMap.put(attachmentLocalUrl, bubble);
	    if (value != null) {
		attachmentProgress.setVisibility(View.VISIBLE);
		attachmentButton.setVisibility(View.GONE);
		bar.setVisibility(View.VISIBLE);
		textProgressValue.setVisibility(View.VISIBLE);
		bar.setProgress(value);
		textProgressValue.setText(EmojiUtil.getSpannableEmojiText(mContext, value + "%"));
	    } else {
		// With no upload running, the outgoing row switches to the user's secret panel.
		holder.bubbleMe.setVisibility(View.GONE);
		holder.bubbleContact.setVisibility(View.GONE);
		holder.secretMe.setVisibility(View.VISIBLE);
		attachmentButton
			.setTag(this.downloadAttachmentOnClickListener.new AttachmentObject(attachmentRemoteUrl,
				attachmentLocalUrl, mimeType, jid));
		attachmentButton.setOnClickListener(downloadAttachmentOnClickListener);
	    }
	}
    }

    /**
     * Stores the timer value first, so a later bind can show it even when no row is visible now.
     * If the registered row still shows this message, a visible cover is removed to reveal the
     * contact panel. The timer text of whichever panel is visible is then updated.
     */
    public void updateSecretProgress(String packetId, Integer value) {

	Log.d("rar", "updating secret [" + packetId + "]: " + value);
	View view = this.secretMap.get(packetId);
	this.secretValue.put(packetId, value);
	if (view != null) {
	    ViewHolder holder = (ViewHolder) view.getTag();
	    if (holder.id.equals(packetId)) {
		if (holder.secretCover.getVisibility() == View.VISIBLE) {
		    holder.secretCover.setVisibility(View.GONE);
		    holder.secretContact.setVisibility(View.VISIBLE);
		}
		if (holder.secretMe.getVisibility() == View.VISIBLE) {
		    // DateFormatUtils.format reads the value as a millisecond instant in the default time
		    // zone. For example 65000 shows as "1:05" where that zone's offset is a whole number
		    // of hours.
		    holder.textSecretTimerMe.setText(DateFormatUtils.format(value.intValue(), "m:ss"));
		} else if (holder.secretContact.getVisibility() == View.VISIBLE) {
		    holder.textSecretTimerContact.setText(DateFormatUtils.format(value.intValue(), "m:ss"));
		}
	    }
	}
    }

    /**
     * Looks the bubble up by key and finds its children by id inside it, which works because each
     * bubble holds its own copies of these ids. Keys not registered, such as those dropped when a
     * row was rebound or cleared by flashMaps, are ignored.
     */
    @Override
    public void onAttachmentProgressUpdate(final String key, final Integer value) {
	View view = this.progressMap.get(key);
	if (view != null) {
	    ProgressBar bar = (ProgressBar) view.findViewById(R.id.progressDownload);
	    TextView textProgressValue = (TextView) view.findViewById(R.id.textProgressValue);
	    View attachmentButton = view.findViewById(R.id.btn_chat_attachment);
	    View attachmentProgress = view.findViewById(R.id.layout_attachment_progress);
	    bar.setProgress(value);
	    textProgressValue.setText(value + "%");
	    // A value of 0 switches the bubble into progress mode and 100 returns it to the button.
	    // Values in between only move the bar and text, for example 55 gives the bar 55 and the
	    // text "55%".
	    if (value == 0) {
		attachmentButton.setVisibility(View.GONE);
		attachmentProgress.setVisibility(View.VISIBLE);
		bar.setVisibility(View.VISIBLE);
		textProgressValue.setVisibility(View.VISIBLE);
	    } else if (value == 100) {
		attachmentProgress.setVisibility(View.GONE);
		attachmentButton.setVisibility(View.VISIBLE);
	    }
	}
    }

    /**
     * Updates the audio bubble registered under the key, then records the state in
     * FileAttachmentManager's maps so populateAttachmentBubble can restore it on the next bind. A
     * null or empty key does nothing at all.
     */
    public void updateAudioDuration(String key, String duration, boolean isPlaying) {
	if (!TextUtils.isEmpty(key)) {
	    View view = this.progressMap.get(key);
	    if (view != null) {
		Log.d(TAG, ">>>UPDATING");
		ImageButton audioIcon = (ImageButton) view.findViewById(R.id.btn_chat_attachment);
		TextView audioTextView = (TextView) view.findViewById(R.id.audioDurationText);
		// When stopped, the icon returns to play and the text is reset, but a non-null duration
		// below shows the text again. For example, isPlaying false with "0:12/0:30" ends with the
		// play icon and that text visible.
		if (isPlaying) {
		    audioIcon.setImageResource(R.drawable.btn_voice_pause_this);
		} else {
		    audioIcon.setImageResource(R.drawable.btn_voice_play);
		    audioTextView.setVisibility(View.GONE);
		    audioTextView.setText("--:--/--:--");
		}
		if (duration != null) {
		    audioTextView.setVisibility(View.VISIBLE);
		    audioTextView.setText(duration);
		}
	    }
	    // Stored even when no bubble is registered, so a message scrolled off screen shows the
	    // right state when it is bound again.
	    FileAttachmentManager.AUDIOPROGRESSMAP.put(key, duration);
	    FileAttachmentManager.AUDIOICONMAP.put(key, isPlaying);

	    // Read back only for the log line that follows.
	    String duration2 = FileAttachmentManager.AUDIOPROGRESSMAP.get(key);
	    Boolean isPlayingBtn = FileAttachmentManager.AUDIOICONMAP.get(key);
	    Log.d(TAG, ">>>##Key:" + key + " |DURATION: " + duration2 + " | IS_PLAYING: " + isPlayingBtn);
	}
    }

    /**
     * Attachment and progress children are hidden because the reused bubble may have held an
     * attachment. The body gets emoji spans and the time comes from DateFormatUtil. Delivery ticks
     * follow status as in the attachment path, and status must not be null.
     */
    private void populateOutgoingBubble(final String message, final long timestamp, final String status,
	    final ViewHolder holder) {
	holder.attachmentButtonMe.setVisibility(View.GONE);
	holder.attachmentProgressMe.setVisibility(View.GONE);
	holder.textProgressValueMe.setVisibility(View.GONE);
	holder.barMe.setVisibility(View.GONE);
	holder.bodyMe.setVisibility(View.VISIBLE);
	holder.bodyMe.setText(EmojiUtil.getSpannableEmojiText(mContext, message));
	holder.textBubbleTimeMe.setText(DateFormatUtil.formatMessageDate(timestamp));

	if (status.equals("delivered") || status.equals("offline")) {
	    holder.imageDeliveredMe.setVisibility(View.VISIBLE);
	    holder.imageDisplayedMe.setVisibility(View.GONE);
	} else if (status.equals("displayed")) {
	    holder.imageDeliveredMe.setVisibility(View.GONE);
	    holder.imageDisplayedMe.setVisibility(View.VISIBLE);
	} else {
	    holder.imageDeliveredMe.setVisibility(View.GONE);
	    holder.imageDisplayedMe.setVisibility(View.GONE);
	}
    }

    /**
     * Incoming bubbles have no delivery ticks. The SMS marker shows only when the status is
     * "sent_as_sms".
     */
    private void populateIncomingBubble(final String message, final long timestamp, String status, final ViewHolder holder) {
	holder.attachmentButtonContact.setVisibility(View.GONE);
	holder.attachmentProgressContact.setVisibility(View.GONE);
	holder.textProgressValueContact.setVisibility(View.GONE);
	holder.barContact.setVisibility(View.GONE);
	holder.bodyContact.setVisibility(View.VISIBLE);
	holder.bodyContact.setText(EmojiUtil.getSpannableEmojiText(mContext, message));
	holder.textBubbleTimeContact.setText(DateFormatUtil.formatMessageDate(timestamp));
	Log.d(TAG, status);

	if ("sent_as_sms".equals(status)) {
	    holder.imageSms.setVisibility(View.VISIBLE);
	} else {
	    holder.imageSms.setVisibility(View.GONE);
	}
    }

    /**
     * The timer shows the stored value for this packet id, or "-:--" when none has arrived yet.
     */
    private void populateSecretOutgoingBubble(final String message, final long timestamp, final String status,
	    final ViewHolder holder) {
	holder.textSecretTextMe.setText(EmojiUtil.getSpannableEmojiText(mContext, message));
	Integer value = secretValue.get(holder.id);
	if (value != null) {
	    holder.textSecretTimerMe.setText(DateFormatUtils.format(value.intValue(), "m:ss"));
	} else {
	    holder.textSecretTimerMe.setText("-:--");
	}
    }

    /**
     * Unless the status is "read", the panel stays hidden behind the cover. The cover's tag is the
     * packet id, so secretCoverOnClickListener can pass it to handleSecretMessage. Once the
     * message is read, the panel shows directly. status must not be null.
     */
    private void populateSecretIncomingBubble(final String message, final long timestamp, String status, final ViewHolder holder) {
	holder.textSecretTextContact.setText(EmojiUtil.getSpannableEmojiText(mContext, message));
	Integer value = secretValue.get(holder.id);
	if (value != null) {
	    holder.textSecretTimerContact.setText(DateFormatUtils.format(value.intValue(), "m:ss"));
	} else {
	    holder.textSecretTimerContact.setText("-:--");
	}
	Log.d("rar", "read secret: " + holder.id + "status: " + status);
	if (status.equals("read")) {
	    holder.secretCover.setVisibility(View.GONE);
	    holder.secretContact.setVisibility(View.VISIBLE);
	} else {
	    holder.secretCover.setVisibility(View.VISIBLE);
	    holder.secretContact.setVisibility(View.GONE);
	    String packetId = holder.id;
	    holder.secretCover.setTag(packetId);
	    holder.secretCover.setOnClickListener(this.secretCoverOnClickListener);
	}
    }

    /**
     * The whole message is kept as the button tag for the vcard listener, while the body shows
     * only the text before the first pipe. For example "name|12345" shows "name", and a message
     * with no pipe is shown whole.
     */
    private void populateVcardOutgoingBubble(final String message, final long timestamp, final String status,
	    final ViewHolder holder) {
	holder.attachmentButtonMe.setImageResource(R.drawable.share_contact);
	holder.attachmentButtonMe.setVisibility(View.VISIBLE);
	holder.attachmentButtonMe.setTag(message);
	holder.attachmentButtonMe.setOnClickListener(vcardAttachmentOnClickListener);
	holder.attachmentProgressMe.setVisibility(View.GONE);
	holder.textProgressValueMe.setVisibility(View.GONE);
	holder.barMe.setVisibility(View.GONE);
	holder.bodyMe.setVisibility(View.VISIBLE);
	holder.bodyMe.setText(message.split("\\|")[0]);
	holder.textBubbleTimeMe.setText(DateFormatUtil.formatMessageDate(timestamp));

	if (status.equals("delivered") || status.equals("offline")) {
	    holder.imageDeliveredMe.setVisibility(View.VISIBLE);
	    holder.imageDisplayedMe.setVisibility(View.GONE);
	} else if (status.equals("displayed")) {
	    holder.imageDeliveredMe.setVisibility(View.GONE);
	    holder.imageDisplayedMe.setVisibility(View.VISIBLE);
	} else {
	    holder.imageDeliveredMe.setVisibility(View.GONE);
	    holder.imageDisplayedMe.setVisibility(View.GONE);
	}
    }

    /**
     * Same layout as the outgoing vcard, without delivery ticks.
     */
    private void populateVcardIncomingBubble(final String message, final long timestamp, String status,
	    final ViewHolder holder) {
	holder.attachmentButtonContact.setImageResource(R.drawable.share_contact);
	holder.attachmentButtonContact.setVisibility(View.VISIBLE);
	holder.attachmentButtonContact.setTag(message);
	holder.attachmentButtonContact.setOnClickListener(vcardAttachmentOnClickListener);
	holder.attachmentProgressContact.setVisibility(View.GONE);
	holder.textProgressValueContact.setVisibility(View.GONE);
	holder.barContact.setVisibility(View.GONE);
	holder.bodyContact.setVisibility(View.VISIBLE);
	holder.bodyContact.setText(message.split("\\|")[0]);
	holder.textBubbleTimeContact.setText(DateFormatUtil.formatMessageDate(timestamp));
    }

    /**
     * Shows a map preview as the button image and keeps the raw message as the tag for the
     * location listener. The text body is hidden.
     */
    private void populateLocationOutgoingBubble(final String message, final long timestamp, final String status,
	    final ViewHolder holder, String mimeType) {

	holder.attachmentButtonMe.setVisibility(View.VISIBLE);
	holder.attachmentProgressMe.setVisibility(View.GONE);
	holder.textProgressValueMe.setVisibility(View.GONE);
	holder.barMe.setVisibility(View.GONE);
	holder.bodyMe.setVisibility(View.GONE);
	holder.textBubbleTimeMe.setText(DateFormatUtil.formatMessageDate(timestamp));
	displayLocationAttachment(message, holder.attachmentButtonMe, mimeType);
	holder.attachmentButtonMe.setTag(message);
	holder.attachmentButtonMe.setOnClickListener(locationAttachmentOnClickListener);

	if (status.equals("delivered") || status.equals("offline")) {
	    holder.imageDeliveredMe.setVisibility(View.VISIBLE);
	    holder.imageDisplayedMe.setVisibility(View.GONE);
	} else if (status.equals("displayed")) {
	    holder.imageDeliveredMe.setVisibility(View.GONE);
	    holder.imageDisplayedMe.setVisibility(View.VISIBLE);
	} else {
	    holder.imageDeliveredMe.setVisibility(View.GONE);
	    holder.imageDisplayedMe.setVisibility(View.GONE);
	}
    }

    /**
     * The sticker image is chosen from the message text. The click listener is set here without a
     * tag.
     */
    private void populateStickerOutgoingBubble(final View bubbleMe, final String message, final long timestamp,
	    String status, final ViewHolder holder, String mimeType) {
	holder.attachmentButtonMe.setVisibility(View.VISIBLE);
	holder.attachmentButtonMe.setOnClickListener(this.stickerAttachmentOnClickListener);
	holder.attachmentProgressMe.setVisibility(View.GONE);
	holder.textProgressValueMe.setVisibility(View.GONE);
	holder.barMe.setVisibility(View.GONE);
	holder.bodyMe.setVisibility(View.GONE);
	holder.textBubbleTimeMe.setText(DateFormatUtil.formatMessageDate(timestamp));
	displayStickerAttachment(bubbleMe, message, holder.attachmentButtonMe, mimeType);

	if (status.equals("delivered") || status.equals("offline")) {
	    holder.imageDeliveredMe.setVisibility(View.VISIBLE);
	    holder.imageDisplayedMe.setVisibility(View.GONE);
	} else if (status.equals("displayed")) {
	    holder.imageDeliveredMe.setVisibility(View.GONE);
	    holder.imageDisplayedMe.setVisibility(View.VISIBLE);
	} else {
	    holder.imageDeliveredMe.setVisibility(View.GONE);
	    holder.imageDisplayedMe.setVisibility(View.GONE);
	}
    }

    /**
     * StickerImageAdapter.getStickerValue maps the message to a drawable resource id. When it
     * returns null, the whole bubble is hidden, so an unknown sticker leaves no bubble visible in
     * the row.
     */
    private void displayStickerAttachment(final View bubble, final String message, final ImageButton view, String mimeType) {
	Integer stickerValue = StickerImageAdapter.getStickerValue(message);
	if (stickerValue != null) {
	    view.setImageResource(stickerValue);
	} else {
	    bubble.setVisibility(View.GONE);
	}

    }

    /**
     * The map image is square, with a side of half the shorter screen dimension. For example 1080
     * by 1920 pixels gives 540, which fits in either orientation.
     */
    private void displayLocationAttachment(final String message, final ImageButton view, String mimeType) {

	DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
	int size;
	if (displayMetrics.heightPixels < displayMetrics.widthPixels) {
	    size = displayMetrics.heightPixels / 2;
	} else {
	    size = displayMetrics.widthPixels / 2;
	}

	// The message must be "latitude,longitude". The first two comma parts become the marker
	// position in the static map request, and a message with no comma has no second part, so the
	// index throws.
	String[] location = message.split(",");
	String url = "http://maps.googleapis.com/maps/api/staticmap?markers=color:red%7Clabel:C%7C" + location[0] + ","
		+ location[1] + "&size=" + size + "x" + size + "&sensor=false&key=YOUR_API_KEY";
	this.imageLoader.DisplayImage(url, view, true, mimeType);
    }

    /**
     * Same as the outgoing location bubble, without delivery ticks.
     */
    private void populateLocationIncomingBubble(String message, long timestamp, String status, final ViewHolder holder,
	    String mimeType) {
	holder.attachmentButtonContact.setVisibility(View.VISIBLE);
	holder.attachmentProgressContact.setVisibility(View.GONE);
	holder.textProgressValueContact.setVisibility(View.GONE);
	holder.barContact.setVisibility(View.GONE);
	holder.bodyContact.setVisibility(View.GONE);
	displayLocationAttachment(message, holder.attachmentButtonContact, mimeType);
	holder.attachmentButtonContact.setTag(message);
	holder.attachmentButtonContact.setOnClickListener(locationAttachmentOnClickListener);
	holder.textBubbleTimeContact.setText(DateFormatUtil.formatMessageDate(timestamp));
    }

    /**
     * Same as the outgoing sticker bubble, without delivery ticks. The sticker lookup hides the
     * contact bubble when the message names no known sticker.
     */
    private void populateStickerIncomingBubble(final View bubbleContact, String message, long timestamp, String status,
	    final ViewHolder holder, String mimeType) {

	holder.attachmentButtonContact.setVisibility(View.VISIBLE);
	holder.attachmentButtonContact.setOnClickListener(stickerAttachmentOnClickListener);
	holder.attachmentProgressContact.setVisibility(View.GONE);
	holder.textProgressValueContact.setVisibility(View.GONE);
	holder.barContact.setVisibility(View.GONE);
	holder.bodyContact.setVisibility(View.GONE);
	holder.textBubbleTimeContact.setText(DateFormatUtil.formatMessageDate(timestamp));
	displayStickerAttachment(holder.bubbleContact, message, holder.attachmentButtonContact, mimeType);
    }

    /**
     * Every row inflates the same layout, which contains both bubbles, both secret panels, the
     * cover and the presence line. bindView decides which of them are visible.
     */
    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
	LayoutInflater inflater = LayoutInflater.from(context);
	return inflater.inflate(R.layout.message_thread, parent, false);
    }

    /**
     * Delegates to the image loader's flush.
     */
    public void flush() {
	this.imageLoader.flush();
    }

    /**
     * Clears both view registries and the stored secret timer values. Until rows are bound again,
     * progress, audio and timer callbacks find no view, and secret panels show "-:--" until new
     * values arrive. FileAttachmentManager's maps are left as they are.
     */
    public void flashMaps() {
	this.progressMap.clear();
	this.secretMap.clear();
	this.secretValue.clear();
    }
}
