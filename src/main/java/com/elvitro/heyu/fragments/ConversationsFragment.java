/*
 * Lists the user's conversations from ConversationsProvider, leaving out rows of type
 * private_message and showing the newest first. Users can open, clear, delete or leave a
 * conversation, or save its peer as a phone contact. One ContentObserver registered on five
 * provider URIs restarts the loader while the fragment is visible, so new messages and roster or
 * group changes refresh the list. A header row for starting a new message is added when the view
 * is built and removed once the loader delivers any rows. Long-press menus depend on the row type,
 * and the clear, delete and leave-room background tasks all show progress through one shared
 * ProgressDialog field.
 */
package com.elvitro.heyu.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.elvitro.heyu.ConversationActivity;
import com.elvitro.heyu.MultiUserConversationActivity;
import com.elvitro.heyu.R;
import com.elvitro.heyu.SelectContactActivity;
import com.elvitro.heyu.ViewPagerFragmentActivity;
import com.elvitro.heyu.adapter.ConversationsAdapter;
import com.elvitro.heyu.dao.ConversationsDAO;
import com.elvitro.heyu.dao.MessagesDAO;
import com.elvitro.heyu.dao.MultiUserMessagesDAO;
import com.elvitro.heyu.dao.RosterDAO;
import com.elvitro.heyu.provider.ConversationsProvider;
import com.elvitro.heyu.provider.GroupsProvider;
import com.elvitro.heyu.provider.MessagesProvider;
import com.elvitro.heyu.provider.MultiUserMessagesProvider;
import com.elvitro.heyu.provider.RosterProvider;
import com.elvitro.heyu.services.aidls.IMServiceInterface;
import com.elvitro.heyu.services.constants.IMConstants;

public class ConversationsFragment extends Fragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = ConversationsFragment.class
			.getSimpleName();
	/**
	 * Has the same value as the id in ContactsFragment, but each fragment's LoaderManager is
	 * separate, so the two do not collide.
	 */
	private static final int LOADER_ID = 2;
	/**
	 * Request code for the system contact-insert screen; onActivityResult acts only on this code.
	 */
	private static final int PICK_CONTACT = 1001;
	private Context context;
	private ConversationsAdapter convAdapter;
	/**
	 * One observer serves all five watched URIs; it is unregistered in onDestroy.
	 */
	private ContentObserver convObserver;
	private View header;
	ListView listView;
	private IMServiceInterface mIMServiceManager;
	/**
	 * Shared by the leave-room task, AsyncDelete and AsyncClear; each onPreExecute replaces it,
	 * and the matching onPostExecute dismisses whichever dialog is current.
	 */
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		getLoaderManager().initLoader(LOADER_ID, null, this);

		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		switch (reqCode) {
		case (PICK_CONTACT):
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Uri contactData = data.getData();
					// The returned URI points at the saved contact; its first row supplies the
					// contact id and display name used below.
					Cursor c = context.getContentResolver().query(contactData,
							null, null, null, null);
					if (c.moveToFirst()) {
						String contactId = c
								.getString(c
										.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

						String name = c
								.getString(c
										.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
						Log.i("New contact Added", "ID of newly added contact is : "
								+ contactId + " Name is : " + name);

						// Looks up the contact's phone rows by contact id; only the first number
						// is used.
						Cursor cur = context.getContentResolver().query(
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID
										+ " = ?", new String[] { contactId },
								null);
						if (cur.moveToFirst()) {

							String phoneNumberField = ContactsContract.CommonDataKinds.Phone.NUMBER;
							String phoneNumber = cur.getString(cur
									.getColumnIndex(phoneNumberField));
				
							if (phoneNumber != null) {
								// A leading "+" is added if missing, so "15551234567" becomes
								// "+15551234567". Formatting and then stripping separators removes
								// any spaces or dashes formatNumber adds, so the key is the plus
								// followed by the dialable characters.
								if (!phoneNumber.startsWith("+"))
									phoneNumber = "+" + phoneNumber;

								phoneNumber = PhoneNumberUtils
										.stripSeparators(PhoneNumberUtils
												.formatNumber(phoneNumber));
								Log.i(TAG, "phoneNumber is " + phoneNumber);

								// The roster row with this number is renamed first. Only if no row
								// changed is a new entry inserted, with IM_SUFFIX added unless the
								// value already contains "@".
								int updateCounter = RosterDAO.updateUsername(
										context, phoneNumber, name);
								if (updateCounter == 0) {
									if (!phoneNumber.contains("@"))
										phoneNumber = phoneNumber
												.concat(IMConstants.IM_SUFFIX);
									RosterDAO.insertRoster(context, phoneNumber,
											name, null, null);
								}
							}
						}
						cur.close();
					}
					c.close();
				}
			} else {
				Log.i("New contact Added : ",
						"Canceled to adding new contacts : Not need to update database");
			}
			break;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.conversations, container, false);
		// Unlike ContactsFragment, the context here comes from the inflater, so it is set on every
		// view creation.
		context = inflater.getContext();
		convAdapter = new ConversationsAdapter(context, null);

		listView = (ListView) view.findViewById(R.id.listView);
		listView.setScrollingCacheEnabled(false);

		header = inflater.inflate(R.layout.create_msg_header, null, false);

		header.setOnClickListener(this);
		// The adapter was just created without a cursor, so this check sees it before any
		// conversation data is loaded.
		if (convAdapter.isEmpty()) {
			listView.addHeaderView(header);

		}

		listView.setEmptyView(view.findViewById(R.id.empty_view));
		listView.setAdapter(convAdapter);
		listView.setOnItemClickListener(this);

		listView.setOnItemLongClickListener(this);

		// If the view is built again for the same fragment instance, the old observer is removed
		// first so registrations do not pile up.
		if (convObserver != null)
			context.getContentResolver().unregisterContentObserver(convObserver);
		convObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				Log.i("RAR", "onChange Conversation contentobserver");
				// Only a visible fragment reloads. Changes that arrive while it is hidden do not
				// restart the loader from here.
				if (isVisible()) {

					getLoaderManager().restartLoader(LOADER_ID, null,
							ConversationsFragment.this);

				}
			}
		};

		// Passing true also fires the observer for changes on URIs below each base URI, such as a
		// single message row.
		context.getContentResolver().registerContentObserver(
				MessagesProvider.CONTENT_URI, true, convObserver);
		context.getContentResolver().registerContentObserver(
				ConversationsProvider.CONTENT_URI, true, convObserver);
		context.getContentResolver().registerContentObserver(
				MultiUserMessagesProvider.CONTENT_URI, true, convObserver);
		context.getContentResolver().registerContentObserver(
				RosterProvider.CONTENT_URI, true, convObserver);
		context.getContentResolver().registerContentObserver(
				GroupsProvider.CONTENT_URI, true, convObserver);

		return view;
	}

	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {

		Cursor cursor = (Cursor) adapterView.getAdapter().getItem(position);
		String type = cursor.getString(cursor
				.getColumnIndex("type"));

		// One-to-one and unrecognized types open ConversationActivity, and group chats open
		// MultiUserConversationActivity. In every case the row's _id is passed as the "username"
		// extra.
		if (type.equals("one-to-one")) {
			Intent intent = new Intent(context, ConversationActivity.class);
			intent.putExtra("username", cursor.getString(cursor
					.getColumnIndex("_id")));
			context.startActivity(intent);
		}
		else if (type.equals("group_chat")) {
			Intent intent = new Intent(context, MultiUserConversationActivity.class);
			intent.putExtra("username", cursor.getString(cursor
					.getColumnIndex("_id")));
			context.startActivity(intent);
		}
		else {
			Intent intent = new Intent(context, ConversationActivity.class);
			intent.putExtra("username", cursor.getString(cursor
					.getColumnIndex("_id")));
			context.startActivity(intent);
		}

	}

	public void setListAdapterState(int contactListAdapterState) {
		convAdapter.setListAdapterState(contactListAdapterState);
	}

	public int getListAdapterState() {
		return convAdapter.getListAdapterState();
	}

	public void doSearch(CharSequence query) {
		Log.d(TAG, "doSearch() " + query);
		convAdapter.getFilter().filter(query);
	}

	@Override
	public void onClick(View view) {

		// The header is the only view this fragment registers itself on as the click listener.
		if (view.equals(header)) {

			Intent intent = new Intent(context, SelectContactActivity.class);
			context.startActivity(intent);

		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view,
			int position, long id) {

		final Cursor cursor = (Cursor) adapterView.getAdapter().getItem(
				position);
		final String type = cursor.getString(cursor
				.getColumnIndex("type"));
		final String jid = cursor.getString(cursor
				.getColumnIndex("_id"));
		
		if (type.equals("one-to-one")) {

			// The list positions 0, 1 and 2 match the item checks in the click handler below.
			CharSequence[] items = { "Add to contacts",
					"Clear Chat",
					"Delete Conversation"

			};
			AlertDialog.Builder builder = new AlertDialog.Builder(
					adapterView.getContext());
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					String jid1;
					if (item == 0) {

						jid1 = jid;
						Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
						String displayname;
						intent.setType("vnd.android.cursor.dir/contact");
						// Roster entries are looked up by the full id, so a bare id gets IM_SUFFIX
						// appended first. After that, only the part before "@" is kept as the
						// phone number, e.g. "123@host" becomes "123".
						if (!jid1.contains("@"))
							displayname = RosterDAO.getUsername(context,
									jid1.concat(IMConstants.IM_SUFFIX));
						else
							displayname = RosterDAO.getUsername(context, jid1);
						if (jid1.contains("@"))
							jid1 = jid1.split("@")[0];
						if (displayname != null)
							intent.putExtra(ContactsContract.Intents.Insert.NAME, displayname);
						intent.putExtra(ContactsContract.Intents.Insert.PHONE, jid1);
						intent.putExtra(
								"finishActivityOnSaveCompleted",
								true);

						// Started for a result so that onActivityResult receives the saved contact
						// and mirrors it into the roster.
						startActivityForResult(intent, PICK_CONTACT);
					} else if (item == 1) {
						clearChat(type, jid);

					} else if (item == 2) {
						deleteConversation(jid);

					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else if (type.equals("group_chat")) {

			CharSequence[] items = { "Delete and leave room",
					"Clear Chat" };
			AlertDialog.Builder builder = new AlertDialog.Builder(
					adapterView.getContext());
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int item) {
					if (item == 0) {

						final String jid1 = jid;
						new AsyncTask<String, Void, String>() {

							@Override
							protected void onPreExecute() {
								dialog = new ProgressDialog(context);
								dialog.setMessage("Deleting room...");
								dialog.show();
							}

							@Override
							protected String doInBackground(String... params) {

								try {
									// Takes the service interface from the host activity. The task
									// returns "" after a successful leaveRoom, and returns null
									// when there is no multi-user chat manager or the remote call
									// throws, which triggers the failure toast.
									mIMServiceManager = ((ViewPagerFragmentActivity) getActivity())
											.getServiceManager();

									if (mIMServiceManager
											.getMultiUserChatManager() != null) {
										mIMServiceManager
												.getMultiUserChatManager()
												.leaveRoom(jid1);
										return "";

									}
								} catch (RemoteException e) {
									e.printStackTrace();
								}
								return null;
							}

							@Override
							protected void onPostExecute(String result) {
								dialog.dismiss();
								if (result == null) {
									Toast.makeText(context,
											"Cannot leave room!",
											Toast.LENGTH_LONG).show();
								}
							}
						}.execute();

					} else if (item == 1) {
						clearChat(type, jid);
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		// Returns true for every row so that a long press never also counts as a click; rows of
		// other types simply get no menu.
		return true;
	}

	public void clearChat(final String type, final String jid) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle("Deleting Message");
		alert.setMessage("Are you sure you want to delete all messages?");

		alert.setPositiveButton("Delete",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Clearing starts only after the user confirms; Cancel just closes the
						// dialog.
						new AsyncClear(type, jid).execute();
					}
				});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						return;
					}
				});
		alert.show();
	}

	public void deleteConversation(final String jid) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle("Deleting Message");
		alert.setMessage("Are you sure you want to delete this conversation?");

		alert.setPositiveButton("Delete",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						new AsyncDelete(jid).execute();
					}
				});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						return;
					}
				});
		alert.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Scrolls back to the top each time the fragment resumes.
		listView.setSelection(0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (convAdapter != null) {
			convAdapter.flush();
		}
		// Removes the observer registered in onCreateView so that changes no longer reach this
		// destroyed fragment.
		context.getContentResolver().unregisterContentObserver(convObserver);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {

		// The selection keeps every type except private_message, and the newest timestamp comes
		// first.
		return new CursorLoader(context, ConversationsProvider.CONTENT_URI,
				null,
				"type != ? ",
				new String[] { "private_message" },
				"timestamp DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
		// The adapter's per-row detail map is cleared before the new cursor is shown, so details
		// cached for the old rows are not reused.
		convAdapter.clearMessageDetailsMap();
		convAdapter.swapCursor(arg1);
		convAdapter.notifyDataSetChanged();
		// The new-message header is dropped as soon as the loaded list has any rows.
		if (convAdapter.getCount() > 0)
			listView.removeHeaderView(header);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		convAdapter.swapCursor(null);
	}

	/**
	 * Deletes one conversation through ConversationsDAO off the main thread, showing a progress
	 * dialog meanwhile.
	 */
	public class AsyncDelete extends
			AsyncTask<String, Void, String> {
		String jid;

		public AsyncDelete(String jid) {
			this.jid = jid;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(context);
			dialog.setMessage("Deleting...");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			ConversationsDAO.deleteConversation(context, jid);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
		}
	}

	/**
	 * Removes every message in one conversation off the main thread. The conversation row itself
	 * is kept and updated, not deleted as in AsyncDelete.
	 */
	public class AsyncClear extends AsyncTask<String, Void, String> {
		String jid;
		String type;

		public AsyncClear(String type, String jid) {
			this.type = type;
			this.jid = jid;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(context);
			dialog.setMessage("Deleting...");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// Group chat messages live in a separate store from one-to-one messages, so the delete
			// call is chosen by the row type.
			if (type.equals("group_chat"))
				MultiUserMessagesDAO.deleteAllFromGroup(context, jid);
			else
				MessagesDAO.deleteAllFrom(context, jid);
			ConversationsDAO.updateConversation(context, jid, null, "",
					null, null, -1, null);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
		}
	}

}
