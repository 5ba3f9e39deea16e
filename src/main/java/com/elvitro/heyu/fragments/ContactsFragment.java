/*
 * Shows the user's roster as a list loaded through a CursorLoader from RosterProvider, sorted by
 * username, and narrows it by search text through the adapter's filter, which runs a LIKE query
 * via a FilterQueryProvider. onAttach starts and binds the IM service and, when the host is a
 * ViewPagerFragmentActivity, keeps it as context and reads any pending share data. The loader is
 * set up in onActivityCreated and restarted on every resume through refreshList. Its cursor is
 * swapped into the adapter created in onCreateView. Tapping a contact either forwards the pending
 * share into a conversation with that contact or opens the contact's details screen.
 */
package com.elvitro.heyu.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ListView;

import com.elvitro.heyu.ConversationActivity;
import com.elvitro.heyu.R;
import com.elvitro.heyu.ViewPagerFragmentActivity;
import com.elvitro.heyu.adapter.ContactsAdapter;
import com.elvitro.heyu.chatrooms.ChatroomsActivity;
import com.elvitro.heyu.provider.RosterProvider;
import com.elvitro.heyu.services.BabbleIMService;
import com.elvitro.heyu.services.aidls.SIPServiceInterface;
import com.elvitro.heyu.utilities.Searchable;
import com.gartevex.connect.activities.ActivityContactDetails;

public class ContactsFragment extends Fragment implements AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<Cursor>, Searchable {

	private static final String TAG = ContactsFragment.class.getSimpleName();
	/**
	 * Loader id used with this fragment's own LoaderManager for both initLoader and restartLoader,
	 * so a restart replaces the same loader.
	 */
	private static final int LOADER_ID = 2;

	private Context context;
	private FilterQueryProvider rosterFilterQueryProvider;
	private ContactsAdapter contactsAdapter;
	private String shareExtra;
	private String shareType;
	/**
	 * Remote interface set by the connection callback once the bind made in onAttach succeeds;
	 * null until then.
	 */
	private SIPServiceInterface mSipServiceManager;

	ServiceConnection mSipServiceConnection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName className) {

		}

		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.i(TAG, "onServiceConnected");
			// Converts the raw binder into the AIDL proxy for calls into the service.
			mSipServiceManager = SIPServiceInterface.Stub.asInterface(service);

		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i(TAG, "onAttach()" + activity);

		// start and bind to the SIP service
		Intent babbleServiceIntent = new Intent(activity,
				BabbleIMService.class);
		// The service is started before it is bound, so it keeps running after onDetach unbinds it
		// rather than living only as long as the binding.
		activity.startService(babbleServiceIntent);

		// The action is set only after startService, so the start intent carries no action and
		// only the bind intent carries ACTION_SIP_SERVICE.
		babbleServiceIntent.setAction(BabbleIMService.ACTION_SIP_SERVICE);
		activity.bindService(babbleServiceIntent, mSipServiceConnection,
				Context.BIND_AUTO_CREATE);
		// context is assigned only here, so the rest of the fragment relies on the host being a
		// ViewPagerFragmentActivity.
		if (activity instanceof ViewPagerFragmentActivity) {
			context = activity;
			shareExtra = ((ViewPagerFragmentActivity) activity)
					.getSharedExtra();
			shareType = ((ViewPagerFragmentActivity) activity).getShareType();
			Log.i(TAG, "onAttach() " + shareExtra);
			Log.i(TAG, "onAttach() " + shareType);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		// Restarts the loader on each resume so roster changes made while the fragment was paused
		// show up; refreshList does not use the empty string passed here.
		refreshList("");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Creates the loader, or reconnects to an existing one, so that onLoadFinished later fills
		// the adapter built in onCreateView.
		getLoaderManager().initLoader(LOADER_ID, null, this);

		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contacts, container, false);
		// The adapter starts with no cursor; rows appear only once onLoadFinished swaps one in.
		contactsAdapter = new ContactsAdapter(context, null);

		ListView listView = (ListView) view.findViewById(R.id.listView);
		listView.getBackground().setAlpha(0);// transparent
		listView.setScrollingCacheEnabled(false);
		listView.setEmptyView(view.findViewById(R.id.empty_view));
		listView.setAdapter(contactsAdapter);
		listView.setOnItemClickListener(this);
		// Connects search to the provider: text passed to the adapter's filter in performSearch
		// ends up in runQuery below.
		rosterFilterQueryProvider = getFilterQueryProvider(context);
		contactsAdapter.setFilterQueryProvider(rosterFilterQueryProvider);

		view.findViewById(R.id.inviteLayout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						Intent sharingIntent = new Intent(
								android.content.Intent.ACTION_SEND);
						String shareBody = "HeyU is a great way to chat with your friends, as well as find new ones. Download it at http://play.google.com/store/apps/details?id=com.elvitro.heyu ";
						sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
						sharingIntent.setType("text/plain");
						startActivity(sharingIntent);

					}
				});

		view.findViewById(R.id.chatroomLayout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,
								ChatroomsActivity.class);
						startActivity(intent);

					}
				});

		return view;
	}

	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {

		// Share data is read again on each tap because the host can change it after onAttach.
		shareExtra = ((ViewPagerFragmentActivity) context).getSharedExtra();
		shareType = ((ViewPagerFragmentActivity) context).getShareType();
		Log.i(TAG, "onAttach() " + shareExtra);
		Log.i(TAG, "onAttach() " + shareType);
		// For a cursor-backed adapter, getItem returns the cursor moved to the tapped row, so the
		// column reads below refer to that contact.
		Cursor cursor = (Cursor) adapterView.getAdapter().getItem(position);

		String contactId = cursor.getString(cursor
				.getColumnIndex("_id"));

		String name = cursor.getString(cursor
				.getColumnIndex("username"));
		// A pending share goes to a conversation with the tapped contact, with the share payload
		// and type passed along; without one, the details screen opens instead.
		if (shareExtra != null) {
			// a share goes to the chat with the tapped contact
			context.startActivity(new Intent(context, ConversationActivity.class)
					.putExtra(ConversationActivity.TO_USERNAME, contactId)
					.putExtra(ViewPagerFragmentActivity.SHARE_EXTRA, shareExtra)
					.putExtra(ViewPagerFragmentActivity.SHARE_TYPE, shareType));
		} else {
			ActivityContactDetails.showOnlineContact(context, contactId, name);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (contactsAdapter != null) {
			contactsAdapter.flush();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(TAG, "onDetach");
		// Undoes the bindService done in onAttach.
		getActivity().unbindService(mSipServiceConnection);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {

		// Loads every roster column and row, ordered by username.
		return new CursorLoader(context, RosterProvider.CONTENT_URI, null,
				null, null, "username ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
		if (contactsAdapter != null) {
			Cursor oldCursor = contactsAdapter.swapCursor(arg1);
			// swapCursor hands back the previous cursor, which is closed unless it is the same
			// object now shown.
			if (oldCursor != null && oldCursor != arg1) {
				oldCursor.close();
			}

			contactsAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		contactsAdapter.swapCursor(null);
	}

	private FilterQueryProvider getFilterQueryProvider(final Context context) {
		return new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				// The constraint is wrapped in wildcards, so typing "an" searches with "%an%" and
				// matches any username containing "an". Results are sorted in locale-aware order.
				Cursor tempRosterListCursor = context.getContentResolver()
						.query(RosterProvider.CONTENT_URI,
								null,
								"username LIKE ?",
								new String[] { "%" + constraint + "%" },
								"username COLLATE LOCALIZED ASC");
				return tempRosterListCursor;
			}
		};
	}

	/**
	 * Refreshes the list of contacts by restarting the loader
	 * 
	 * @param constraint
	 *            ignored
	 */
	@Override
	public void refreshList(String constraint) {
		getLoaderManager().restartLoader(LOADER_ID, null, this);

	}

	/**
	 * Performs search by using Filter and notifies adapter of data content
	 * change
	 * 
	 * @param inputText
	 *            Search input by user as String
	 */
	@Override
	public void performSearch(String inputText) {
		Log.d(TAG, "performSearch at app contacts, constraint = " + inputText);
		if (contactsAdapter != null) {
			// Goes through the filter provider set in onCreateView. Nothing happens before
			// onCreateView has created the adapter.
			contactsAdapter.getFilter().filter(inputText);

		}
	}
}
