/*
 * Shows the chat rooms from ChatroomsProvider in a ListView, most recent timestamp first and then
 * by name, through a CursorLoader. onCreateView also registers a ContentObserver on the provider
 * URI that restarts the loader whenever data changes while the fragment is visible, and onDestroy
 * unregisters it. On each load the cursor is scanned for the first row with a timestamp and the
 * first without one, and both ids are handed to ChatroomsAdapter with the cursor. Tapping a row
 * opens ChatroomConversationActivity for that room, and a separate button opens
 * PrivateConversationsActivity.
 */
package com.elvitro.heyu.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvitro.heyu.R;
import com.elvitro.heyu.adapter.ChatroomsAdapter;
import com.elvitro.heyu.chatrooms.ChatroomConversationActivity;
import com.elvitro.heyu.chatrooms.PrivateConversationsActivity;
import com.elvitro.heyu.provider.ChatroomsProvider;
import com.elvitro.heyu.services.aidls.IMServiceInterface;

public class ChatroomsFragment extends Fragment implements AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = ChatroomsFragment.class.getSimpleName();

	private static final int LOADER_ID_CHATROOMS = 2;

	private Context context;
	private ListView listView;

	private ChatroomsAdapter chatroomsAdapter;
	private ContentObserver chatroomsObserver;
	/**
	 * Captured in onAttach; the adapter and the observer registration use it.
	 */
	private Activity mActivity;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		getLoaderManager().initLoader(LOADER_ID_CHATROOMS, null, this);
		super.onActivityCreated(savedInstanceState);
	}

	public void doSearch() {
		Log.d(TAG, "doSearch()");
	}

	@Override
	public void onAttach(Activity activity) {
		this.mActivity = activity;
		super.onAttach(activity);
	}

	/**
	 * Asks the IM service for the room list only when it reports a connection; a null manager or a
	 * RemoteException leaves the list as it is.
	 */
	public void refreshChatrooms(IMServiceInterface imServiceManager) {
		try {
			if (imServiceManager != null) {
				if (imServiceManager.getConnectionManager().isConnected()) {
					imServiceManager.getChatRoomManager().getChatRooms();
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreateView of ChatroomsFragment");

		View view = inflater.inflate(R.layout.chatrooms, container, false);

		// This context builds the loader and is used again in onDestroy to unregister the
		// observer.
		this.context = inflater.getContext();

		chatroomsAdapter = new ChatroomsAdapter(mActivity, null);
		listView = (ListView) view.findViewById(R.id.listView);
		listView.setScrollingCacheEnabled(false);
		listView.setAdapter(chatroomsAdapter);
		listView.setOnItemClickListener(this);

		view.findViewById(R.id.privateMsg)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(context, PrivateConversationsActivity.class));
					}
				});

		// Unregistering any earlier observer keeps a recreated view from stacking several
		// observers on the same URI.
		if (chatroomsObserver != null) {
			mActivity.getContentResolver().unregisterContentObserver(chatroomsObserver);
		}

		chatroomsObserver = new ContentObserver(new Handler()) {

			@Override
			public void onChange(boolean selfChange) {
				Log.d("RAR", "Chatroom Fragment onChange");
				// Changes that arrive while the fragment is hidden do not restart the loader.
				if (isVisible()) {
					getLoaderManager().restartLoader(LOADER_ID_CHATROOMS, null, ChatroomsFragment.this);
				}
			}
		};

		// Passing true also reports changes to URIs beneath CONTENT_URI.
		mActivity.getContentResolver().registerContentObserver(ChatroomsProvider.CONTENT_URI, true, chatroomsObserver);

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
		Cursor cursor = (Cursor) parent.getAdapter().getItem(position);

		Intent intent = new Intent(mActivity, ChatroomConversationActivity.class);
		intent.putExtra("username", cursor.getString(cursor.getColumnIndex("_id")));
		startActivity(intent);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		if (id == LOADER_ID_CHATROOMS) {
			// In SQLite, NULL sorts below every value, so with timestamp DESC the rows without a
			// timestamp come after the dated ones.
			return new CursorLoader(context, ChatroomsProvider.CONTENT_URI, null, null, null, "timestamp DESC, name ASC");
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		if (loader.getId() == LOADER_ID_CHATROOMS) {

			String joinedId = null, otherId = null;

			// Rewinds first, because the cursor delivered here may already have been moved.
			cursor.moveToPosition(-1);

			// The scan stops once both ids are found. With rows A (timestamp 100), B (timestamp
			// 50) and C (no timestamp), A sets joinedId, B matches neither branch, C sets otherId,
			// and the loop ends.
			while (cursor.moveToNext() && (TextUtils.isEmpty(joinedId) || TextUtils.isEmpty(otherId))) {
				String timetamp = cursor.getString(cursor.getColumnIndex("timestamp"));

				Log.d(TAG, "TimeStamp: " + timetamp);

				if (TextUtils.isEmpty(otherId) && TextUtils.isEmpty(timetamp)) {
					otherId = cursor.getString(cursor.getColumnIndex("_id"));
				} else if (TextUtils.isEmpty(joinedId) && !TextUtils.isEmpty(timetamp)) {
					joinedId = cursor.getString(cursor.getColumnIndex("_id"));
				}
			}

			// Either id stays null if no row of that kind exists.
			chatroomsAdapter.swapCursor(cursor, joinedId, otherId);
			chatroomsAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == LOADER_ID_CHATROOMS) {
			chatroomsAdapter.swapCursor(null, null, null);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This pairs with the registration in onCreateView.
		context.getContentResolver().unregisterContentObserver(chatroomsObserver);
	}
}
