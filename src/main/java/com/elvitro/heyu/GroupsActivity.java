/*
 * Shows the groups screen and closes it when the back area is tapped. It also reports its
 * foreground state to BabbleIMApplication, which stops the sleep-mode countdown on resume and
 * starts it on pause.
 */
package com.elvitro.heyu;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

public class GroupsActivity extends FragmentActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groups_activity);
		
		findViewById(R.id.backLayout).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		((BabbleIMApplication)this.getApplication()).isInApp(true);
		((BabbleIMApplication)this.getApplication()).stopActivityTransitionTimer();
	}

	@Override
	protected void onPause() {
		// The in-app flag is cleared before the timer starts, because startActivityTransitionTimer
		// does nothing while that flag is true.
		super.onPause();
		((BabbleIMApplication)this.getApplication()).isInApp(false);
		((BabbleIMApplication)this.getApplication()).startActivityTransitionTimer();
	}
	

	
}
