package com.gartevex.connect.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.elvitro.heyu.R;
import com.gartevex.connect.Connect;
import com.gartevex.connect.utils.AsyncNumberLoadingUtils;
import com.gartevex.connect.utils.ConnectUtils;

import java.util.Map;

/**
 * Contact rows. Clicking the row reports its contact id. The SMS and call buttons are hidden on
 * every bind, and shown again once the contact's default number has loaded.
 */
public class ContactListAdapter extends CursorAdapter {
	
	/**
	 * id is the clicked view's id: the row view for item clicks, or the button for button clicks.
	 * contactId is Contacts._ID as a string.
	 */
	public interface onItemButtonClickListener {
		void onItemClick(int id, String contactId);
		void onItemButtonClick(int id, String contactId, Map<String, String> hashMap);
	}
	private static final String TAG = ContactListAdapter.class.getSimpleName();
	private LayoutInflater layoutInflater;
	private boolean withButtons;
	
	private int contactIdIndex, displayNameIndex;
    private AsyncNumberLoadingUtils numberLoadingUtils;
    private Activity activity;
    private onItemButtonClickListener listener;

	/**
     * Constructor does the following:
     * caches the field indexes for ID and display name.
     * @param activity Activity the adapter is shown in
     * @param layoutInflater LayoutInflater used to inflate the list items
     * @param contactListCursor Cursor containing the list of contacts
     * @param withButtons whether the item buttons get click listeners
     */
	public ContactListAdapter(Activity activity, LayoutInflater layoutInflater, Cursor contactListCursor, boolean withButtons) {
		this(activity, layoutInflater, contactListCursor, withButtons, null);
    }

	public ContactListAdapter(Activity activity,
			LayoutInflater layoutInflater, Cursor contactListCursor,
			boolean withButtons, onItemButtonClickListener listener) {
		super(activity, contactListCursor, false);
		Log.d(TAG, "invoked ContactListAdpater constructor");
        this.layoutInflater = layoutInflater;
        // getColumnIndex returns -1 when the cursor has no such column.
        this.contactIdIndex = contactListCursor.getColumnIndex(ContactsContract.Contacts._ID);
        this.displayNameIndex = contactListCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        this.activity = activity;
        this.withButtons = withButtons;
        this.listener = listener;
        numberLoadingUtils = new AsyncNumberLoadingUtils(activity);
	}

	@Override
	public View newView(Context context, Cursor contactListEntryCursor, ViewGroup parent) {
		Log.d(TAG, "invoked newView");
        /*
         * Inflates the item layout.
         */
        final View mView = layoutInflater.inflate(
                R.layout.view_list_item_contacts,
                null);
        
        return mView;
	}

	@Override
	public void bindView(View view, Context activity, final Cursor contactListEntryCursor) {
		final View mView = (view == null)?layoutInflater.inflate(R.layout.view_list_item_contacts, null):view;
		Log.d(TAG, "invoked bindView");
		
		TextView tv = (TextView) mView.findViewById(R.id.view_list_item_contacts_name);
		final Button btnSMS = (Button) mView.findViewById(R.id.btn_list_item_contacts_sms);
		final Button btnCall = (Button) mView.findViewById(R.id.btn_list_item_contacts_call);
		final Button btnXmpp = (Button) mView.findViewById(R.id.btn_list_item_contacts_xmpp);
		
		String displayName = contactListEntryCursor.getString(contactListEntryCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		if(displayName != null) {
			tv.setText(ConnectUtils.getFormattedName(displayName));
			tv.setTypeface(Connect.getFontFace());
		}
		
		// The buttons are hidden on each bind, and shown by numberLoadingUtils once the contact has a
		// default number.
		btnSMS.setVisibility(View.GONE);
		btnCall.setVisibility(View.GONE);
		btnXmpp.setVisibility(View.GONE);
		
		final String id = contactListEntryCursor.getString(contactListEntryCursor.getColumnIndex(ContactsContract.Contacts._ID));
		
		// The listener is set on every bind, so a recycled row reports the id of the row now
		// bound.
		mView.setOnClickListener(getOnClickListener(id));
		if (withButtons) {
			numberLoadingUtils.showShortCutButtons(id, btnCall, btnSMS, btnXmpp);
		}
		
		// Button listeners are attached only when withButtons is set and a listener exists.
		if(withButtons && listener != null) {
			btnSMS.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the default-number cache held by numberLoadingUtils, not a per-row
					// copy.
					listener.onItemButtonClick(btnSMS.getId(), String.valueOf(id), numberLoadingUtils.getDefaultNumberCache());
				}
			});
			btnCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					if(listener != null)
						listener.onItemButtonClick(btnCall.getId(), String.valueOf(id), numberLoadingUtils.getDefaultNumberCache());
				}
			});
		} 
	}
	
	/**
	 * listener is checked at click time, not at bind time.
	 */
	private View.OnClickListener getOnClickListener(final String id) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(listener != null)
					listener.onItemClick(v.getId(), id);
			}
		};
	}
	
	@Override
	public int getCount() {
		return super.getCount();
	}

	/** Ends the number loader, when the screen that shows the list is destroyed. */
	public void flush() {
		numberLoadingUtils.stop();
	}
	
	
}
