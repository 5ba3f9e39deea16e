package com.elvitro.heyu.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v4.widget.CursorAdapter;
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
import com.elvitro.heyu.dao.MessagesDAO;
import com.elvitro.heyu.utilities.DateFormatUtil;
import com.elvitro.heyu.utilities.UriPhotoLoader;
import com.elvitro.heyu.utilities.emoji.EmojiUtil;

import java.util.HashMap;

/**
 * 
 * Adapter class to manage how our private conversation messages are displayed
 * on the screen. Adapter is extends of CursorAdapter.
 *
 */
public class PrivateConversationsAdapter extends CursorAdapter implements Filterable {
	/**
	 * mState is static, so the mode is shared by every instance of this adapter, not kept per
	 * list.
	 */
	public static final int LIST_STATE_NORMAL = 0;
	public static final int LIST_STATE_DELETE = 1;
	private static int mState = LIST_STATE_NORMAL;
	private Context mContext;
	private UriPhotoLoader imageLoader;
	
	/**
	 * Per-jid cache filled on first bind. Direction, status and unread count are read once and
	 * reused until clearMessageDetailsMap empties it.
	 */
	HashMap<String, MessageDetail> messageDetailsList = new HashMap<String, MessageDetail>();

	public PrivateConversationsAdapter(Context context, Cursor c) {
		// FLAG_REGISTER_CONTENT_OBSERVER makes the adapter react when the cursor's data changes.
		super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
		mContext = context;
		imageLoader = new UriPhotoLoader(mContext);
	}
	
	static class ViewHolder {
		TextView username;
		ImageView pic;
		TextView snippet;
		Button unread;
		TextView timestamp;
		ImageView incoming;
		ImageView read;
		ImageView sent;
	}

	private class MessageDetail {
		String direction;
		String nickname;
		String status;
		int count;
		String displayname;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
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
			view.setTag(holder); // important
		}
		// The "_id" column holds the conversation jid, which is also the cache key.
		String jid = cursor.getString(cursor.getColumnIndex("_id"));		
		Log.i("Private", "jid is " + jid);
		String msgId = cursor.getString(cursor.getColumnIndex("message_id"));
		String type = cursor.getString(cursor.getColumnIndex("type"));

		MessageDetail mDetail = messageDetailsList.get(jid);
		if (mDetail == null) {
			mDetail = new MessageDetail();
			// Keeps the text after the first "/", e.g. "room@host/alice" gives "alice"; a jid
			// without "/" is shown whole.
			if (jid.contains("/")) {
				mDetail.displayname = jid.split("/")[1];
			}
			else {
				mDetail.displayname = jid;
			}
			// Only private messages look up direction, status and unread count; other types keep
			// null fields and a count of 0.
			if (type != null && type.equals("private_message")) {
				mDetail.direction = MessagesDAO.getMessageDirection(context, msgId);
				mDetail.status = MessagesDAO.getMessageStatus(context, msgId);
				mDetail.count = MessagesDAO.getUnreadCount(context, jid);

				if (jid.contains("/")) {
					mDetail.nickname = jid.split("/")[1];
				}
				else {
					mDetail.nickname = jid;
				}
			}
			messageDetailsList.put(jid, mDetail);
		}

		String snippet = cursor.getString(cursor.getColumnIndex("snippet"));
		long timeStamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
		String tmp_direction = mDetail.direction;
		// Direction "incoming" shows only the incoming icon. For "outgoing", "delivered" or
		// "offline" shows the sent icon, "displayed" shows the read icon, and any other status
		// hides all three.
		if (tmp_direction != null) {
			if (tmp_direction.equals("incoming")) {
				holder.incoming.setVisibility(View.VISIBLE);
				holder.read.setVisibility(View.GONE);
				holder.sent.setVisibility(View.GONE);
			}
			else if (tmp_direction.equals("outgoing")) {
				String status = mDetail.status;
				if (status != null) {
					if (status.equals("delivered")
							|| status.equals("offline")) {
						holder.incoming.setVisibility(View.GONE);
						holder.read.setVisibility(View.GONE);
						holder.sent.setVisibility(View.VISIBLE);
					}
					else if (status.equals("displayed")) {
						holder.incoming.setVisibility(View.GONE);
						holder.read.setVisibility(View.VISIBLE);
						holder.sent.setVisibility(View.GONE);
					}
					else {
						holder.incoming.setVisibility(View.GONE);
						holder.read.setVisibility(View.GONE);
						holder.sent.setVisibility(View.GONE);
					}
				}
			}
		}
		// Display the name of the conversation partner for private messages
		if (type != null && type.equals("private_message")) {
			holder.username.setText(mDetail.displayname);
		}

		// A count above 0 shows bold name and snippet plus the unread badge; 0 restores normal
		// weight and hides the badge.
		if (mDetail.count > 0) {
			holder.username.setTypeface(null, Typeface.BOLD);
			holder.snippet.setTypeface(null, Typeface.BOLD);
			holder.unread.setText("" + mDetail.count);
			holder.unread.setVisibility(View.VISIBLE);
		}
		else {
			holder.username.setTypeface(null, Typeface.NORMAL);
			holder.snippet.setTypeface(null, Typeface.NORMAL);
			holder.unread.setVisibility(View.GONE);
		}

		holder.snippet.setText(EmojiUtil.getSpannableEmojiText(mContext, snippet));
		holder.timestamp.setText(DateFormatUtil.formatConversationDate(timeStamp));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.message_entry, parent, false);

		return v;
	}

	/** Controls the state of the adapter */
	public void setListAdapterState(int s) {
		// Each call flips between normal and delete mode, then redraws the list.
		if (mState == LIST_STATE_DELETE) {
			mState = LIST_STATE_NORMAL;
			// change the state to normal when deletion is done
			Log.d("ViewPagerFragmentActivity", "LIST_STATE_NORMAL");
		}
		else {
			mState = LIST_STATE_DELETE;
			// set the state to deleting
			Log.d("ViewPagerFragmentActivity", "LIST_STATE_DEELTE");
		}
		this.notifyDataSetChanged();
	}
	
	/** Returns the current adapter state */
	public int getListAdapterState() {
		return mState;
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		if (getFilterQueryProvider() != null) {
			return (getFilterQueryProvider().runQuery(constraint));
		}

		return (ConversationsDAO.filterSearch(mContext, constraint.toString()));
	}
	
	/**
	 * Runs on a background thread, so the map is emptied after this method returns, not before.
	 */
	public void clearMessageDetailsMap(){
		new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				messageDetailsList.clear();
				return null;
			}
			
		}.execute();
		
	}
	
	public void flush(){
		imageLoader.flush();
	}
}
