/*
 * Shows the new call and text allocations from ConnectUtils.getNewBucket after a successful
 * top-up, and lets the user continue to MainTabActivity.
 */
package com.gartevex.connect.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.elvitro.heyu.BabbleBaseActivity;
import com.elvitro.heyu.R;
import com.gartevex.connect.utils.ConnectUtils;

public class ActivityNewBucket extends BabbleBaseActivity implements View.OnClickListener{

	private static String TAG = ActivityNewBucket.class.getCanonicalName();
	
	private TextView newCallAlocTV;
	private TextView newTextAlocTV;
	private Button continueButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_new_bucket);
		
		newCallAlocTV = (TextView) findViewById(R.id.tv_new_call_aloc);
		newTextAlocTV = (TextView) findViewById(R.id.tv_new_text_aloc);
		
		Bundle bundle = ConnectUtils.getNewBucket(this);
		String newCallAloc = bundle.getString("delta_call_expiry");
		String newTextAloc = bundle.getString("delta_text_expiry");
		
		Log.d(TAG, "newCallAloc = " + newCallAloc + ", newTextAloc = " + newTextAloc);
		
		// Both values must be non-empty before either is shown; if one is missing, both views keep
		// their layout text.
		if(newCallAloc != null && !"".equals(newCallAloc)){
			if(newTextAloc != null && !"".equals(newTextAloc)){
				newCallAlocTV.setText(newCallAloc);
				newTextAlocTV.setText(newTextAloc);
			}
		}
		
		continueButton = (Button) findViewById(R.id.btn_bucket_continue);
		continueButton.setOnClickListener(this);
	}

	/**
	 * The empty override disables the back key, so back does not return to the top-up screen; the
	 * continue button moves on.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onClick(View v) {
		// Finishes after starting MainTabActivity so this screen does not stay in the back stack.
		if(v == continueButton){
			Intent i = new Intent(this, MainTabActivity.class);
			startActivity(i);
			finish();
		}
		
	}
}
