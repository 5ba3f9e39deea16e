/*
 * Lists the roster from RosterDAO.queryJIDs and opens a ConversationActivity for a tapped contact,
 * passing the row's "_id" column as its "username" extra. A content observer on RosterProvider
 * requeries on each change and scrolls to the last row; onDestroy unregisters it and flushes the
 * adapter.
 */
package com.elvitro.heyu;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvitro.heyu.adapter.ContactsAdapter;
import com.elvitro.heyu.dao.RosterDAO;
import com.elvitro.heyu.provider.RosterProvider;

/**
 * The activity use to display Contacts(Roster) list of a particular user.
 **/
public class SelectContactActivity extends BabbleBaseActivity {
		
	private ContactsAdapter contactsAdapter;
	private ContentObserver rosterObserver;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_contact);
        
        Cursor contCursor = RosterDAO.queryJIDs(this);
        contactsAdapter = new ContactsAdapter(this, contCursor);
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setScrollingCacheEnabled(false);
        listView.setAdapter(contactsAdapter);
        
        // The Handler is made on the UI thread, so onChange runs there; selecting count minus one
        // scrolls to the newest row.
        rosterObserver = new ContentObserver(new Handler()) {
    		public void onChange(boolean selfChange) {
    			if(contactsAdapter != null) {
    				contactsAdapter.changeCursor(RosterDAO.queryJIDs(SelectContactActivity.this));
	    			contactsAdapter.notifyDataSetChanged();
	    			listView.setSelection(contactsAdapter.getCount() - 1);
    			}
        	}
        };
        
        // notifyForDescendants is true, so changes under any roster URI trigger a requery.
        getContentResolver().registerContentObserver(RosterProvider.CONTENT_URI, true, rosterObserver);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
				
				Intent intent = new Intent(SelectContactActivity.this, ConversationActivity.class);
				// The roster row's "_id" value is what ConversationActivity receives as
				// "username".
				intent.putExtra("username", cursor.getString(cursor.getColumnIndex("_id")));
				startActivity(intent);
			}
		});
    }
    
    @Override
	public void onDestroy() {
		if(rosterObserver != null) {
			getContentResolver().unregisterContentObserver(rosterObserver);
		}
		super.onDestroy();
		if(contactsAdapter != null) {
			contactsAdapter.flush();
		}
	}
}
