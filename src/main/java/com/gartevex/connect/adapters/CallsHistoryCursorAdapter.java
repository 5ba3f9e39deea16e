/*
 * Binds call-log cursor rows to list items that show the caller's name or number, the call
 * direction with an icon and colour, and a friendly timestamp. bindView resolves each row through
 * three caches: row _id to its parsed ViewInfo, formatted number to contact id, and contact id to
 * display name, so scrolling back over a row reuses earlier ConnectUtils lookups. newView inflates
 * the row and attaches a ViewHolder, and populateView fills it in.
 */
package com.gartevex.connect.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.provider.CallLog.Calls;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvitro.heyu.R;
import com.gartevex.connect.Connect;
import com.gartevex.connect.utils.ConnectUtils;
import com.gartevex.connect.utils.DateTimeUtils;

import java.util.Date;
import java.util.HashMap;

public class CallsHistoryCursorAdapter extends CursorAdapter {

	private LayoutInflater layoutInflater;
	private static final String TAG = CallsHistoryCursorAdapter.class.getSimpleName();
	/**
	 * Nothing in this adapter removes entries, so cached values last as long as the adapter does.
	 */
	HashMap<String, String> displayNameMap = new HashMap<String, String>();
	HashMap<String, String> contactsIdMap = new HashMap<String, String>();
	HashMap<String, ViewInfo> viewInfoMap = new HashMap<String, ViewInfo>();
	final int color_not_red = Color.parseColor("#999999");

	public CallsHistoryCursorAdapter(Context context, Cursor c,
			boolean autoRequery) {
		super(context, c, autoRequery);
		layoutInflater = LayoutInflater.from(context);
	}

	public CallsHistoryCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		layoutInflater = LayoutInflater.from(context);
	}

	/**
	 * Holds the values read once per row id: start_time is the "date" column in milliseconds,
	 * status_type is the "type" column, and friendlyDate is derived from start_time.
	 */
	class ViewInfo {
		long start_time;
		int status_type;
		String number;
		String friendlyDate;
	}

	@Override
	public void bindView(View view, Context context, Cursor mCursor) {

		String id = mCursor.getString(mCursor.getColumnIndex("_id"));
		ViewInfo info = viewInfoMap.get(id);
		if(info == null) {
			info = new ViewInfo();
			info.number = ConnectUtils.getFormattedMobileNumber(
					mCursor.getString(mCursor.getColumnIndex("number")), "+63");
			info.start_time = mCursor.getLong(mCursor.getColumnIndex("date"));
			info.status_type = mCursor.getInt(mCursor.getColumnIndex("type"));
			info.friendlyDate = DateTimeUtils.getFriendlyDateString(new Date(info.start_time));
			viewInfoMap.put(id, info);
		}
		
		String contactId = contactsIdMap.get(info.number);
		if(contactId == null) {
			contactId  = ConnectUtils.getContactId(context, info.number);
			contactsIdMap.put(info.number, contactId);
		}
		
		String remoteParty;
		// A null or empty contact id means no matching contact was found, and the formatted number
		// itself is shown as the name.
		if(contactId != null && !contactId.equals("")) {
			remoteParty = displayNameMap.get(contactId);
			if(remoteParty == null) {
				remoteParty = ConnectUtils.getDisplayName(context, contactId);
				displayNameMap.put(contactId, remoteParty);
			}
		} else {
			remoteParty = info.number;
		}
		
		ViewHolder holder = (ViewHolder) view.getTag();
		// Views from newView already carry a holder; this branch covers a view that arrives
		// without one.
		if(holder == null) {
			holder = populateViewHolder(view);
			view.setTag(holder);
		}
		populateView(mCursor, holder, remoteParty, info);
	}

	private ViewHolder populateViewHolder(View view) {
		ViewHolder holder;
		holder = new ViewHolder();
		
		holder.tvName = (TextView) view.findViewById(R.id.view_list_item_calls_textview_name);
		holder.tvNumber = (TextView) view.findViewById(R.id.view_list_item_calls_textview_number);
		holder.tvType = (TextView) view.findViewById(R.id.view_list_item_calls_textview_type);
		holder.tvDateTime = (TextView) view.findViewById(R.id.view_list_item_calls_textview_timestamp);
		
		holder.tvName.setTypeface(Connect.getFontFace(), Typeface.BOLD);
		holder.tvDateTime.setTypeface(Connect.getFontFace());
		holder.tvType.setTypeface(Connect.getFontFace());
		return holder;
	}

	private void populateView(Cursor mCursor, ViewHolder holder, String remoteParty, ViewInfo info) {
		
		holder.tvName.setText(ConnectUtils.getFormattedName(remoteParty));
		// The number line is hidden when it would repeat the name, ignoring plus signs: the name
		// "+12345" with the number "12345" hides it, while a contact name such as "Ann" keeps it
		// visible.
		if (remoteParty.replace("+", "").equals(info.number.replace("+", "")))
			holder.tvNumber.setVisibility(View.GONE);
		else {
			holder.tvNumber.setVisibility(View.VISIBLE);
			holder.tvNumber.setText(info.number);
		}
		holder.tvDateTime.setText(info.friendlyDate);

		{
			switch (info.status_type) {
			// Type 0 is shown as a missed call. Unlisted types fall to default and clear the type
			// label.
			case 0:
			case Calls.MISSED_TYPE:
				holder.tvType.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.icon_misscall, 0, 0, 0);
				holder.tvType.setTextColor(Color.RED);
				holder.tvType.setText("Missed Call");
				break;

			case Calls.INCOMING_TYPE:
				holder.tvType.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.icon_recieved, 0, 0, 0);
				holder.tvType.setTextColor(color_not_red);
				holder.tvType.setText("Inbound Call");
				break;

			case Calls.OUTGOING_TYPE:
				holder.tvType.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.icon_outbound, 0, 0, 0);
				holder.tvType.setTextColor(color_not_red);
				holder.tvType.setText("Outbound Call");
				break;

			default:
				holder.tvType.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				holder.tvType.setTextColor(color_not_red);
				holder.tvType.setText("");
				break;
			}
		}

		return;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = layoutInflater.inflate(R.layout.view_list_item_calls, null);
		// Attaching the holder here means bindView normally finds it on the tag and skips the
		// findViewById calls.
		view.setTag(populateViewHolder(view));
		return view;
	}

	class ViewHolder {
		TextView tvName, tvNumber, tvDateTime, tvType;
	}
}
