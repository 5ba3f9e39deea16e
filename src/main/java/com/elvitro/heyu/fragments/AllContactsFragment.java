/*
 * Lists the device contacts that have a phone number, sorted by display name, in a ListView backed
 * by AllContactsAdapter and filled by a CursorLoader. onAttach starts and binds BabbleIMService
 * for its SIP interface and takes the context and share values from the host activity.
 * onCreateView builds the adapter and its filter, and onActivityCreated then starts the loader,
 * whose cursor onLoadFinished swaps into the adapter. Searches from the host go through
 * performSearch to the adapter's filter, which runs its own name query. refreshList reruns the
 * unfiltered load.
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
import android.provider.ContactsContract;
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

import com.elvitro.heyu.R;
import com.elvitro.heyu.ViewPagerFragmentActivity;
import com.elvitro.heyu.adapter.AllContactsAdapter;
import com.elvitro.heyu.services.BabbleIMService;
import com.elvitro.heyu.services.aidls.SIPServiceInterface;
import com.elvitro.heyu.utilities.Searchable;
import com.gartevex.connect.activities.ActivityContactDetails;

public class AllContactsFragment extends Fragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, Searchable {

	private static final String TAG = AllContactsFragment.class.getSimpleName();

	/**
	 * The same id is used by initLoader and restartLoader, so a refresh replaces this loader
	 * instead of adding a second one.
	 */
	private static final int LOADER_ID = 2;

	/**
	 * Set only when the host is a ViewPagerFragmentActivity; the adapter, the loader and the
	 * filter query all use it, so with any other host it stays null.
	 */
	private Context context;
	private View view;
	private ListView listView;

	private AllContactsAdapter contactsAdapter;
	private FilterQueryProvider contactsFilterQueryProvider;

	private String shareType;
	private String shareExtra;

	private SIPServiceInterface mSipServiceManager;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		Log.i(TAG, "onAttach()" + activity);

		Intent babbleServiceIntent = new Intent(activity, BabbleIMService.class);

		activity.startService(babbleServiceIntent);

		// setAction comes after startService has already been called, so only the bind request
		// carries ACTION_SIP_SERVICE.
		babbleServiceIntent.setAction(BabbleIMService.ACTION_SIP_SERVICE);

		activity.bindService(babbleServiceIntent, mSipServiceConnection, Context.BIND_AUTO_CREATE);

		if(activity instanceof ViewPagerFragmentActivity){
			context = activity;
			shareExtra = ((ViewPagerFragmentActivity) activity).getSharedExtra();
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
	public void onActivityCreated(Bundle savedInstanceState) {
		// This runs after onCreateView, so the adapter already exists when the loader delivers its
		// first cursor.
		getLoaderManager().initLoader(LOADER_ID, null, this);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.view = inflater.inflate(R.layout.contacts, container, false);

		contactsAdapter = new AllContactsAdapter(context, null);
		listView = (ListView) view.findViewById(R.id.listView);
		listView.getBackground().setAlpha(0);
		listView.setScrollingCacheEnabled(false);
		listView.setEmptyView(view.findViewById(R.id.empty_search_view));
		listView.setAdapter(contactsAdapter);

		listView.setOnItemClickListener(this);
		// The filter gets the same context as the adapter, and it replaces the adapter's cursor on
		// each filter pass.
		contactsFilterQueryProvider = getFilterQueryProvider(context);
		contactsAdapter.setFilterQueryProvider(contactsFilterQueryProvider);

		return view;
	}

	private FilterQueryProvider getFilterQueryProvider(final Context context) {

		return new FilterQueryProvider() {

			@Override
			public Cursor runQuery(CharSequence constraint) {
				// The name is bound as a selection argument wrapped in wildcards: the constraint
				// "an" becomes "%an%", so "Dana" and "Jordan" match if they have a phone number.
				// The projection and sort are the same as the loader's, so the adapter reads the
				// same columns.
				return context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
						new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.IN_VISIBLE_GROUP },
						ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1 AND " + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?", new String[] { "%" + constraint + "%" },
						ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
			}
		};
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (contactsAdapter != null) {
			contactsAdapter.flush();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		Log.i(TAG, "fetching all contacts");
		// The phone-number test is the only condition, with "1" bound as its argument, so every
		// contact that has a number is loaded.
		return new CursorLoader(context, ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.IN_VISIBLE_GROUP }, ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ? ", new String[] { "1" },
				ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		Log.i(TAG, "fetching done contacts");
		// Guarded because a load could finish before onCreateView has created the adapter.
		if (contactsAdapter != null) {
			contactsAdapter.swapCursor(cursor);
			contactsAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Releases the adapter's hold on the cursor before the loader closes it.
		contactsAdapter.swapCursor(null);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(TAG, "onDetach");
		getActivity().unbindService(mSipServiceConnection);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
		// The cast relies on the adapter returning its cursor, already moved to the clicked row.
		Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
		String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
		ActivityContactDetails.showContact(context, contactId, null);
	}

	/**
	 * Keeps the SIP interface once the bind completes; a disconnect leaves the last value in
	 * place.
	 */
	ServiceConnection mSipServiceConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
		};

		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG, "onServiceConnected");
			mSipServiceManager = SIPServiceInterface.Stub.asInterface(service);
		};
	};

	@Override
	public void refreshList(String CallPattern) {
		// Restarting discards the current cursor and runs onCreateLoader again, so any name filter
		// is dropped.
		getLoaderManager().restartLoader(LOADER_ID, null, this);
	}

	@Override
	public void performSearch(String constraint) {

		Log.d(TAG, "performSearch at all contacts, constraint = " + constraint);

		if (contactsAdapter != null) {
			// The constraint must be non-null because trim is called on it; a blank one resets the
			// indexer, but the untrimmed text still goes to the filter.
			if ("".equals(constraint.trim())) {
				contactsAdapter.resetIndexer();
			}
			contactsAdapter.getFilter().filter(constraint);
		}
	}
}
