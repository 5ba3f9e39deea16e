/*
 * Shows a loading screen while a bound service runs its check, then reacts to the numbered
 * messages the service sends back. On create it does one of three things: it forwards to
 * UpdaterListActivity when that activity already has an instance, shows the updated panel when the
 * launching intent carries show_updated, or binds to UpdaterService. Once connected it sends
 * message 1 with its own Messenger as replyTo, and IncomingHandler acts on each reply code. On
 * pause it sends message 2, unbinds and clears its self reference, and on stop it finishes, so
 * each instance lasts one visible session.
 */
package ph.com.calmebex.updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;

import com.flurry.android.FlurryAgent;

import ph.com.calmebex.util.Log;

public class UpdaterActivity extends Activity {
	private static final String TAG = "UpdaterActivity";

	private static final int DIALOG_CHECK_FAILED = 1;

	/**
	 * Set in onCreate and cleared in onPause; IncomingHandler checks it so the error dialog
	 * appears only before this instance has paused.
	 */
	private UpdaterActivity mUpdaterActivity = null;

	/**
	 * Kept so that unbindService gets the same connection object that bindService was given.
	 */
	private ServiceConnection mConnection;
	/**
	 * Messenger to the bound service, set on connection and nulled on disconnect; while it is null
	 * nothing can be sent to the service.
	 */
	private Messenger myService = null;
	/**
	 * Local Messenger for replies from the service; it wraps IncomingHandler and goes out as
	 * replyTo in the registration message.
	 */
	private Messenger mService = new Messenger(new IncomingHandler(this));
	static public final String show_updated = "SHOW UPDATED";
	/**
	 * Result of bindService; unbindFromService unbinds only when this is true and then resets it,
	 * so a second call does not unbind twice.
	 */
	boolean mIsBound;
	boolean mIsUpdated;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUpdaterActivity = this;
		
		Log.d(TAG, "onCreate");
		// finish() does not end onCreate, so return here to avoid binding to the service
		// in an activity that is closing.
		if (UpdaterListActivity.getInstance() != null) {
			Intent i = new Intent(this, UpdaterListActivity.class);
			startActivity(i);
			finish();
			return;
		}
		initiateViews();
	}
	
	@Override
	public void onStart(){
		super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		// Finishing on stop ends the activity once it leaves the screen, so a later launch runs
		// onCreate again and binds again.
		UpdaterActivity.this.finish();
		Log.d(TAG, "onStop");
	}

	@Override
	public void onPause() {
		super.onPause();
		findViewById(R.id.loadingRL).setVisibility(View.GONE);
		unbindFromService();
		mUpdaterActivity = null;
		Log.d(TAG, "onPause");

	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	private void initiateViews(){
		this.setContentView(R.layout.loading);

		// A missing extra reads as false, so a plain launch binds to the service.
		mIsUpdated = getIntent().getBooleanExtra(show_updated, false);
		
		if (mIsUpdated) {
			findViewById(R.id.loadingRL).setVisibility(View.GONE);
			findViewById(R.id.updatedRL).setVisibility(View.VISIBLE);
		} else if (!mIsUpdated) {
			bindToService();
		} 
	}
	
	private void bindToService() {
		mConnection = getServiceConnection();
		mIsBound = bindService(new Intent(this, UpdaterService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		Log.d(TAG, "Bind to Service " + mIsBound);
	}

	private void unbindFromService() {
		if (mIsBound) {
			if (myService != null) {
				// tell the service this activity is pausing
				Message msg = Message.obtain(null, 2);
				try {
					myService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			unbindService(mConnection);
			mIsBound = false;
		}
		Log.d(TAG, "Unbind to service " + mIsBound);
	}
	
	private ServiceConnection getServiceConnection() {
		return new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder service) {
				myService = new Messenger(service);

				try {
					// register this activity with the service
					Message msg = Message.obtain(null, 1);
					msg.replyTo = mService;
					myService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			public void onServiceDisconnected(ComponentName className) {
				myService = null;
			}
		};
	}

	/**
	 * Receives events from the Service
	 * */
	class IncomingHandler extends Handler {
		private Context context;

		public IncomingHandler(Context context) {
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, msg.what + "");
			switch (msg.what) {
			case 3:
				// Code 3 opens the list screen and finishes this one.
				Intent i = new Intent(context, UpdaterListActivity.class);
				startActivity(i);
				finish();
				break;
			case 4:
				// Code 4 shows the dialog only while this instance is still the one set in
				// onCreate, not after onPause cleared the reference.
				if (mUpdaterActivity != null && mUpdaterActivity == UpdaterActivity.this) {
					showDialog(DIALOG_CHECK_FAILED);
				}
				break;
			case 5:
				// Code 5 swaps the loading panel for the updated panel, the same as launching with
				// show_updated set to true.
				findViewById(R.id.loadingRL).setVisibility(View.GONE);
				findViewById(R.id.updatedRL).setVisibility(View.VISIBLE);
				break;
			case 6:
				// Code 6 calls UpdaterService.start with this activity.
				UpdaterService.start(UpdaterActivity.this);
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		// Any id other than DIALOG_CHECK_FAILED leaves this null.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_CHECK_FAILED:
			// Not cancelable, so OK is the only way out, and it finishes the activity.
			dialog = new AlertDialog.Builder(UpdaterActivity.this)
					.setCancelable(false)
					.setTitle(getString(R.string.title_error))
					.setMessage(getString(R.string.description_update_check_error))
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							UpdaterActivity.this.finish();
						}
					})
					.setIcon(android.R.drawable.ic_dialog_alert)
					.create();
			break;
		default:
			break;
		}
		return dialog;
	}

}
