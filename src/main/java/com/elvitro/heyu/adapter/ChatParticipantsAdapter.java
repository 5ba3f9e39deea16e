/*
 * Shows chat room participants from a cursor with "username" and "blocked" columns. Each row gets
 * the name in black, a default picture derived from the part of the username before "@", and an
 * overlay when the participant is blocked. newView inflates the row and stores a holder that
 * bindView reads back. The class also offers a lookup that returns a contact's photo URI when the
 * contacts provider holds a photo row for that contact.
 */
package com.elvitro.heyu.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvitro.heyu.R;
import com.elvitro.heyu.utilities.UriPhotoLoader;

public class ChatParticipantsAdapter extends CursorAdapter {


	private Context context;

	private UriPhotoLoader imageLoader;

	/**
	 * Colour resolved once in the constructor and reapplied on every bind.
	 */
	private int black;

	public ChatParticipantsAdapter(Context context, Cursor c) {
		super(context, c);
		this.context = context;
		imageLoader = new UriPhotoLoader(context);
		Resources res = context.getResources();
		black = res.getColor(android.R.color.black);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String username = cursor
				.getString(cursor
						.getColumnIndex("username"));
		// Relies on the holder set in newView, which holds for every view this adapter creates.
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.userName.setText(username);
		// Set on each bind so recycled rows always show black text.
		holder.userName.setTextColor(black);
		String blocked = cursor.getString(cursor.getColumnIndex("blocked"));
		// The overlay is shown only when the column holds exactly "blocked". Null or any other
		// value hides it, which also resets recycled rows.
		if ("blocked".equals(blocked))
		{
			holder.overLay.setVisibility(View.VISIBLE);
		}
		else
			holder.overLay.setVisibility(View.GONE);
		try {
			// "alice@server" becomes "alice" before the default bitmap is chosen.
			if (username !=null && username.contains("@")) {
				String[] nums = username.split("@");
				username = nums[0];
			}
			holder.userPic.setImageBitmap(imageLoader.getDefaultBitmap(username));
		} catch (NumberFormatException ne) {
			holder.userPic.setImageBitmap(imageLoader.getDefaultBitmap(username));
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		LayoutInflater li = LayoutInflater.from(context);
		View ret = li.inflate(R.layout.chatroom_entry, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.userName = (TextView) ret.findViewById(R.id.userName);
		holder.status = (TextView) ret.findViewById(R.id.status);
		holder.userPic = ((ImageView) ret.findViewById(R.id.imageView1));
		holder.overLay = ret.findViewById(R.id.overLay);
		ret.setTag(holder);
		return ret;
	}

	public Uri getPhotoUri(long contactId) {
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
					null, ContactsContract.Data.CONTACT_ID + "=" + contactId
							+ " AND " + ContactsContract.Data.MIMETYPE + "='"
							+ ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null);
			// A null cursor means the provider query failed, so no URI is produced.
			if (cursor == null) {
				return null;
			}

			if (cursor.moveToFirst()) {
				Uri person = ContentUris.withAppendedId(
						ContactsContract.Contacts.CONTENT_URI, contactId);
				return Uri.withAppendedPath(person,
						ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
			}
		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			// The cursor is closed on every path, including the early return of the URI.
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Returns null when the query gives no cursor and "" when no contact matches. If several
	 * match, the loop leaves the _ID of the last row.
	 */
	private String getContactId(String phoneNumber) {
		String id = null;
		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		Cursor cursor = context.getContentResolver().query(
				uri,
				new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME,
						ContactsContract.PhoneLookup._ID }, null, null, null);
		if (cursor != null) {
			id = "";
			if (cursor.moveToFirst()) {
				do {
					id = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.PhoneLookup._ID));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return id;
	}

	private class ViewHolder {
		TextView userName;
		TextView status;
		ImageView userPic;
		View overLay;
	}

	/**
	 * Releases resources held by the photo loader.
	 */
	public void flush() {
		imageLoader.flush();
	}
}
