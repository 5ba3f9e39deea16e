/*
 * Shows the device call log in a list with buttons toggling between all calls and missed calls.
 * onAttach registers an observer on the call log and contacts that forces a fresh asynchronous
 * query on any change. onResume reuses the current adapter or starts that query, restores the
 * scroll row saved in onPause, and clears the NEW flag on call log rows in the background. When
 * the query completes, a new CallsHistoryCursorAdapter is built, the previous cursor is closed,
 * and a FilterQueryProvider is attached. The buttons then filter with "1" or "0", which reruns the
 * call log query with or without a missed-type selection. Tapping a row opens contact details for
 * that number.
 */
package com.gartevex.connect.fragments;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.elvitro.heyu.R;
import com.gartevex.connect.Connect;
import com.gartevex.connect.activities.ActivityContactDetails;
import com.gartevex.connect.adapters.CallsHistoryCursorAdapter;

public class FragmentCalls extends FragmentChild implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Static, so the scroll position outlives a recreated fragment instance; it is written in
	 * onPause and applied in onResume.
	 */
	private static int lastId = 0;
	private static final String TAG = FragmentCalls.class.getSimpleName();
	/**
	 * Identifies the call log query in onQueryComplete; results with any other token are ignored.
	 */
	private static final int ASYNCQUERY_TOKEN_1 = 1;
	/**
	 * Reapplied each time a new adapter is built, so the missed-only view survives a reload.
	 */
	private boolean showMissedCallsOnly = false;

	/* View elements */
	private Context context;

	private Button bAllCalls;
	private Button bMissedCalls;
	private ListView mListView;

	/* Cursor data */
	private CallsHistoryCursorAdapter mAdapter;

	/* Helper Classes for Database Querying and Management */
	private AsyncQueryHandler callsAsyncQueryHandler;
	private FilterQueryProvider callsFilterQueryProvider;
	private CallsListContentObserver callsListObserver;

	/**
	 * One instance is registered for both the call log and contacts URIs, with descendants
	 * included. Its Handler binds to the thread that constructs it, which is onAttach's thread
	 * here.
	 */
	private class CallsListContentObserver extends ContentObserver {

		public CallsListContentObserver() {
			super(new Handler());
		}

		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// forceRefresh true bypasses reuse of the current adapter and starts a new query,
			// because the existing cursor may hold outdated rows.
			loadCallsList("", true);
		}
	}

	/* ..................................................................... */

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(TAG, "onAttach");
		callsListObserver = new CallsListContentObserver();
		activity.getContentResolver().registerContentObserver(
				CallLog.Calls.CONTENT_URI, true, callsListObserver);
		activity.getContentResolver().registerContentObserver(
				ContactsContract.Contacts.CONTENT_URI, true, callsListObserver);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		LinearLayout view = (LinearLayout) inflater.inflate(
				R.layout.screen_tab_history, container, false);
		// Kept for the query handler, the filter provider, the background update in onResume and
		// unregistering in onDetach.
		context = inflater.getContext();

		populate(view);
		return view;
	}

	private void populate(LinearLayout parent) {
		bAllCalls = (Button) parent
				.findViewById(R.id.screen_tab_history_button_all_calls);
		bMissedCalls = (Button) parent
				.findViewById(R.id.screen_tab_history_button_missed_calls);

		// Set Font
		bAllCalls.setTypeface(Connect.getFontFace(), Typeface.BOLD);
		bMissedCalls.setTypeface(Connect.getFontFace(), Typeface.BOLD);

		// Set Default Selected button
		bAllCalls.setSelected(true);
		bMissedCalls.setSelected(false);

		// Assign Click Listener
		bAllCalls.setOnClickListener(this);
		bMissedCalls.setOnClickListener(this);

		mListView = (ListView) parent
				.findViewById(R.id.screen_tab_history_listView);

		/* Query Handler for Cursor */
		callsAsyncQueryHandler = getAsyncQueryHandler(context);
		callsFilterQueryProvider = getFilterQueryProvider(context, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated");
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		// The first time, this starts the asynchronous query whose result reaches
		// loadCallsListAdapter; later, it only re-attaches the existing adapter.
		loadCallsList("", false);
		// Restores the first visible row saved in onPause after a 10 ms delay rather than
		// immediately.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mListView.setSelection(lastId);
			}
		}, 10);

		// Sets NEW to 0 on every call log row off the main thread; the null selection matches all
		// rows.
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				ContentValues values = new ContentValues();
				values.put(CallLog.Calls.NEW, 0);

				context.getContentResolver().update(CallLog.Calls.CONTENT_URI,
						values, null, null);
				return null;
			}
		}.execute();
	}

	/**
	 * query travels as the cookie and comes back in onQueryComplete. With an adapter present and
	 * no forced refresh, the existing cursor is kept and only reattached.
	 */
	private void loadCallsList(String query, boolean forceRefresh) {
		mListView.setVisibility(View.VISIBLE);
		if (mAdapter != null && !forceRefresh) {
			mAdapter.notifyDataSetChanged();
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);
		} else {
			callsAsyncQueryHandler.startQuery(ASYNCQUERY_TOKEN_1, query,
					CallLog.Calls.CONTENT_URI, null, null, null,
					CallLog.Calls.DEFAULT_SORT_ORDER);

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");

		// Saves the index of the topmost visible row; for example, 12 if row 12 is at the top when
		// leaving.
		lastId = mListView.getFirstVisiblePosition();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "onDestroyView");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Unregisters the single observer instance that was registered for both URIs.
		context.getContentResolver().unregisterContentObserver(
				callsListObserver);
	}

	@Override
	public boolean onButtonClick(View button) {
		// Only the default branch reports false, letting a host fall back for buttons this
		// fragment does not handle.
		boolean consumed = true;

		switch (button.getId()) {
		case R.id.screen_tab_history_button_all_calls:
			showMissedCallsOnly = false;
			if (mAdapter != null)
				mAdapter.getFilter().filter(showMissedCallsOnly ? "1" : "0");
			if (bAllCalls != null)
				bAllCalls.setSelected(true);
			if (bMissedCalls != null)
				bMissedCalls.setSelected(false);
			break;

		case R.id.screen_tab_history_button_missed_calls:
			showMissedCallsOnly = true;
			if (mAdapter != null)
				mAdapter.getFilter().filter(showMissedCallsOnly ? "1" : "0");
			if (bAllCalls != null)
				bAllCalls.setSelected(false);
			if (bMissedCalls != null)
				bMissedCalls.setSelected(true);
			break;
		default:
			consumed = false;
			break;
		}
		return consumed;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position,
			long id) {
		FragmentActivity activity = getActivity();

		// Ignore if our Activity has already detached
		if (activity == null) {
			return;
		}

		// Moves the adapter's current cursor to the clicked position and reads the number there,
		// then passes it to showContact with null as the second argument.
		Cursor c = mAdapter.getCursor();
		c.moveToPosition(position);
		String remoteParty = c.getString(c
				.getColumnIndex(CallLog.Calls.NUMBER));

		ActivityContactDetails.showContact(activity, null, remoteParty);
	}

	/**
	 * Proxies all onClick events to onButtonClick.
	 * */
	@Override
	public void onClick(View v) {
		onButtonClick(v);
	}

	/* Loads the CallsList Adapter and Sets it on the ListView */
	private void loadCallsListAdapter(Cursor cursor, String query,
			Context context) {
		// The query can complete after the fragment has detached; no adapter will own the cursor
		// then, so it is closed here.
		if (getActivity() == null) {
			if (cursor != null)
				cursor.close();
			return;
		}

		// The old cursor is closed only after the list has switched adapters, and is skipped when
		// the same cursor comes back.
		Cursor oldCursor = mAdapter != null ? mAdapter.getCursor() : null;
		mAdapter = new CallsHistoryCursorAdapter(context, cursor, true);
		mListView.setAdapter(mAdapter);
		if (oldCursor != null && oldCursor != cursor)
			oldCursor.close();
		mListView.setOnItemClickListener(this);
		// Set before the filter call below so that filtering goes through
		// callsFilterQueryProvider.
		mAdapter.setFilterQueryProvider(callsFilterQueryProvider);
		// A fresh query returns all calls, so the missed-only filter is reapplied when that view
		// is active.
		if (showMissedCallsOnly)
			mAdapter.getFilter().filter(showMissedCallsOnly ? "1" : "0");
	}

	/* Helper Classes for Database Querying and Management */

	/* Asynchronously query the CallLog Database */
	public AsyncQueryHandler getAsyncQueryHandler(final Context context) {
		// token selects the action and cookie carries the query string; the Context passed in is
		// handed to loadCallsListAdapter.
		return new AsyncQueryHandler(context.getContentResolver()) {
			@Override
			protected void onQueryComplete(int token, Object cookie,
					Cursor callsCursor) {
				String query = (String) cookie;
				switch (token) {
				case ASYNCQUERY_TOKEN_1:
					loadCallsListAdapter(callsCursor, query, context);
					break;
				}
			}
		};
	}

	/* Runs the filter query */
	public static FilterQueryProvider getFilterQueryProvider(
			final Context context, final boolean mFromGroup) {
		FilterQueryProvider queryProvider = new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence filterData) {
				// Filter text must parse as an integer: "1" selects missed only, while "0" or any
				// other integer selects all. Non-numeric text throws NumberFormatException.
				boolean showMissedCallsOnly = Integer
						.parseInt(filterData.toString()) == 1;
				// For missed calls, the selection is "type = ?" with MISSED_TYPE as its single
				// argument. Otherwise both are null and every row comes back, in both cases sorted
				// by DEFAULT_SORT_ORDER.
				String where = showMissedCallsOnly ? android.provider.CallLog.Calls.TYPE
						+ " = ?"
						: null;
				String[] selectionArgs = showMissedCallsOnly ? new String[1]
						: null;
				if (showMissedCallsOnly)
					selectionArgs[0] = String
							.valueOf(android.provider.CallLog.Calls.MISSED_TYPE);

				Cursor cursor = context.getContentResolver().query(
						android.provider.CallLog.Calls.CONTENT_URI,
						null, where, selectionArgs,
						android.provider.CallLog.Calls.DEFAULT_SORT_ORDER);
				return cursor;
			}
		};
		return queryProvider;
	}
}
