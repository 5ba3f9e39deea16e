/*
 * Shows the stored groups in an editable list. A cursor from GroupsDAO feeds an EditGroupsAdapter,
 * which tracks the selection, and the cursor is closed in onDestroy. The cancel button finishes
 * the activity, and the delete button shows a prompt when no group is selected.
 */
package com.elvitro.heyu;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.elvitro.heyu.adapter.EditGroupsAdapter;
import com.elvitro.heyu.dao.GroupsDAO;

public class EditGroupsActivity extends BabbleBaseActivity{

	private ListView listView;
	
	private EditGroupsAdapter adapter;
	
	private ImageButton delButton, cancelButton;
	
	private Button mClearAll;

	private Cursor groupsCursor;

	@Override
	protected void onDestroy() {
		// The adapter reads from this cursor for the whole life of the activity, so it is closed
		// only here, once the list is gone.
		if (groupsCursor != null) {
			groupsCursor.close();
		}
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_groups_activity);
		
		// Get UI controls
		listView = (ListView) findViewById(R.id.listView);
		// Optimize ListView
		listView.setScrollingCacheEnabled(false);
		
		groupsCursor = GroupsDAO.gueryGroups(getApplicationContext());
		
		adapter = new EditGroupsAdapter(getApplicationContext(), getLayoutInflater(), groupsCursor);
		listView.setAdapter(adapter);
		
		delButton =(ImageButton) findViewById(R.id.delButton);
		cancelButton = (ImageButton) findViewById(R.id.cnclButton);
		
		delButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// A null selection means the user has not picked a group yet, so a toast asks for
				// one.
				if(adapter.getSelected()==null)
				{
					Toast.makeText(EditGroupsActivity.this, "Please select a group from the list", Toast.LENGTH_SHORT).show();
				} else{
					adapter.getSelected();
				}
				
			}
		});
		
		// Set listener
		cancelButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		mClearAll = (Button) findViewById(R.id.clearAll);
		mClearAll.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
			}
			
		});
	}

}
