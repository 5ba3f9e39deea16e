package com.elvitro.heyu.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvitro.heyu.R;
import com.elvitro.heyu.dao.ConversationsDAO;
import com.elvitro.heyu.dao.GroupsDAO;
import com.elvitro.heyu.dao.MessagesDAO;
import com.elvitro.heyu.dao.MultiUserMessagesDAO;
import com.elvitro.heyu.dao.NotificationsDAO;
import com.elvitro.heyu.dao.RosterDAO;
import com.elvitro.heyu.utilities.DateFormatUtil;
import com.elvitro.heyu.utilities.UriPhotoLoader;
import com.elvitro.heyu.utilities.emoji.EmojiUtil;

import java.util.HashMap;

/**
 * Lists conversations from the cursor. Roster, message and group details are cached per
 * conversation id, and contact photo data is cached per id local part, so rebinding a row does not
 * query the DAOs again.
 */
public class ConversationsAdapter extends CursorAdapter implements Filterable {
    public static final int LIST_STATE_NORMAL = 0;
    public static final int LIST_STATE_DELETE = 1;
    /**
     * This is static, so every instance shares one list state.
     */
    private static int mState = LIST_STATE_NORMAL;

    private Context mContext;
    /**
     * Keyed by the part of the id before '@'. Both newView and bindView write here under that same
     * key.
     */
    HashMap<String, ContactDetail> photoUriList = new HashMap<String, ConversationsAdapter.ContactDetail>();
    /**
     * Keyed by the full conversation id. An entry is built on the first bind and reused until
     * clearMessageDetailsMap, so its direction, status and unread count stay as they were then.
     */
    HashMap<String, MessageDetail> messageDetailsList = new HashMap<String, ConversationsAdapter.MessageDetail>();

    private UriPhotoLoader imageLoader;

    static class ViewHolder {
        TextView username;
        TextView snippet;
        TextView timestamp;
        Button unread;
        ImageView pic;
        ImageView incoming;
        ImageView read;
        ImageView sent;
    }

    public ConversationsAdapter(Context context, Cursor c) {
        // Registers a content observer on the cursor, so changes to the underlying data reach
        // onContentChanged.
        super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
        this.mContext = context;
        imageLoader = new UriPhotoLoader(mContext);
    }

    private class ContactDetail {
        int defaultPhoto;
        Uri photoUri;
    }

    private class MessageDetail {
        String displayname;
        String status;
        String direction;
        int count;
        String nickname;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder is created on the first bind of a view and kept in its tag for later binds.
        ViewHolder holder = (ViewHolder) view.getTag();

        if (holder == null) {
            holder = new ViewHolder();
            holder.username = (TextView) view.findViewById(R.id.userName);
            holder.pic = (ImageView) view.findViewById(R.id.imageView1);
            holder.snippet = (TextView) view.findViewById(R.id.message);
            holder.timestamp = (TextView) view.findViewById(R.id.timestamp);
            holder.unread = (Button) view.findViewById(R.id.unread);
            holder.incoming = (ImageView) view.findViewById(R.id.incoming);
            holder.read = (ImageView) view.findViewById(R.id.read);
            holder.sent = (ImageView) view.findViewById(R.id.sent);
            view.setTag(holder);
        }

        String id = cursor.getString(cursor.getColumnIndex("_id"));
        String lastMsg = cursor.getString(cursor.getColumnIndex("message_id"));
        String type = cursor.getString(cursor.getColumnIndex("type"));
        MessageDetail messageDetail = messageDetailsList.get(id);
        if (messageDetail == null) {
            messageDetail = new MessageDetail();
            messageDetail.displayname = RosterDAO.getUsername(mContext, id);
            // Only the exact type "one-to-one" uses the single-chat DAOs. A null or any other type
            // is handled as a group.
            if (type != null && type.equals("one-to-one")) {
                messageDetail.direction = MessagesDAO.getMessageDirection(context, lastMsg);
                messageDetail.status = MessagesDAO.getMessageStatus(context, lastMsg);
                messageDetail.count = MessagesDAO.getUnreadCount(context, id);
            } else {
                messageDetail.direction = MultiUserMessagesDAO.getMessageDirection(context, lastMsg);
                messageDetail.status = MultiUserMessagesDAO.getMessageStatus(context, lastMsg);
                messageDetail.nickname = GroupsDAO.getGroupName(mContext, id);
                messageDetail.count = MultiUserMessagesDAO.getUnreadCount(context, id);
                // A group with no unread messages has its notification entry removed. This runs
                // only when the details are first built, not on every bind.
                if (messageDetail.count == 0) {
                    NotificationsDAO.deleteJID(context, id);
                }
            }
            messageDetailsList.put(id, messageDetail);
        }
        String displayname = messageDetail.displayname;
        // Falls back to the raw id when the roster has no name.
        if (TextUtils.isEmpty(displayname)) {
            displayname = id;
        }
        String snippet = cursor.getString(cursor.getColumnIndex("snippet"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        String direction = messageDetail.direction;
        // The incoming arrow shows only for "incoming". Any other direction, or an outgoing
        // message with a null status, leaves the three indicators as they were.
        if (direction != null && direction.equals("incoming")) {
            holder.incoming.setVisibility(View.VISIBLE);
            holder.read.setVisibility(View.GONE);
            holder.sent.setVisibility(View.GONE);
            
        } else if (direction != null && direction.equals("outgoing")) {
            String status = messageDetail.status;
            if (status != null) {
                // "delivered" and "offline" both show the sent mark, and "displayed" shows the
                // read mark. Any other status hides all three.
                if (status.equals("delivered") || status.equals("offline")) {
                    holder.incoming.setVisibility(View.GONE);
                    holder.read.setVisibility(View.GONE);
                    holder.sent.setVisibility(View.VISIBLE);
                } else if (status.equals("displayed")) {
                    holder.incoming.setVisibility(View.GONE);
                    holder.read.setVisibility(View.VISIBLE);
                    holder.sent.setVisibility(View.GONE);
                } else {
                    holder.incoming.setVisibility(View.GONE);
                    holder.read.setVisibility(View.GONE);
                    holder.sent.setVisibility(View.GONE);
                }
                
            }
        }

        if (type != null && type.equals("one-to-one")) {
            String displaytitle = displayname;
            // Shows only the part before '@', e.g. "5551234@chat" becomes "5551234".
            if (displaytitle.contains("@"))
                displaytitle = displaytitle.split("@")[0];
            holder.username.setText(displaytitle);
            // The local part serves as the phone number for the contacts lookup and as the key for
            // the photo cache and the image loader.
            String localID = id.split("@")[0];
            ContactDetail contactDetail = photoUriList.get(localID);
            if (contactDetail == null) {
                try {
                    contactDetail = new ContactDetail();
                    // getContactId returns null when the query yields no cursor and "" when
                    // nothing matches. Either value goes to getDefaultResource as it is, and a
                    // photo is looked up only for a non-empty id.
                    String contactId = getContactId(localID);
                    contactDetail.defaultPhoto = imageLoader.getDefaultResource(contactId);

                    if (!TextUtils.isEmpty(contactId)) {
                        long contactID = Long.parseLong(contactId);
                        contactDetail.photoUri = getPhotoUri(contactID);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                photoUriList.put(localID, contactDetail);
            }
            imageLoader.DisplayImage(localID, holder.pic);
        } else {
            holder.username.setText(messageDetail.nickname);
            // The group icon is looked up by group name, not by id.
            holder.pic.setImageBitmap(GroupsDAO.getGroupIcon(context, messageDetail.nickname));
        }

        // Both branches set the typeface because row views are recycled and would otherwise keep
        // the bold style of a previous row.
        if (messageDetail.count > 0) {
            holder.username.setTypeface(null, Typeface.BOLD);
            holder.snippet.setTypeface(null, Typeface.BOLD);
            holder.unread.setText(messageDetail.count + "");
            holder.unread.setVisibility(View.VISIBLE);
        } else {
            holder.username.setTypeface(null, Typeface.NORMAL);
            holder.snippet.setTypeface(null, Typeface.NORMAL);
            holder.unread.setVisibility(View.GONE);
        }

        holder.snippet.setText(EmojiUtil.getSpannableEmojiText(mContext, snippet));
        holder.timestamp.setText(DateFormatUtil.formatConversationDate(timestamp));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.message_entry, parent, false);
        try {
            String id = cursor.getString(cursor.getColumnIndex("_id"));
            if (id != null && id.contains("@"))
                id = id.split("@")[0];
            ContactDetail contactDetail = new ContactDetail();
            String contactId = getContactId(id);
            contactDetail.defaultPhoto = imageLoader.getDefaultResource(contactId);
            
            if (!TextUtils.isEmpty(contactId)) {
                long localID = Long.parseLong(contactId);
                contactDetail.photoUri = getPhotoUri(localID);
            }
            photoUriList.put(id, contactDetail);

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * The argument is not read. Each call flips between the normal and delete states for all
     * instances.
     */
    public void setListAdapterState(int mode) {
        if (ConversationsAdapter.mState == LIST_STATE_DELETE) {
            Log.d("ViewPagerFragmentActivity", "LIST_STATE_NORMAL");
            ConversationsAdapter.mState = LIST_STATE_NORMAL;
        } else {
            Log.d("ViewPagerFragmentActivity", "LIST_STATE_DEELTE");

            ConversationsAdapter.mState = LIST_STATE_DELETE;
        }
        // Re-binds the visible rows so they reflect the new state.
        ConversationsAdapter.this.notifyDataSetChanged();
    }

    public int getListAdapterState() {
        return mState;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        if (getFilterQueryProvider() != null) {
            return getFilterQueryProvider().runQuery(constraint);
        }
        return ConversationsDAO.filterSearch(mContext, constraint.toString());
    }

    /**
     * Returns the contact's photo directory URI only when a photo data row exists. It returns null
     * when there is no such row, when the query returns no cursor, or when the query throws. The
     * id is a long, so the selection holds only digits.
     */
    public Uri getPhotoUri(long contactId) {
        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor cursor;

        try {
            cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + "=" + contactId + " AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null);

            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return null; // no photo
                }
            } else {
                return null; // error in cursor process
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

        if (cursor != null)
            cursor.close();

        return photoUri;
    }

    /**
     * Looks up a contact by phone number. Returns null if the resolver returns no cursor, "" if
     * there is no match, and otherwise the _ID of the last matching row.
     */
    private String getContactId(String number) {
        String contactId = null;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        Cursor c = mContext.getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup._ID }, null, null, null);
        if (c != null) {
            contactId = "";
            if (c.moveToFirst()) {
                do {
                    contactId = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup._ID));
                } while (c.moveToNext());
            }
            c.close();
        }
        return contactId;
    }

    public void clearMessageDetailsMap() {
        // Clears the map off the UI thread. The next bind of each row then rebuilds its details
        // from the DAOs.
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                messageDetailsList.clear();
                return null;
            }
        };
        asyncTask.execute();
    }

    public void flush() {
        imageLoader.flush();
    }
}
