/*
 * Top-up screen that sends a PIN to a background service and waits for the result broadcast. A
 * text watcher keeps the button enabled only while the trimmed PIN is non-empty. onClick checks
 * the PIN, starts the service with transaction code 4 and the user's MIN, and shows a progress
 * dialog. The receiver listens between onResume and onPause for the action equal to this class
 * name. It closes the dialog and either opens ActivityNewBucket on success or shows an error
 * toast.
 */
package com.gartevex.connect.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elvitro.heyu.BabbleBaseActivity;
import com.elvitro.heyu.R;
import com.gartevex.connect.utils.ConnectUtils;

public class ActivityTopUp extends BabbleBaseActivity implements View.OnClickListener {

	private static String TAG = ActivityTopUp.class.getCanonicalName();

	private EditText pinET;
	private Button topUpButton;
	private ProgressDialog mProgressDialog;
	/**
	 * Created once in onCreate and registered and unregistered on each resume and pause, so
	 * results that arrive while paused are not received here.
	 */
	private BroadcastReceiver topUpReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_topup);

		topUpReceiver = getTopUpReceiver();

		pinET = (EditText) findViewById(R.id.et_topup_pin);
		topUpButton = (Button) findViewById(R.id.btn_topup);

		pinET.addTextChangedListener(getTextWatcher());
		topUpButton.setOnClickListener(this);

		// Starts disabled because the PIN field starts empty; the watcher enables it.
		topUpButton.setEnabled(false);
	}

	private TextWatcher getTextWatcher(){
		return new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String vcode = pinET.getText().toString().trim();
				if(vcode.length() == 0){
					topUpButton.setEnabled(false);
				}else{
					topUpButton.setEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		};
	}

	@Override
	public void onClick(View v) {
		if (v == topUpButton) {
			String pin = pinET.getText().toString().trim();

			// The trimmed PIN must be non-empty and hold only letters and digits. "AB12" passes,
			// while "AB-12" or "12 34" shows the invalid-PIN toast.
			if(pin.length() == 0){
				Toast.makeText(this, R.string.toast_invalid_pin, Toast.LENGTH_SHORT)
				.show();
			} else if(!pin.matches("^[A-Za-z0-9]*$")){
				Toast.makeText(this, R.string.toast_invalid_pin, Toast.LENGTH_SHORT)
				.show();
			} else {

				// setPackage limits the intent to this app. "source" is this class name, the same
				// string the receiver's filter uses in onResume.
				Intent newIntent = new Intent("ph.com.voyager.connect.NEW_TASK").setPackage(getPackageName());
				Bundle newBundle = new Bundle();
				newBundle.putInt("status", 2);
				newBundle.putInt("transaction_code", 4);
				newBundle.putString("source", getClass().getName());
				newBundle.putString("input_1", ConnectUtils.getMin(this));
				newBundle.putString("input_2", pin);
				newIntent.putExtras(newBundle);
				startService(newIntent);

				// The dialog is cancelable, so the user can dismiss it; the receiver still handles
				// a late result while the screen is resumed.
				showInProgress("Topping up...", true, true);
			}
		}
	}


	private BroadcastReceiver getTopUpReceiver(){
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle resultBundle = intent.getExtras();
				if(resultBundle != null) {
					// Any broadcast with extras closes the progress dialog, even one with another
					// transaction code.
					cancelInProgress();
					String result = resultBundle.getString("result");
					String msg = resultBundle.getString("msg");

					if(resultBundle.getInt("transaction_code") == 4){
						if("success".equals(result)){
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(pinET.getWindowToken(), 0);	

							Intent i = new Intent(ActivityTopUp.this, ActivityNewBucket.class);
							startActivity(i);
							finish();
						}else { // FAILURE
							// Network-failure results replace the server message. Otherwise the
							// "code" extra is compared with the two invalid-PIN and two
							// unable-to-execute codes, and any other code keeps the msg extra.
							if("Socket Exception".equals(result)){
								msg = context.getString(R.string.toast_no_data_connection);
							}else if("Timeout Exception".equals(result)){
								msg = context.getString(R.string.toast_timeout);
							}else {
								String code = resultBundle.getString("code");
								if (context.getString(R.string.response_code_top_up_invalid_pin_1).equals(code) ||
										context.getString(R.string.response_code_top_up_invalid_pin_2).equals(code)) {
									msg = context.getString(R.string.toast_invalid_pin);
								} else if (context.getString(R.string.response_code_top_up_unable_to_execute_1).equals(code) ||
										context.getString(R.string.response_code_top_up_unable_to_execute_2).equals(code)) {
									msg = context.getString(R.string.toast_system_error);
								}
							}

							// No toast is shown when the resulting message is null or empty.
							if(msg != null && !"".equals(msg))
								Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(topUpReceiver, new IntentFilter(getClass().getName()));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(topUpReceiver);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Shows at most one dialog: a call made while one exists is ignored, text included. The cancel
	 * listener clears the field, so after the user dismisses the dialog the next call can create a
	 * new one.
	 */
	protected void showInProgress(String text, boolean bIndeterminate, boolean bCancelable) {
		synchronized (this) {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(this);

				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						mProgressDialog = null;
					}
				});

				mProgressDialog.setMessage(text);
				mProgressDialog.setIndeterminate(bIndeterminate);
				mProgressDialog.setCancelable(bCancelable);
				mProgressDialog.show();
			}
		}
	}

	/**
	 * cancel() also fires the cancel listener, which clears the field; clearing it here as well
	 * covers both paths.
	 */
	protected void cancelInProgress() {
		synchronized (this) {
			if (mProgressDialog != null) {
				mProgressDialog.cancel();
				mProgressDialog = null;
			}
		}
	}
}
