/*
 * Hosts the chatroom fragment and refreshes it through the IM service binding. onCreate sets the
 * layout, wires the back row to finish, and starts and binds BabbleIMService. The connection
 * callback wraps the binder as IMServiceInterface and hands it to the fragment, and onDestroy
 * releases the binding. The same ServiceConnection object must be used for bind and unbind, so it
 * is kept in a field.
 */
package com.elvitro.heyu.chatrooms;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import com.elvitro.heyu.BabbleBaseActivity;
import com.elvitro.heyu.R;
import com.elvitro.heyu.fragments.ChatroomsFragment;
import com.elvitro.heyu.services.BabbleIMService;
import com.elvitro.heyu.services.aidls.IMServiceInterface;

/**
 * Shows the chatroom list (ChatroomsFragment) and asks the server for the current rooms once the
 * IM service is bound.
 */
public class ChatroomsActivity extends BabbleBaseActivity {

	/**
	 * A disconnection changes nothing here.
	 */
	ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			IMServiceInterface imServiceManager = IMServiceInterface.Stub.asInterface(service);
			// If no fragment with this id is present, the null result skips the refresh.
			ChatroomsFragment chatroomsFragment = (ChatroomsFragment) getSupportFragmentManager()
					.findFragmentById(R.id.fragmentChatrooms);
			if (chatroomsFragment != null) {
				chatroomsFragment.refreshChatrooms(imServiceManager);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatrooms_activity);

		findViewById(R.id.backLayout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Starting the service before binding keeps it running after this screen unbinds.
		startService(new Intent(this, BabbleIMService.class));
		bindService(new Intent(this, BabbleIMService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// This unbind pairs with the bind in onCreate and runs before the base class tears down.
		unbindService(mServiceConnection);
		super.onDestroy();
	}
}
