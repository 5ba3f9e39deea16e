/*
 * Shows the group list in a second layout, loaded through a CursorLoader the same way as
 * GroupsFragment. It has no search filter. Instead it registers a ContentObserver on
 * GroupsProvider while its view exists and restarts the loader when that data changes. Row taps
 * open a multi-user conversation, and the add button and header open group creation.
 */
package com.elvitro.heyu.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvitro.heyu.MultiUserConversationActivity;
import com.elvitro.heyu.R;
import com.elvitro.heyu.activities.groups.CreateGroupsActivity;
import com.elvitro.heyu.adapter.GroupsAdapter;
import com.elvitro.heyu.provider.GroupsProvider;

public class GroupsWhiteFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Logs from this class appear under GroupsFragment's tag.
	 */
	private static final String TAG = GroupsFragment.class.getSimpleName();
	private static final int LOADER_ID = 2;
	
	private Context context;
	private ListView listView;
	private GroupsAdapter groupsAdapter;
	private View joinGroupHeader;
	/**
	 * Registered in onCreateView and unregistered in onDestroy; onCreateView replaces it each time
	 * the view is rebuilt.
	 */
	private ContentObserver groupsObserver;
	
	@Override
	public void onAttach(Activity activity) {
		context = activity;
		super.onAttach(activity);
	}
	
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.groups_white, container, false);
		
		groupsAdapter = new GroupsAdapter(context, null, true);
		listView = (ListView) view.findViewById(R.id.listView);
        listView.setScrollingCacheEnabled(false);
        
        joinGroupHeader = inflater.inflate(R.layout.create_group_header, null, false);
        joinGroupHeader.setOnClickListener(this);
        
        listView.setAdapter(groupsAdapter);
        listView.setOnItemClickListener(this);
        
        // When the view is recreated, the previous observer is removed first, so only one observer
        // stays registered and each change triggers one reload.
        if (groupsObserver != null)
        	context.getContentResolver().unregisterContentObserver(groupsObserver);
        // new Handler() binds to the looper of the thread running onCreateView, so onChange is
        // delivered on the main thread, where LoaderManager calls belong.
        groupsObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				Log.d("RAR", "Groups Fragment");
				// Changes that arrive while the fragment is hidden are not reloaded by this
				// observer.
				if (isVisible()) getLoaderManager().restartLoader(LOADER_ID, null, GroupsWhiteFragment.this);
			}
		};
		
		// notifyForDescendants is true, so a change to any URI under CONTENT_URI also fires the
		// observer.
		context.getContentResolver().registerContentObserver(GroupsProvider.CONTENT_URI, true, groupsObserver);
		
        view.findViewById(R.id.addLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, CreateGroupsActivity.class));
			}
		});
        
        return view;
	}

	@Override
	public void onClick(View view) {
		if (view.equals(joinGroupHeader)) {
			startActivity(new Intent(context, CreateGroupsActivity.class));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {		
		Cursor cursor = (Cursor) adapterView.getAdapter().getItem(position);

		Intent intent = new Intent(context, MultiUserConversationActivity.class);
		intent.putExtra("username", cursor.getString(cursor.getColumnIndex("_id")));
		
		startActivity(intent);
	}

	public void doSearch(CharSequence q) {
		Log.d(TAG, "doSearch()");
		groupsAdapter.getFilter().filter(q);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		return new CursorLoader(context, GroupsProvider.CONTENT_URI, null, null, null, "display_name ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		groupsAdapter.swapCursor(cursor);		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		groupsAdapter.swapCursor(null);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the observer's registration, which would otherwise keep firing against this
		// fragment after it is destroyed.
		context.getContentResolver().unregisterContentObserver(groupsObserver);
	}
}
