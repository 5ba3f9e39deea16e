package com.gartevex.connect.fragments.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.gartevex.connect.utils.SipConstants;

/**
 * Dialog fragment for any errors or other notifications
 */
public class NoticeDialogFragment extends DialogFragment{

	private int mErrorCode;
	private String mUserBName;
	private String mErrorMessage;
	private NoticeDialogListener mListener;

	/** For the framework, which makes the fragment again from its arguments when the screen is recreated. */
	public NoticeDialogFragment() {
	}

	public NoticeDialogFragment(int errorCode, String userBName, String errorMessage, NoticeDialogListener listener) {
		Bundle args = new Bundle();
		args.putInt("error_code", errorCode);
		args.putString("user_b_name", userBName);
		args.putString("error_message", errorMessage);
		setArguments(args);
		mListener = listener;
	}

	/*
	 * The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks
	 */
	public interface NoticeDialogListener {
		public void onDialogPositiveClick(DialogFragment dialog, int requestCode);

		public void onDialogNegativeClick(DialogFragment dialog, int requestCode);
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		Dialog dialog = null;
		mErrorCode = getArguments().getInt("error_code");
		mUserBName = getArguments().getString("user_b_name");
		mErrorMessage = getArguments().getString("error_message");

		switch(mErrorCode) {
		case SipConstants.SIP_ERROR_CODE_IP_BLOCKED: // forbidden
			dialog = showAlertOnlyDialog(builder);
			break;
		case SipConstants.SIP_ERROR_CODE_TEMPORARILY_UNAVAILABLE: //temporarily unavailable (user offline)
			mErrorMessage = mUserBName + " is offline. ";
			dialog = showAlertOnlyDialog(builder);
			break;
		case SipConstants.SIP_ERROR_CODE_PAYMENT_REQUIRED: // payment required (no balance)
			mErrorMessage = "Not enough balance to call " + mUserBName + ". Please top up. ";
			dialog = showAlertOnlyDialog(builder);
			break;
		case SipConstants.SIP_ERROR_CODE_NOT_FOUND: // not found
			mErrorMessage = mUserBName + " was not found. ";
			dialog = showAlertOnlyDialog(builder);
			break;
		}

		// Create the AlertDialog object and return it
		return dialog;
	}

	private Dialog showAlertOnlyDialog(AlertDialog.Builder builder) {
		builder.setMessage(mErrorMessage)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(mListener != null)
					mListener.onDialogPositiveClick(NoticeDialogFragment.this, mErrorCode);
			}
		});
		return builder.create();
	}
}
