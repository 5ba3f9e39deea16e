/*
 * Renders a conversation as chat bubbles with checkboxes so that the user can pick messages, and
 * records the picked message ids. Each bind reads a row's id, direction, body and timestamp,
 * replaces the row's contents with one new bubble and wires that bubble's checkbox back to this
 * adapter. The ids are held in a list owned by the adapter, so checked state persists as rows are
 * recycled, and getSelected hands that list to the caller.
 */
package com.elvitro.heyu.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvitro.heyu.R;
import com.elvitro.heyu.utilities.DateFormatUtil;
import com.elvitro.heyu.utilities.emoji.EmojiUtil;

import java.util.ArrayList;

public class EditThreadAdapter extends CursorAdapter implements CompoundButton.OnCheckedChangeListener {

	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Checked message _id values, stored without duplicates thanks to the guard in
	 * onCheckedChanged.
	 */
	private ArrayList<String> selected;
	
	public EditThreadAdapter(Context context, LayoutInflater inflater, Cursor c) {
		super(context, c);
		mContext = context;
		mInflater = inflater;
		selected = new ArrayList<String>();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		view.setTag(cursor.getString(cursor.getColumnIndex(BaseColumns._ID)));

		// The listener only logs the row's tag and returns false, so the long press is not
		// consumed.
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Log.d("ViewPagerFragmentActivity", "tag: " + view.getTag());
				return false;
			}
		});

		String id = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
		String direction = cursor.getString(cursor.getColumnIndex("direction"));
		String message = cursor.getString(cursor.getColumnIndex("body"));
		long timeStamp = cursor.getLong(cursor.getColumnIndex("timestamp"));

		LinearLayout viewCast = (LinearLayout) view;
		// Only the exact string "outgoing" selects the right-side bubble; every other direction
		// value is drawn as incoming.
		if (direction.equals("outgoing")) {
			// Removing the old bubble before adding the new one keeps a single child in the
			// recycled row.
			viewCast.removeAllViews();
			viewCast.addView(populateOutgoingBubble(message, timeStamp,id));
		} else {
			viewCast.removeAllViews();
			viewCast.addView(populateIncomingBubble(message, timeStamp,id));
		}
	}

	private View populateOutgoingBubble(String message, long timestamp, String id) {

		// A fresh bubble is inflated on each bind, so its checkbox is new and takes its state only
		// from the selected list.
		FrameLayout convertView = (FrameLayout) mInflater.inflate(R.layout.edit_chat_bubble_right, null);

		((TextView) convertView.findViewById(R.id.bubble_message_body)).setText(EmojiUtil.getSpannableEmojiText(mContext, message));
		((TextView) convertView.findViewById(R.id.bubble_time)).setText(DateFormatUtil.formatMessageDate(timestamp));
		
		((CheckBox) convertView.findViewById(R.id.checkBox1)).setTag(id);
		((CheckBox) convertView.findViewById(R.id.checkBox1)).setOnCheckedChangeListener(this);
		((CheckBox) convertView.findViewById(R.id.checkBox1)).setChecked(selected.contains(id));
		return convertView;
	}

	private View populateIncomingBubble(String message, long timestamp, String id) {

		// The left-side layout gets the same body, time and checkbox wiring as the outgoing
		// bubble.
		FrameLayout convertView = (FrameLayout) mInflater.inflate(R.layout.edit_chat_bubble_left, null);

		((TextView) convertView.findViewById(R.id.bubble_message_body)).setText(EmojiUtil.getSpannableEmojiText(mContext, message));
		((TextView) convertView.findViewById(R.id.bubble_time)).setText(DateFormatUtil.formatMessageDate(timestamp));
		
		((CheckBox) convertView.findViewById(R.id.checkBox1)).setTag(id);
		((CheckBox) convertView.findViewById(R.id.checkBox1)).setOnCheckedChangeListener(this);
		((CheckBox) convertView.findViewById(R.id.checkBox1)).setChecked(selected.contains(id));
		return convertView;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.message_thread, parent, false);
		return view;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// A check adds the tag id only if absent, so rebinding a checked row leaves one copy; an
		// uncheck removes it.
		if (isChecked){
			if (!selected.contains((String)buttonView.getTag()))
				selected.add((String)buttonView.getTag());
		}else
			selected.remove((String)buttonView.getTag());
			
	}

	/**
	 * Callers get the adapter's own list, which keeps changing with later checks.
	 */
	public ArrayList<String> getSelected() {		
		return selected;
	}
}
