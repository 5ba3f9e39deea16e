/*
 * Binds message-history rows to chat-style list items, showing either the received or the sent
 * bubble according to the row's status_type. Each bind formats the remote number and looks up its
 * contact and display name again, then fills the bubble's text and friendly time. A row not yet
 * marked seen is updated to is_seen = 1 by a background task as soon as it is bound.
 */
package com.gartevex.connect.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvitro.heyu.R;
import com.gartevex.connect.Connect;
import com.gartevex.connect.utils.ConnectUtils;
import com.gartevex.connect.utils.DateTimeUtils;

import java.util.Date;

public class ScreenSMSCursorAdapter extends CursorAdapter {
	
	private static final String TAG = ScreenSMSCursorAdapter.class.getSimpleName();
    private LayoutInflater layoutInflater;
    /**
     * Kept for the mark-as-seen task in populateView, which has no context parameter of its own.
     */
    private Context context;
    
    public ScreenSMSCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
    }
    
    public ScreenSMSCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String number = ConnectUtils.getFormattedMobileNumber(
				cursor.getString(cursor.getColumnIndex("remote_party")), "+63");
		// Unlike the call history adapter, nothing is cached, so both contact lookups run on every
		// bind.
		String contactId = ConnectUtils.getContactId(context, number);
		String remoteParty;
		if(contactId != null && !contactId.equals("")) {
			remoteParty = ConnectUtils.getDisplayName(context, contactId);
		} else {
			remoteParty = number;
		}
		populateView(cursor, view, remoteParty, number);
		
	}
	
	private void populateView(Cursor mCursor, View view, String remoteParty, String number) {
		
		String message_content = mCursor.getString(mCursor.getColumnIndex("message_content"));
		int status_type = mCursor.getInt(mCursor.getColumnIndex("status_type"));
		
    	TextView tvContent;
    	TextView tvTime;
    	message_content = ConnectUtils.getAssembledMessage(message_content);
    	
    	// Status 2 shows the received bubble and 1 the sent bubble; any other value shows the sent
    	// bubble with its loading view visible. Every branch sets all three visibilities because a
    	// recycled view may still show the previous row's layout.
    	switch (status_type) {
		case 2:
			Log.d(TAG, "status type = incoming");
			view.findViewById(R.id.view_list_item_layout_message_received).setVisibility(View.VISIBLE);
			view.findViewById(R.id.view_list_item_layout_message_sent).setVisibility(View.GONE);
			view.findViewById(R.id.view_list_item_message_sent_textview_loading).setVisibility(View.GONE);
			// Received Message
			tvContent = (TextView) view.findViewById(R.id.view_list_item_message_received_textview_content);
			tvTime = (TextView) view.findViewById(R.id.view_list_item_message_received_textview_time);
			break;

		case 1:
			Log.d(TAG, "status type = outgoing");
			view.findViewById(R.id.view_list_item_layout_message_received).setVisibility(View.GONE);
			view.findViewById(R.id.view_list_item_layout_message_sent).setVisibility(View.VISIBLE);
			view.findViewById(R.id.view_list_item_message_sent_textview_loading).setVisibility(View.GONE);
			// Sent Message
			tvContent = (TextView) view.findViewById(R.id.view_list_item_message_sent_textview_content);
			tvTime = (TextView) view.findViewById(R.id.view_list_item_message_sent_textview_time);
			break;

		default:
			Log.d(TAG, "status type = failed");
			view.findViewById(R.id.view_list_item_layout_message_received).setVisibility(View.GONE);
			view.findViewById(R.id.view_list_item_layout_message_sent).setVisibility(View.VISIBLE);
			view.findViewById(R.id.view_list_item_message_sent_textview_loading).setVisibility(View.VISIBLE);
			// Sent Message
			tvContent = (TextView) view.findViewById(R.id.view_list_item_message_sent_textview_content);
			tvTime = (TextView) view.findViewById(R.id.view_list_item_message_sent_textview_time);
			break;
		}
    	
    	// Check if message has been read and if not set as READ
    	final long rowId = mCursor.getLong(mCursor.getColumnIndex("_id"));
    	// Any value other than 1 counts as unseen.
    	boolean isSeen = (mCursor.getInt(mCursor.getColumnIndex("is_seen")) == 1)?true:false;
    	Log.d(TAG, "isSeen = " + isSeen);
    	if (!isSeen) {
    		// The update runs off the UI thread, and rowId is copied into a final local so the
    		// task updates the row that was bound even if the cursor has moved on.
    		new AsyncTask<Object, Object, Object>() {

				@Override
				protected Object doInBackground(Object... params) {
					Log.d(TAG, "handling intent for id = " + rowId);

					final String where = "_id = ?";
					final String[] whereArgs = { String.valueOf(rowId) };
					final ContentValues values = new ContentValues();
					// Stored as the string "1", while the check above reads the column as an int.
					values.put("is_seen", "1");
					ConnectUtils.updateHistoryEvent(context, where, whereArgs, values);
					return null;
				}
			}.execute();
    	}

    	tvContent.setTypeface(Connect.getFontFace());
    	tvTime.setTypeface(Connect.getFontFace());
    	
    	tvContent.setText(message_content);
    	long start_time = mCursor.getLong(mCursor.getColumnIndex("start_time"));
    	// start_time is read as epoch milliseconds, which is what the Date constructor expects.
    	tvTime.setText(DateTimeUtils.getFriendlyDateString(new Date(start_time)));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// No holder is attached, so populateView finds the subviews again on every bind.
		return layoutInflater.inflate(R.layout.view_list_item_msg, null);
	}
}
