/*
 * Lists chat rooms from a cursor of room ids, showing each room's name and icon fetched through
 * ChatroomsDAO by id. Two ids, set through the three-argument swapCursor, mark the first row of
 * the "Recently Joined" and "Featured Chatrooms" groups, and those rows show a titled divider. The
 * list's normal/delete state is a static field, so every instance shares it. Filtering runs a DAO
 * search on the constraint unless a FilterQueryProvider has been set.
 */
package com.elvitro.heyu.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvitro.heyu.R;
import com.elvitro.heyu.dao.ChatroomsDAO;

public class ChatroomsAdapter extends CursorAdapter implements Filterable {

	public static final int LIST_STATE_NORMAL = 0;
	public static final int LIST_STATE_DELETE = 1;

	/**
	 * Static, so toggling it on one adapter changes the state every instance reports.
	 */
	private static int mState = LIST_STATE_NORMAL;
	private Context mContext;

	/**
	 * Id of the row that opens the recently joined group; null means no row gets that divider.
	 */
	String joinedRoomsId = null;
	String featuredRoomsId = null;


	public ChatroomsAdapter(Context context, Cursor c) {
		super(context, c, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		this.mContext = context;


	}

	/**
	 * The ids are stored before the swap so that rows bound from the new cursor compare against
	 * the matching values.
	 */
	public Cursor swapCursor(Cursor cursor, String joinedRoomsId, String featuredRoomsId) {

		this.joinedRoomsId = joinedRoomsId;
		this.featuredRoomsId = featuredRoomsId;

		return swapCursor(cursor);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String chatId = cursor.getString(cursor
				.getColumnIndex("_id"));
		cursor.getString(cursor.getColumnIndex("timestamp"));

		// Name and icon are read from ChatroomsDAO on each bind rather than from cursor columns.
		String name = ChatroomsDAO.getChatroomName(context, chatId);
		ViewHolder holder = (ViewHolder) view.getTag();
		// newView sets no tag, so the holder is built here on a view's first bind and reused
		// afterwards.
		if (holder == null) {
			holder = new ViewHolder();
			holder.name = (((TextView) view.findViewById(R.id.userName)));
			holder.pic = ((ImageView) view.findViewById(R.id.imageView1));
			holder.divider = (view.findViewById(R.id.divider));
			holder.joinedName = (TextView)view.findViewById(R.id.joinedTitleText);
			view.setTag(holder);

		}
		holder.name.setText(name);

		ImageView imageView1 = (ImageView) view.findViewById(R.id.imageView1);
		Bitmap chatroomIcon = ChatroomsDAO.getChatroomIcon(context, chatId);
		imageView1.setImageBitmap(chatroomIcon);

		// A row matching both ids shows only the joined title, because that check comes first. The
		// else branch hides the divider on recycled views.
		if (chatId.equals(joinedRoomsId)) {
			holder.joinedName.setText("Recently Joined");
			holder.divider.setVisibility(View.VISIBLE);
		} else if (chatId.equals(featuredRoomsId)) {
			holder.joinedName.setText("Featured Chatrooms");
			holder.divider.setVisibility(View.VISIBLE);
		} else {
			holder.divider.setVisibility(View.GONE);
		}

		holder.pic.setImageBitmap(ChatroomsDAO.getChatroomIcon(context, chatId));

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater li = LayoutInflater.from(context);
		View ret = li.inflate(R.layout.chatroom_entry, parent, false);
		return ret;
	}


	/**
	 * Flips the shared state between normal and delete on each call and then triggers a redraw.
	 */
	public void setListAdapterState(int state) {
		if (mState == LIST_STATE_DELETE) {
			Log.d("ViewPagerFragmentActivity", "LIST_STATE_NORMAL");
			mState = LIST_STATE_NORMAL;
		} else {
			Log.d("ViewPagerFragmentActivity", "LIST_STATE_DEELTE");
			mState = LIST_STATE_DELETE;
		}
		notifyDataSetChanged();
	}

	public int getListAdapterState() {
		return mState;
	}

	static class ViewHolder {
		TextView name;
		ImageView pic;
		View divider;
		TextView joinedName;
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// A provider set through setFilterQueryProvider takes precedence over the DAO search.
		if (getFilterQueryProvider() != null) {
			return getFilterQueryProvider().runQuery(constraint);
		}
		return ChatroomsDAO.filterSearch(mContext, constraint.toString());
	}

}
