/*
 * Adapts a contacts cursor, sorted by display name, into list rows that show each contact's name
 * and photo, with a letter header above the first row of each initial. initTagDividerMap scans the
 * whole cursor once per cursor change and records which contact ids start a new letter, and
 * bindView looks each row's id up in that map. An AlphabetIndexer over the same display-name
 * column backs the SectionIndexer methods, with section 0 being the blank used for empty names. It
 * is created on the first swapCursor or the first indexer call and is rebuilt after resetIndexer.
 * The map and the indexer are both rebuilt or retargeted in swapCursor before the parent class
 * sees the new cursor.
 */
package com.elvitro.heyu.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.StaleDataException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.elvitro.heyu.R;
import com.elvitro.heyu.utilities.UriPhotoLoader;
import com.gartevex.connect.utils.AsyncNumberLoadingUtils;
import com.gartevex.connect.utils.ConnectUtils;

import java.util.HashMap;

public class AllContactsAdapter extends CursorAdapter implements
		SectionIndexer {


	private static final String TAG = ContactsAdapter.class.getSimpleName();
	private Context mContext;
	private UriPhotoLoader imageLoader;
	private AsyncNumberLoadingUtils numberLoadingUtils;
	/**
	 * Key is the contact _ID of the first row of a letter group and value is the upper-case
	 * letter; ids absent from the map get no header.
	 */
	private HashMap<String, String> tagDividerMap = new HashMap<String, String>();
	/**
	 * Created lazily and shared by all SectionIndexer methods; null until the first non-null
	 * swapCursor, the first indexer call, or after resetIndexer.
	 */
	AlphabetIndexer indexer;

	public AllContactsAdapter(Context context, Cursor c) {
		super(context, c, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		this.mContext = context;
		imageLoader = new UriPhotoLoader(this.mContext);
		numberLoadingUtils = new AsyncNumberLoadingUtils(context);
		// Building the map here covers a cursor passed to the constructor, which never goes
		// through swapCursor.
		initTagDividerMap(c);
	}


	/**
	 * Maps the id of the first contact of each initial letter to that letter,
	 * so the section header is shown above it.
	 */
	private void initTagDividerMap(final Cursor newCursor) {

		// A closed or null cursor leaves the existing map untouched, so stale headers can remain
		// until a usable cursor arrives.
		if (newCursor == null || newCursor.isClosed()) {
			return;
		}

		String currentTag;
		String previousTag = null;

		final int itemId_index = newCursor.getColumnIndex(ContactsContract.Contacts._ID);
		final int display_name_index = newCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

		// Ids from a previous cursor would otherwise keep showing headers.
		tagDividerMap.clear();

		// Iterates from the cursor's current position, so only a cursor still before its first row
		// is scanned completely, and the cursor is left past its last row afterwards.
		while (newCursor.moveToNext()) {

			String displayName = newCursor.getString(display_name_index);
			// A null or empty name yields the blank tag " ", so all such contacts share one group.
			currentTag = (displayName == null || displayName.length() == 0) ? " " : displayName.charAt(0) + "";

			// The comparison ignores case while the stored value is upper-cased. For names anna,
			// Alex, Bob in that order, only anna's id maps to "A" and Bob's id maps to "B".
			if (!currentTag.equalsIgnoreCase(previousTag)) {
				tagDividerMap.put(
					newCursor.getString(itemId_index),
					currentTag.toUpperCase()
				);

				previousTag = currentTag;
			}
		}
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {

		if (newCursor != null) {
			// The indexer is built once and later only pointed at the new cursor. A null cursor
			// leaves it on the previous one.
			if (indexer == null) {
				indexer = new AlphabetIndexer(newCursor,
						newCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME),
						" ABCDEFGHIJKLMNOPQRSTUVWXYZ"
				);
			} else {
				indexer.setCursor(newCursor);
			}

		}
		// Rebuilt before super.swapCursor so that rows bound after the swap already see the new
		// headers.
		initTagDividerMap(newCursor);

		// A closed cursor is handed to the parent as null, which empties the list instead of
		// binding rows from it.
		if (newCursor == null || newCursor.isClosed()) {
			return super.swapCursor(null);
		}
		else {
			return super.swapCursor(newCursor);
		}
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		ViewHolder holder = (ViewHolder) view.getTag();

		// Covers views whose tag was not set by newView.
		if (holder == null) {

			holder = new ViewHolder();

			holder.username = (TextView) view.findViewById(R.id.userName);
			holder.pic = (ImageView) view.findViewById(R.id.imageView1);
			holder.status = (TextView) view.findViewById(R.id.status);
			holder.indexHeader = view.findViewById(R.id.contacts_index_header);
			holder.indexHeaderText = (TextView) view.findViewById(R.id.contacts_index_text);

			view.setTag(holder);
		}

		String contactId = cursor.getString(
				cursor.getColumnIndex(ContactsContract.Contacts._ID));

		Log.d(TAG, "contactId = " + contactId);

		String tag = tagDividerMap.get(contactId);

		// Only the first row of each letter group shows the header. The else branch hides it again
		// on recycled views that had shown one.
		if (tag != null) {
			holder.indexHeader.setVisibility(View.VISIBLE);
			holder.indexHeaderText.setText(tag);
		}
		else {
			holder.indexHeader.setVisibility(View.GONE);
		}

		String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		// The mobile number is looked up by contact id on every bind.
		String phoneNumber = ConnectUtils.getLocalDefaultMobile(context, String.valueOf(contactId));
		Log.i(TAG, "displayName phoneNumber is " + phoneNumber);

		if (displayName !=null)
		holder.username.setText(ConnectUtils.getFormattedName(displayName));


		// For a value like "123@host" only "123" is passed to the photo loader.
		if (phoneNumber !=null && phoneNumber.contains("@")) {
			String[] numbers = phoneNumber.split("@");
			phoneNumber = numbers[0];
		}
		imageLoader.DisplayImage(phoneNumber, holder.pic);

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater li = LayoutInflater.from(context);
		View ret = li.inflate(R.layout.contact_entry, parent, false);

		ViewHolder holder = new ViewHolder();

		holder.username = (TextView) ret.findViewById(R.id.userName);
		holder.pic = (ImageView) ret.findViewById(R.id.imageView1);

		holder.status = (TextView) ret.findViewById(R.id.status);

		holder.indexHeader = ret.findViewById(R.id.contacts_index_header);
		holder.indexHeaderText = (TextView) ret.findViewById(R.id.contacts_index_text);

		ret.setTag(holder);
		return ret;
	}

	@Override
	public void notifyDataSetChanged() {

		Log.i(TAG, "notify data ");
		// Clears the number loader's cache before the parent notifies observers and the rows
		// rebind.
		numberLoadingUtils.clearCache();
		super.notifyDataSetChanged();

	}

	static class ViewHolder {
		TextView username;
		String phoneNumber;
		Uri photoUri;
		ImageView pic;
		TextView status;
		View indexHeader;
		TextView indexHeaderText;
	}

	/**
	 * Releases the photo loader and stops the number loader.
	 */
	public void flush() {
		imageLoader.flush();
		numberLoadingUtils.stop();
	}

	@Override
	public int getPositionForSection(int section) {
		// -1 is returned when the indexer throws StaleDataException.
		int pos = -1;
		try {
			// Builds the indexer from the current cursor if it is still null; getCursor() must not
			// be null here.
			if (indexer == null) {
				indexer = new AlphabetIndexer(getCursor(),
						getCursor().getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME),
						" ABCDEFGHIJKLMNOPQRSTUVWXYZ"
				);
			}
			pos = indexer.getPositionForSection(section);
		} catch (StaleDataException e) {
			e.printStackTrace();
		}
		return pos;
	}

	@Override
	public int getSectionForPosition(int position) {
		int pos = -1;
		try {
			if (indexer == null) {
				indexer = new AlphabetIndexer(getCursor(),
						getCursor().getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME),
						" ABCDEFGHIJKLMNOPQRSTUVWXYZ"
				);
			}
			// A closed cursor also yields -1 instead of querying the indexer.
			if (!getCursor().isClosed()) {
				pos = indexer.getSectionForPosition(position);
			}
		} catch (StaleDataException e) {
			e.printStackTrace();

		}

		return pos;
	}

	@Override
	public Object[] getSections() {
		// With no indexer and no cursor there are no sections, so the fast-scroll index is empty
		// rather than failing.
		if (indexer == null && getCursor() == null) {
			return new String[0];
		}
		if (indexer == null) {
			indexer = new AlphabetIndexer(getCursor(),
					getCursor().getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME),
					" ABCDEFGHIJKLMNOPQRSTUVWXYZ"
			);
		}
		// Returns the indexer's section labels taken from the alphabet string, the blank first and
		// then A to Z.
		return indexer.getSections();
	}

	/**
	 * Drops the current indexer so that it is rebuilt on next use.
	 */
	public void resetIndexer() {
		// The next swapCursor or indexer call creates a fresh AlphabetIndexer.
		indexer = null;
	}
}
