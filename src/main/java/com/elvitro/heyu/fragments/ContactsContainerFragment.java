/*
 * Hosts three tabs (all contacts, app contacts and groups) and a shared search box. It finds the
 * three child fragments by tag in the activity's fragment manager. Two fields carry the state:
 * searchString holds the current query and selectedPosition the shown tab. A tap on a tab shows
 * that tab's frame, marks its label, sets the hint and runs the stored query again in the new tab.
 * Typing or clearing the box updates the query and searches only the selected tab.
 */
package com.elvitro.heyu.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvitro.heyu.R;
import com.elvitro.heyu.utilities.Searchable;
import com.gartevex.connect.views.ClearableEditText;

public class ContactsContainerFragment extends Fragment implements View.OnClickListener, ClearableEditText.Listener {

	Activity activity;
	View allContacts;
	TextView allTextView;
	View groupsTab;
	TextView groupsTextView;
	View appContacts;
	TextView appTextView;
	FrameLayout allFrame;
	FrameLayout appFrame;
	FrameLayout groupsFrame;

	private static final String TAG = ContactsContainerFragment.class.getSimpleName();
	private AllContactsFragment allContactsFragment;
	private ContactsFragment appContactsFragment;
	private GroupsFragment groupsFragment;
	/**
	 * These positions are what selectedPosition holds and what both switch methods test.
	 */
	private static final int POSITION_ALL_CONTACTS = 0;
	private static final int POSITION_APP_CONTACTS = 1;
	private static final int POSITION_GROUPS = 2;

	private LinearLayout searchLayout;
	private ClearableEditText searchText;
	private String searchString;
	private int selectedPosition;

	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		Log.d(TAG, "onAttach");
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.contacts_container_fragment, container, false);
		allContacts = view.findViewById(R.id.allContacts);
		appContacts = view.findViewById(R.id.appContacts);
		groupsTab = view.findViewById(R.id.groupsTab);
		allTextView = (TextView) view.findViewById(R.id.allTextView);
		allTextView.setSelected(true);
		appTextView = (TextView) view.findViewById(R.id.appTextView);
		groupsTextView = (TextView) view.findViewById(R.id.groupsTextView);

		allFrame = (FrameLayout) view.findViewById(R.id.all_contacts);
		appFrame = (FrameLayout) view.findViewById(R.id.app_contacts);
		groupsFrame = (FrameLayout) view.findViewById(R.id.groups_tab);

		// The lookup can return null if no fragment with that tag has been added yet; the
		// instanceof checks in performSearchInFragment then skip that tab.
		allContactsFragment = (AllContactsFragment) getActivity().getSupportFragmentManager().findFragmentByTag("AllContactsFragment");
		appContactsFragment = (ContactsFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ContactsFragment");
		groupsFragment = (GroupsFragment) getActivity().getSupportFragmentManager().findFragmentByTag("GroupsFragment");

		this.searchLayout = (LinearLayout) view.findViewById(R.id.screen_tab_contacts_layout_search);
		this.searchText = (ClearableEditText) view.findViewById(R.id.screen_tab_contacts_et_search);
		this.searchText.setListener(this);
		this.searchText.setHint(R.string.hint_search_contacts);

		// Starts on the all-contacts tab with an empty query, which matches the label selected
		// above.
		searchString = "";
		selectedPosition = POSITION_ALL_CONTACTS;

		allContacts.setOnClickListener(this);
		appContacts.setOnClickListener(this);
		groupsTab.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {

		// Every tab click runs the same steps: record the position, show its frame, then apply the
		// query already typed.
		switch (v.getId()) {
		case R.id.allContacts:
			selectedPosition = POSITION_ALL_CONTACTS;
			toggleFragmentVisibility(selectedPosition);
			performSearchInFragment(selectedPosition, searchString);

			break;
		case R.id.appContacts:
			selectedPosition = POSITION_APP_CONTACTS;
			toggleFragmentVisibility(selectedPosition);
			performSearchInFragment(selectedPosition, searchString);
			break;

		case R.id.groupsTab:
			selectedPosition = POSITION_GROUPS;
			toggleFragmentVisibility(selectedPosition);
			performSearchInFragment(selectedPosition, searchString);
			break;
		default:
			break;
		}

	}

	public void performSearchInFragment(int selectedposition, String constraint) {
		switch (selectedposition) {
		case POSITION_ALL_CONTACTS:
			Log.d(TAG, "at performSearchInFragment, all contacts, constraint = " + constraint);

			// call methods of all contacts
			if (allContactsFragment instanceof Searchable) {
				// A null reference fails the instanceof test, so a tab whose fragment was not
				// found receives no search.
				allContactsFragment.performSearch(constraint);
			}
			break;
		case POSITION_APP_CONTACTS:
			Log.d(TAG, "at performSearchInFragment, app contacts, constraint = " + constraint);
			// call methods of app contacts
			if (appContactsFragment instanceof Searchable) {
				appContactsFragment.performSearch(constraint);
			}
			break;
		case POSITION_GROUPS:
			Log.d(TAG, "at performSearchInFragment, groups, constraint = " + constraint);

			// call methods of groups tab
			if (groupsFragment instanceof Searchable) {
				groupsFragment.performSearch(constraint);
			}
			break;
		}
	}

	public void toggleFragmentVisibility(int selectedposition) {
		// Everything is hidden and unmarked first, so exactly one tab shows afterwards; a position
		// outside 0 to 2 leaves all three hidden and the hint unchanged.
		allFrame.setVisibility(View.GONE);
		appFrame.setVisibility(View.GONE);
		groupsFrame.setVisibility(View.GONE);
		allTextView.setSelected(false);
		appTextView.setSelected(false);
		groupsTextView.setSelected(false);

		switch (selectedposition) {
		case POSITION_ALL_CONTACTS:
			allFrame.setVisibility(View.VISIBLE);
			allTextView.setSelected(true);
			this.searchText.setHint(R.string.hint_search_contacts);

			break;
		case POSITION_APP_CONTACTS:
			appFrame.setVisibility(View.VISIBLE);
			appTextView.setSelected(true);
			this.searchText.setHint(R.string.hint_search_online_users);

			break;
		case POSITION_GROUPS:
			groupsFrame.setVisibility(View.VISIBLE);
			groupsTextView.setSelected(true);
			this.searchText.setHint(R.string.hint_search_groups);

			break;
		}
	}

	// ClearableEditText Callbacks
	@Override
	public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		Log.d(TAG, "at onTextChanged, text = " + text);
		// A null text is stored as an empty string, so the tab fragments always receive a non-null
		// constraint.
		if (text == null) {
			searchString = "";
		} else {
			searchString = text.toString();
		}
		performSearchInFragment(selectedPosition, searchString);
	}

	@Override
	public void didClearText() {
		// Clearing sends an empty query to the selected tab only; for all contacts this resets the
		// indexer, and the filter then matches every name.
		searchString = "";
		performSearchInFragment(selectedPosition, searchString);
	}
}
