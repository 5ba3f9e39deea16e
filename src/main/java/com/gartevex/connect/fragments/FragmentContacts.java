/*
 * Shows the device's contacts in a searchable list, either as a contact browser with call and SMS
 * buttons or as a picker that returns a chosen mobile number to the host activity. onAttach starts
 * and binds BabbleIMService and registers a contacts observer, and onCreateView wires the views
 * through populate. onResume calls loadContactList, which either reuses the current adapter or
 * starts an async query; onQueryComplete then builds the adapter in loadContactListAdapter. Typed
 * search text reaches applyConstraintAndVisibility, which filters through a LIKE query and shows a
 * "no matches" footer after a delay. The static lastId carries the scroll position from onPause to
 * the next onResume.
 */
package com.gartevex.connect.fragments;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvitro.heyu.R;
import com.elvitro.heyu.services.BabbleIMService;
import com.elvitro.heyu.services.aidls.SIPServiceInterface;
import com.gartevex.connect.Connect;
import com.gartevex.connect.Engine;
import com.gartevex.connect.activities.ActivityContactDetails;
import com.gartevex.connect.activities.ActivityMessaging;
import com.gartevex.connect.adapters.ContactListAdapter;
import com.gartevex.connect.utils.ConnectUtils;
import com.gartevex.connect.views.ClearableEditText;

import java.util.Map;

import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.NgnStringUtils;

public class FragmentContacts extends FragmentChild 
	implements ClearableEditText.Listener, ContactListAdapter.onItemButtonClickListener {

	private static final String TAG = FragmentContacts.class.getSimpleName();
	
	/**
	 * Argument read in onCreate: true shows row buttons and opens contact details on click, while
	 * false turns the list into a picker that returns a number.
	 */
	public static final String STATE_LIST_WITH_BUTTONS = "is_with_buttons";
	/**
	 * Extra key under which onItemClick puts the picked mobile number into the result intent.
	 */
	public static final String KEY_SELECTED_NUMBER = "selected number";
	
	/**
	 * Stays null until onServiceConnected runs, so the call button checks it before calling.
	 */
	private SIPServiceInterface mSipServiceManager;

	private AsyncQueryHandler contactsAsyncQueryHandler;

	private TextView noMatchTV;
	
	/**
	 * Passed to startQuery and checked in onQueryComplete, so only this query's result builds the
	 * adapter.
	 */
	private static final int ASYNCQUERY_TOKEN_1 = 1;
	
    /**
     * Static, so the first visible row saved in onPause survives the fragment being recreated;
     * every instance shares it.
     */
    private static int lastId;
    
    /**
     * Null until the user types or clears the text; applyConstraintAndVisibility treats null as an
     * empty filter.
     */
    private String searchString;
    
    private boolean bListWithButtons;

	private LinearLayout searchLayout;
    
    private ListView mListView;
    
    private ClearableEditText searchText;
	private FilterQueryProvider contactsFilterQueryProvider;
	private ContactListAdapter contactListAdapter;
	private ContactListContentObserver contactListObserver;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		Log.d(TAG, "onAttach");
		
		// start BabbleIMService
        Intent babbleServiceIntent = new Intent(activity, BabbleIMService.class);
		// The service is started before it is bound, so it keeps running after the unbind in
		// onDetach.
		activity.startService(babbleServiceIntent);

		// bind BabbleIMService for SIPServiceInterface
        babbleServiceIntent.setAction(BabbleIMService.ACTION_SIP_SERVICE);
		activity.bindService(babbleServiceIntent, 
				mSipServiceConnection, Context.BIND_AUTO_CREATE);
		
		// reload the list when the Android contact list changes
		contactListObserver = new ContactListContentObserver();
		// With descendants set to true, changes under any single contact's URI also trigger a
		// reload; the observer is unregistered in onDetach.
		activity.getContentResolver().registerContentObserver(
				Contacts.CONTENT_URI, true, contactListObserver);
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(TAG, "onCreate");

		// Needs an arguments bundle; the fragment must be created with one or this call has
		// nothing to read.
		bListWithButtons = getArguments().getBoolean(STATE_LIST_WITH_BUTTONS);
		Log.d(TAG,"with buttons onCreate: " + bListWithButtons);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Log.d(TAG, "onCreateView");
		
		LinearLayout view;
		
		// With no container, no view is inflated and populate does not run, so the list and search
		// fields stay unset.
		if(container == null)
			view = null;
		else
		{
			view = (LinearLayout)inflater.inflate(
					R.layout.screen_tab_contacts, 
					container, 
					false);
			
			populate(view);
		}
		
        return view;
	}
	
	private void populate(LinearLayout parent)
	{
		TextView tv = (TextView)parent.findViewById(R.id.screen_tab_content_contacts_header_textview);
		tv.setTypeface(Connect.getFontFace(), Typeface.BOLD);
		contactsAsyncQueryHandler = getAsyncQueryHandler(getActivity());
		contactsFilterQueryProvider = getFilterQueryProvider(getActivity(), false);
		
        mListView = (ListView) parent.findViewById(R.id.screen_tab_contacts_listView);
        
		noMatchTV = (TextView)getActivity().getLayoutInflater().inflate(
				R.layout.no_match_item, 
				null);
		noMatchTV.setText(R.string.label_no_matches);
		
		noMatchTV.setVisibility(View.GONE);
		
        // The footer is added before any adapter is set and passes false for selectable, so it
        // never reacts to clicks.
        mListView.addFooterView(noMatchTV, null, false);
        
        searchLayout = (LinearLayout) parent.findViewById(R.id.screen_tab_contacts_layout_search);
        searchText = (ClearableEditText) parent.findViewById(R.id.screen_tab_contacts_et_search);
        searchText.setListener(this);
        searchText.setHint(R.string.hint_search_contacts);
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

		/* When the fragment is resumed (switched tabs/apps), 
		 * reload the contact list and restore the scroll position
		 */
		loadContactList(searchString, false);
		
        // Waits about 10 ms so the scroll position is restored after loadContactList has handed
        // the list its adapter.
        new CountDownTimer(10, 10) {
        	public void onTick(long millisUntilFinished) {
        		
        	}
        	
        	public void onFinish() {
               Log.d(TAG, "at onPostExecute, child count = " + mListView.getChildCount() 
            		   + ", lastId = " + lastId);
               mListView.setSelection(lastId);
        	}
        }.start();
	}
	
	private void loadContactList(String constraint, boolean forceRefresh) {
		
		Log.d(TAG, "at loadContactList, constraint = " + constraint 
				+ " forceRefresh = " + forceRefresh);
		
		mListView.setVisibility(View.VISIBLE);
		// The reuse path keeps the existing cursor, re-attaches the adapter and reapplies the
		// filter; otherwise a fresh query runs and the constraint travels in the cookie.
		if (contactListAdapter != null && !forceRefresh) {
			Log.d(TAG, "at loadContactList, reloading adapter via notify");
			contactListAdapter.notifyDataSetChanged();
			mListView.setAdapter(contactListAdapter);

			applyConstraintAndVisibility(constraint);
		} else {
			Log.d(TAG, "at loadContactList, perfroming requery");
			// Only element 0, the constraint, is read back in onQueryComplete.
			String[] queryHandlerInput = new String[2];
			queryHandlerInput[0] = constraint;
			contactsAsyncQueryHandler.startQuery(ASYNCQUERY_TOKEN_1, queryHandlerInput, Contacts.CONTENT_URI,
					new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.IN_VISIBLE_GROUP}, 
					null, null,
					Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		// The position is saved only when rows are visible, so an empty list does not reset it to
		// 0.
		if (mListView.getChildCount() > 0)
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
		if (contactListAdapter != null) {
			// Detaches the adapter's cursor before flushing it, so the list holds no contact data
			// after destruction.
			contactListAdapter.changeCursor(null);
			contactListAdapter.flush();
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		Log.d(TAG, "onDetach");
		
		// Pairs with the bindService and registerContentObserver calls in onAttach.
		getActivity().unbindService(mSipServiceConnection);

        getActivity().getContentResolver().unregisterContentObserver(contactListObserver);
	}
	
	@Override
	public boolean onButtonClick(View v) {
		boolean consumed = false;
		
		// Only the search button is handled: it toggles the search field and layout together, and
		// the click counts as consumed only when the layout exists.
		final int id = v.getId();
		switch(id)
		{
		case R.id.screen_contacts_search:
			if(searchLayout != null)
			{
				if(searchLayout.isShown())
				{
					searchText.setVisibility(View.GONE);
					searchLayout.setVisibility(View.GONE);
				}
				else
				{
					searchText.setVisibility(View.VISIBLE);
					searchLayout.setVisibility(View.VISIBLE);
				}
				consumed = true;
			}
			break;
		}
		return consumed;
	}
	
	@Override
	public boolean onBackPressed() {
		Log.d(TAG, "onBackPressed");

		//case back button is pressed while searching
		if(searchLayout != null && searchLayout.isShown())
		{
			searchText.setVisibility(View.GONE);
			searchLayout.setVisibility(View.GONE);
			return true;
		}
		else
			return false;
	}

	@Override
	public void onItemButtonClick(int buttonId, String contactIdStr,
			Map<String, String> mobilesMap) {
		
		if (bListWithButtons){
			String info;
			// Locks the map object itself, so this read does not interleave with other code that
			// synchronizes on the same map.
			synchronized (mobilesMap) {
				info = mobilesMap.get(contactIdStr);
			}
			
			if (info != null && !"".equals(info)){
				// The stored number is formatted with the fixed "+63" argument before it becomes
				// the call or SMS target.
				String remoteParty = ConnectUtils.getFormattedMobileNumber(
						info, "+63");
				
				switch (buttonId) {
				case R.id.btn_list_item_contacts_call:
					INgnSipService mSipService = Engine.getInstance().getSipService();
					
					/* Checks for: 
					 * 		1) data connectivity
					 * 		2) SIP registration
					 */
					if (ConnectUtils.hasInternet(getActivity()) && mSipService.isRegistered()
							&& mSipServiceManager != null) {
						try {
							mSipServiceManager.getSipCallsManager().makeCall(remoteParty,
									NgnMediaType.Audio.toString(), false);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					
					/* If there is no data connection or no SIP registration */
					else {
						Toast.makeText(getActivity(), R.string.toast_no_data_connection, Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.btn_list_item_contacts_sms:
					// Opens messaging for this one number, passed under the "set remote party"
					// extra.
					if (!NgnStringUtils.isNullOrEmpty(remoteParty)) {

						// Start activity to send messages to single recipient
						Intent smsIntent = new Intent(getActivity(), ActivityMessaging.class);
						smsIntent.putExtra("set remote party", remoteParty);
						getActivity().startActivity(smsIntent);
					}
					break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int viewId, String cachedId) {
		// In browser mode the contact details open; in picker mode the default mobile is returned
		// with RESULT_OK and the host activity finishes.
		if (bListWithButtons){
			ActivityContactDetails.showContact(getActivity(), cachedId, null);
		} else {
			Bundle b = new Bundle();
			String mobile = ConnectUtils.getLocalDefaultMobile(getActivity(), String.valueOf(cachedId));
			b.putString(KEY_SELECTED_NUMBER, mobile);
			
			getActivity().setResult(Activity.RESULT_OK, new Intent().putExtras(b));
			getActivity().finish();
		}
	}
	
	/**
	 * Shared by bindService in onAttach and unbindService in onDetach, so the same instance must
	 * be used for both.
	 */
	ServiceConnection mSipServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG,"onServiceConnected");
			mSipServiceManager = SIPServiceInterface.Stub.asInterface(service);
			
			// SIP registration is requested each time the service connects.
			ConnectUtils.doSipRegister(getActivity());
		}
	};
	
	private class ContactListContentObserver extends ContentObserver {

	    public ContactListContentObserver() {
	        // The Handler belongs to the thread that builds the observer in onAttach, so onChange
	        // runs there and may touch the list.
	        super(new Handler());
	    }

	    @Override
	    public boolean deliverSelfNotifications() {
	        return false;
	    }

	    @Override
	    public void onChange(boolean selfChange) {
	        super.onChange(selfChange);
	        // Uses the reuse path, notifying the existing adapter instead of querying again.
	        loadContactList(searchString, false);
	    }
	}

    @Override
    public void didClearText() {
    	// Clears the stored search text so the next reload shows all contacts.
    	searchString = "";
        applyConstraintAndVisibility(searchString);
        noMatchTV.setVisibility(View.GONE);
    }

	@Override
	public void onTextChanged(CharSequence text, int start, int lengthBefore,
			int lengthAfter) {
		if (text == null) {
			searchString = "";
		} else {
			searchString = text.toString();
		}
		applyConstraintAndVisibility(searchString);
	}

	private void applyConstraintAndVisibility(String constraint) {
		Log.d(TAG, "invoked applyContactsVisibility, constraint = " + constraint);
		
        // Turning null into "" lets the filter show everything and keeps the length check in
        // onFinish valid.
        String newConstraint = constraint == null ? "" : constraint;
        Log.d(TAG, "at applyContactsVisibility, newConstraint = " + newConstraint);
        
        if (contactListAdapter != null) {
			Log.d(TAG, "at applyContactsVisibility, contactListAdapter is not null");
            
            // The filter runs asynchronously through the FilterQueryProvider, so getCount is not
            // updated until later, which is why the footer waits on a timer.
            contactListAdapter.getFilter().filter(newConstraint);
        } else {
			Log.d(TAG, "at applyContactsVisibility, contactListAdapter is null");
        }
        
        noMatchTV.setVisibility(View.GONE);
        
        // show the "no matches" footer once filtering has had time to finish
        final String s = newConstraint;
        // Example: typing "zq" with no matches gives a count of 0 and a length of 2 after 100 ms,
        // so the footer shows; an empty text has length 0, so the footer stays hidden.
        new CountDownTimer(100, 100) {
        	public void onTick(long millisUntilFinished) {
        		
        	}
        	
        	public void onFinish() {
        		if (s.length() > 0 && contactListAdapter != null && contactListAdapter.getCount() == 0) {
        			noMatchTV.setVisibility(View.VISIBLE);
        		} else {
        			noMatchTV.setVisibility(View.GONE);
        		}
        	}
        }.start();
	}
	
	private void loadContactListAdapter(Activity activity, LayoutInflater inflater, 
			Cursor tempContactListCursor, String constraint) {
		
		// Flushes the old adapter before a new one replaces it.
		if (contactListAdapter != null)
			contactListAdapter.flush();
		contactListAdapter = new ContactListAdapter(activity, inflater, tempContactListCursor, bListWithButtons, this);
		mListView.setAdapter(contactListAdapter);
		// The provider is set before the constraint is applied, so the first filter already runs
		// the LIKE query.
		contactListAdapter.setFilterQueryProvider(contactsFilterQueryProvider);	
		applyConstraintAndVisibility(constraint);
	}
	
	
	public AsyncQueryHandler getAsyncQueryHandler(final Activity activity) {
		return new AsyncQueryHandler(activity.getContentResolver()) {			

			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor tempCursor) {
		        Log.d(TAG, "invoked onQueryComplete");
		        String[] queryHandlerInput = (String[])cookie;
		        
		        // Results for any other token are ignored.
		        if(token == ASYNCQUERY_TOKEN_1) {
		        	String constraint = queryHandlerInput[0];
		        	
		        	loadContactListAdapter(activity, activity.getLayoutInflater(), tempCursor, constraint);
		        } 
			}
		};
	}
	
	private FilterQueryProvider getFilterQueryProvider(final Context context, final boolean isFromGroup){
		FilterQueryProvider queryProvider = new FilterQueryProvider() {

			@Override
			public Cursor runQuery(CharSequence constraint) {
	            StringBuilder whereStatement = new StringBuilder();
	        	// Builds "display_name LIKE ?" with the text bound as "%text%", so it matches
	        	// anywhere in the name. For example, "an" matches "Daniel" and "Anna", and a typed
	        	// % or _ acts as a wildcard.
	        	whereStatement.append(Contacts.DISPLAY_NAME);
	        	whereStatement.append(" LIKE ?");
				Cursor tempContactListCursor = context.getContentResolver().query( 
				    Contacts.CONTENT_URI, 
				    new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.IN_VISIBLE_GROUP}, 
				    whereStatement.toString(), 
				    new String[] { "%"+constraint+"%" }, 
				    Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
				return tempContactListCursor;
			}			
		};
		
		return queryProvider;
	}

}
