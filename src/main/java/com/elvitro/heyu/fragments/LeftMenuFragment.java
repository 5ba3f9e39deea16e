/*
 * Builds a side menu of panels, each drawn at partial opacity. A tap starts the groups, chatrooms
 * or settings screen, or sends a plain-text share intent. The context comes from the inflater,
 * because onAttach does not keep one.
 */
package com.elvitro.heyu.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvitro.heyu.GroupsActivity;
import com.elvitro.heyu.R;
import com.elvitro.heyu.activities.settings.SettingsActivity;
import com.elvitro.heyu.chatrooms.ChatroomsActivity;

public class LeftMenuFragment extends Fragment implements View.OnClickListener {
private Context context;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {		
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.left_menu, container, false);
		// Taken here because onClick needs a context and onAttach does not store it.
		context = inflater.getContext();
		
		// 229 of 255 gives about 90% opacity (229 / 255 ≈ 0.898).
		view.findViewById(R.id.rootLayout).getBackground().setAlpha(229);
		// rootLayout has no case in onClick, so a tap on it is consumed without action instead of
		// reaching views behind the menu.
		view.findViewById(R.id.rootLayout).setOnClickListener(this);
		
		view.findViewById(R.id.settingsPanel).getBackground().setAlpha(229);
		view.findViewById(R.id.settingsPanel).setOnClickListener(this);
		
		view.findViewById(R.id.groupsPanel).getBackground().setAlpha(229);
		view.findViewById(R.id.groupsPanel).setOnClickListener(this);
		
		view.findViewById(R.id.chatroomsPanel).getBackground().setAlpha(229);
		view.findViewById(R.id.chatroomsPanel).setOnClickListener(this);
		view.findViewById(R.id.sharePanel).getBackground().setAlpha(229);
		view.findViewById(R.id.sharePanel).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Ids with no matching case, such as rootLayout, do nothing.
		switch (v.getId()) {
		case R.id.groupsPanel :
			startActivity(new Intent(context, GroupsActivity.class));
			break;
			
		case R.id.chatroomsPanel :
			startActivity(new Intent(context, ChatroomsActivity.class));
			break;
			
		case R.id.settingsPanel :
			startActivity(new Intent(context, SettingsActivity.class));
			break;
			
		case R.id.sharePanel :
			// ACTION_SEND with type text/plain lets any app that takes shared text receive the
			// message; startActivity throws ActivityNotFoundException if none is installed.
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
	        String shareBody = "HeyU is a great way to chat with your friends, as well as find new ones. Download it at http://play.google.com/store/apps/details?id=com.elvitro.heyu ";
	        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
	        sharingIntent.setType("text/plain");
	        startActivity(sharingIntent);
	        break;
		}
	}

}
