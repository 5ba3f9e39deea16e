/*
 * Hosts a single fragment chosen by the int extra "type" and forwards back presses and button
 * clicks to it when it implements FragmentChild. onCreate reads the type, populate adds the
 * fragment under a tag kept in currentFragmentTag, and onBackPressed and onButtonPress look the
 * fragment up by that tag.
 */
package com.gartevex.connect.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import com.elvitro.heyu.R;
import com.gartevex.connect.fragments.FragmentChild;
import com.gartevex.connect.fragments.FragmentContacts;

public class FragmentActivityWithResult extends FragmentActivity{
	
	private static final String TAG = FragmentActivityWithResult.class.getSimpleName();
	
	public static final String TAG_FRAGMENT_TYPE = "type";
	
	public static final int TYPE_FRAGMENT_CONTACTS = 0;
	
	/**
	 * Stays empty until populate adds a fragment; lookups with it find nothing before then, so
	 * back falls to the default behaviour.
	 */
	private String currentFragmentTag;
	
	public FragmentActivityWithResult(){
		currentFragmentTag = "";
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_fragment_activity_with_result);
		int type = getIntent().getIntExtra(TAG_FRAGMENT_TYPE, -1);
		Log.d(TAG, "type: " + type);
		// A missing type extra (-1) goes straight to onBackPressed, which finds no fragment and so
		// closes the activity.
		if (type == -1){
			onBackPressed();
		} else if (findViewById(R.id.fragment_activity_with_result_parent) != null){
			populate(type);
		}
	}
	
	private void populate(int fragmentType){
		Fragment fragment;
		String tag;
		Bundle bundle = new Bundle();
		
		// Only TYPE_FRAGMENT_CONTACTS is handled; other types return with no fragment added and
		// the tag left empty.
		switch(fragmentType){
		case TYPE_FRAGMENT_CONTACTS:
			tag = "Contacts";
			fragment = new FragmentContacts();
			bundle.putBoolean("is_with_buttons", false);
			break;
			
		default:
			return;
		}
		
		currentFragmentTag = tag;
		fragment.setArguments(bundle);
		getSupportFragmentManager().beginTransaction()
			.add(R.id.fragment_activity_with_result_parent, fragment, currentFragmentTag)
			.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(currentFragmentTag);
		// The default back action runs unless the fragment is a FragmentChild whose onBackPressed
		// returns true to consume the press.
		if (!(fragment instanceof FragmentChild && ((FragmentChild) fragment).onBackPressed())){
			super.onBackPressed();
		}
	}
	
	/**
	 * Public and taking a View, the signature that an android:onClick layout attribute needs; the
	 * click is ignored unless the current fragment is a FragmentChild.
	 */
	public void onButtonPress(View view){
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(currentFragmentTag);
		if (fragment instanceof FragmentChild){
			((FragmentChild) fragment).onButtonClick(view);
		}
	}
}
