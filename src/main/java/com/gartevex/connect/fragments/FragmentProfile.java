/*
 * Shows the account's number and the app version, with buttons to check balance, top up and log
 * out. loadBucket reads stored account data on each resume, and again when a broadcast whose
 * action is this class's name reports a successful balance transaction. The username it loads
 * decides whether check-balance sends a request or reports that the feature is unsupported. The
 * receiver is added and removed only through registerReceivers and unregisterReceivers, and
 * unregistering it without a prior register throws IllegalArgumentException.
 */
package com.gartevex.connect.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvitro.heyu.R;
import com.gartevex.connect.Connect;
import com.gartevex.connect.Engine;
import com.gartevex.connect.activities.ActivityTopUp;
import com.gartevex.connect.utils.ConnectUtils;

import org.fenvavia.ngn.services.INgnSipService;

public class FragmentProfile extends FragmentChild {

	private static final String TAG = FragmentProfile.class.getSimpleName();

	/**
	 * Set by loadBucket; null means no stored number, which blocks the balance check.
	 */
	private String username;
	private TextView usernameTV, versionTV;
	
	/**
	 * Acts only on transaction code 5, a balance load, and ignores every other code.
	 */
	private BroadcastReceiver profileReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Ignores results while the fragment is detached from the UI, when its views are not
			// shown.
			if(isDetached())
				return;
			
			Bundle b = intent.getExtras();
			
			if(b != null)
			{
				String result = b.getString("result");
				String msg = b.getString("msg");
				
				int code = b.getInt("transaction_code");
				
				switch (code) 
				{
				
				// load balance transaction
				case 5:
					// A successful load refreshes the displayed account from stored data.
					if("success".equals(result))
					{
						loadBucket();
					}
					else
					{
						// On a timeout the message becomes the result text; a null or empty
						// message shows no toast.
						if("Timeout Exception".equals(result)){
							msg = "Timeout Exception";
						}
						if(msg != null && !"".equals(msg))
							Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					}
					
					break;

				default:
					break;
				}
			}
		}};
	
	public FragmentProfile() {}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(TAG, "onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		LinearLayout view = null;
		// With no container there is nothing to attach to, so nothing is inflated and onCreateView
		// returns null.
		if(container != null){
			view = (LinearLayout) inflater.inflate(R.layout.screen_tab_profile,
					container, false);
			populate(view);
		}

		return view;
	}

	/**
	 * Applies the app font to labels and buttons and fills in the version line; usernameTV is kept
	 * for loadBucket.
	 */
	private void populate(LinearLayout parent){
		((TextView)parent.findViewById(R.id.screen_profile_header_textview)).setTypeface(Connect.getFontFace(), Typeface.BOLD);
		((TextView)parent.findViewById(R.id.screen_profile_tv_label1)).setTypeface(Connect.getFontFace(), Typeface.BOLD);
		((TextView)parent.findViewById(R.id.screen_profile_tv_label2)).setTypeface(Connect.getFontFace());
		((TextView)parent.findViewById(R.id.screen_profile_tv_label3)).setTypeface(Connect.getFontFace(), Typeface.BOLD);
		((TextView)parent.findViewById(R.id.screen_profile_button_checkload)).setTypeface(Connect.getFontFace(), Typeface.BOLD);
		((TextView)parent.findViewById(R.id.screen_profile_button_logout)).setTypeface(Connect.getFontFace(), Typeface.BOLD);
		((TextView)parent.findViewById(R.id.screen_profile_button_topup)).setTypeface(Connect.getFontFace(), Typeface.BOLD);

		usernameTV = (TextView) parent.findViewById(R.id.screen_profile_tv_min);
		usernameTV.setTypeface(Connect.getFontFace(), Typeface.BOLD);

		versionTV = (TextView) parent.findViewById(R.id.screen_profile_version_text);
		versionTV.setTypeface(Connect.getFontFace(), Typeface.BOLD);

		String versionName = "Unknown";
		// If the package lookup fails, the version shows as Unknown instead of aborting the view.
		try {
			versionName = this.getActivity().getPackageManager().
					getPackageInfo(this.getActivity().getPackageName(), 0).versionName;
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage() + "");
		}
		versionTV.setText(getString(R.string.label_version) + versionName);
	}

	private void loadBucket(){
		Bundle bucket = ConnectUtils.getBucket(this.getActivity());

		// nvs_username is the only bucket value used; when present, it is formatted and shown.
		username = bucket.getString("nvs_username");
		bucket.getString("call_aloc");
		bucket.getString("text_aloc");

		if(username != null){
			username = ConnectUtils.getFormattedMobileNumber(username, "+63");
			this.usernameTV.setText(username);
		} else {
			// Without a stored number, a custom SIP login shows its identity in parentheses;
			// otherwise a no-number label appears.
			if(ConnectUtils.hasCustomSipLogin(getActivity()))
				this.usernameTV.setText(getString(R.string.label_custom_identity) +
						"(" + ConnectUtils.getCustomSipIdentity(getActivity()) + ")");
			else
				this.usernameTV.setText(R.string.label_no_connect_min);  
		}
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

		// Refreshes the account every time the screen returns to the foreground.
		loadBucket();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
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
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(TAG, "onDetach");
	}

	@Override
	public boolean onButtonClick(View view) {
		// Returns true when the view id belongs to this screen and false otherwise.
		boolean res = true;
		
				
		switch (view.getId()) 
		{
		case R.id.screen_profile_button_checkload:
			// A balance check needs a stored number and a registered SIP stack; the request is
			// then handed to ConnectUtils with the SIP service and that username.
			if(username!=null){
				INgnSipService mSipService = Engine.getInstance().getSipService();
				if(!mSipService.isRegistered()){
					Toast.makeText(getActivity(), R.string.toast_system_error,
							Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getActivity(), R.string.toast_sms_inbox,
							Toast.LENGTH_SHORT).show();
					

					ConnectUtils.sendCheckBalanceSMS(mSipService, username);
					
				}
			}else{
				Toast.makeText(getActivity(), R.string.toast_feature_not_supported, Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.screen_profile_button_topup:
			Intent i = new Intent(getActivity(), ActivityTopUp.class);
			// FLAG_ACTIVITY_CLEAR_TOP reuses a top-up activity already in the task and closes the
			// activities above it instead of stacking another copy.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);

			break;

		case R.id.screen_profile_button_logout:

			// The sign-out flag is stored before unregistering, and the activity finishes right
			// away without waiting for the background task.
			ConnectUtils.setLoginSignOut(getActivity(), true);

			INgnSipService service = Engine.getInstance().getSipService();
			if(service.isRegistered())
				service.unRegister();

			// give the unregister a moment before clearing notifications
			new AsyncTask<Object, Object, Object>(){

				@Override
				protected Object doInBackground(Object... arg0) {
					try {
						// Sleeps for one second off the UI thread so the screen is not blocked; an
						// interrupt only ends the wait early, and onPostExecute then clears
						// notifications on the UI thread.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					return null;
				}

				@Override
				protected void onPostExecute(Object result) {
					((Engine) Engine.getInstance()).cancelAllNotif();
					
					super.onPostExecute(result);
				}

			}.execute();
			
			this.getActivity().finish();
			break;

		default:
			res = false;
			break;
		}
		return res;
	}

	/** This method registers the view's broadcast receivers. */
	@Override
	public void registerReceivers(Context context)
	{
		// Listens only for broadcasts whose action is the runtime class name.
		context.registerReceiver(profileReceiver, new IntentFilter(getClass().getName()));
	}

	/** This method unregisters the view's broadcast receivers. */
	@Override
	public void unregisterReceivers(Context context) 
	{
		context.unregisterReceiver(profileReceiver);
	}
}
