/*
 * Shows one contact's details screen: name, photo and phone numbers, which the user steps through
 * with previous/next buttons. It offers SIP audio call, video call and chat when the shown number
 * is in the roster table, or a single call button otherwise. onCreate starts and binds the IM
 * service, whose SIP interface only arrives later in the connection callback, then populate reads
 * the launch extras. populateNumberView builds the number list and places numberIndex through
 * locateCurrentNumber, and the roster check then picks which button layout is visible. The static
 * showContact and showOnlineContact build the launching intent with the extras that populate
 * reads.
 */
package com.gartevex.connect.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvitro.heyu.BabbleBaseActivity;
import com.elvitro.heyu.ConversationActivity;
import com.elvitro.heyu.R;
import com.elvitro.heyu.services.BabbleIMService;
import com.elvitro.heyu.services.aidls.SIPServiceInterface;
import com.elvitro.heyu.services.constants.IMConstants;
import com.elvitro.heyu.utilities.UriPhotoLoader;
import com.gartevex.connect.Engine;
import com.gartevex.connect.utils.ConnectUtils;

import java.util.ArrayList;
import java.util.List;

import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.NgnStringUtils;

public class ActivityContactDetails extends BabbleBaseActivity implements View.OnClickListener{
	private static final String TAG = ActivityContactDetails.class.getCanonicalName();
	/**
	 * True when the shown number, formatted with "+63", is in the roster table; populate and
	 * repopulate set it and choose the visible layout from it.
	 */
	private boolean bIsRegistered = false;
	LinearLayout layoutRegistered, layoutNotRegistered;
	private String currentNumber;
	private Button numberNext, numberPrevious;
	/**
	 * Position of the shown number in numbers; the prev/next guards in onClick keep it between 0
	 * and numbers.size() - 1.
	 */
	private int numberIndex = 0;
	/**
	 * Null until populateNumberView fills it, either from the contact's stored numbers or from the
	 * single number extra.
	 */
	private List<String> numbers;
	private TextView tvNumber;
	private UriPhotoLoader uriPhotoLoader;
	/**
	 * These three keys are the intent extras written by showContact and showOnlineContact and read
	 * back in populate.
	 */
	public static final String KEY_CONTACT_ID = "contact id";
	public final static String KEY_NAME = "name";
	public final static String KEY_NUMBER = "phone_number";
	/**
	 * Null until onServiceConnected runs, so every call path checks it before use.
	 */
	private SIPServiceInterface mSipServiceManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_contacts_details);
		uriPhotoLoader  = new UriPhotoLoader(this);
		// Start the IM service and bind to its SIP interface
		Intent intent = new Intent(ActivityContactDetails.this, BabbleIMService.class);
		this.startService(intent);
		intent.setAction(BabbleIMService.ACTION_SIP_SERVICE);
		bindService(intent, mSipServiceConnection, Context.BIND_AUTO_CREATE);
		// populate runs before the binding completes, so a call pressed early finds
		// mSipServiceManager null and only gets the no-data toast.
		populate();
	}
	
	public static View addHeaderView(LayoutInflater inflater, String header){
		Log.d(TAG, "invoked addHeaderView");
		// Inflated with no parent, so the caller must add the returned view to its own container.
		TextView headerTV = (TextView) inflater.inflate(R.layout.details_header_item, null);
		headerTV.setText(header);
		return headerTV;
	}
	
	/**
	 * Unlike callNumber, the number is passed to makeCall unformatted, and nothing is tried again
	 * when the checks fail.
	 */
	private void videoCallNumber(String number){
		if (!NgnStringUtils.isNullOrEmpty(number)){
			ConnectUtils.configureCodecforVideo(this, Engine.getInstance().getConfigurationService());
			INgnSipService mSipService = Engine.getInstance().getSipService();
			if(ConnectUtils.hasInternet(this) && mSipService.isRegistered() && mSipServiceManager != null){
				try {
					mSipServiceManager.getSipCallsManager().makeCall(number, NgnMediaType.AudioVideo.toString(), false);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			else{
				Toast.makeText(this, R.string.toast_no_data_connection, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * A call needs internet, SIP registration and a bound service. When any of these is missing it
	 * asks for registration again, shows the no-data toast and, if useCs is true and the SIM is
	 * ready, dials through the phone app. Both onClick callers pass false.
	 */
	private void callNumber(String mobile, boolean useCs) {
		if (!NgnStringUtils.isNullOrEmpty(mobile)) {
			ConnectUtils.configureCodecforAudio(this, Engine.getInstance().getConfigurationService());
			INgnSipService mSipService = Engine.getInstance().getSipService();
			if (ConnectUtils.hasInternet(this) && mSipService.isRegistered() && mSipServiceManager != null) {
				String remoteParty = ConnectUtils.getFormattedMobileNumber(mobile, "+63");
				try {
					mSipServiceManager.getSipCallsManager().makeCall(remoteParty, NgnMediaType.Audio.toString(),useCs);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} 
			else {
				//Check again registration
				if(!mSipService.isRegistered()){
					// The toast below still shows even when registration is started here.
					ConnectUtils.doSipRegister(this);
				}
				Toast.makeText(this, R.string.toast_no_data_connection,Toast.LENGTH_SHORT).show();
				if(useCs){
					boolean simIsReady = ConnectUtils.simIsReady(this);
					if(simIsReady){
						String areaCode = "";
						mobile = ConnectUtils.getNumberWithPrefix(mobile, areaCode);
						startActivity(new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + mobile)));
					}
				}
			}
		}
	}

	private void sendSMSToNumber(String number){
		if(!NgnStringUtils.isNullOrEmpty(number)){
			
		}
	}
	
	private void sendXmppToNumber(String number) {
		if (!NgnStringUtils.isNullOrEmpty(number)) {
			Intent intent = new Intent(this, ConversationActivity.class);
			// The number shown has no host part; the chat is with that number's address on the chat
			// service, as the roster stores it.
			intent.putExtra("username", ConnectUtils.getFormattedMobileNumber(number, "+63") + IMConstants.IM_SUFFIX);
			startActivity(intent);
		}
	}

	/**
	 * Hands a mailto URI to whichever app handles ACTION_VIEW; a null or empty address does
	 * nothing.
	 */
	private void sendEmail(String email) {
		if (!NgnStringUtils.isNullOrEmpty(email)) {
			Intent toMail = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"+ email));
			startActivity(toMail);
		}
	}

	private void populate() {
		String currentContactId = getIntent().getStringExtra(KEY_CONTACT_ID);
		String name = getIntent().getStringExtra(KEY_NAME);
		currentNumber = getIntent().getStringExtra(KEY_NUMBER);

		ImageView profilePic = (ImageView) findViewById(R.id.screen_contacts_details_profile_imageview);
		// The photo is looked up by the raw number extra, before populateNumberView swaps
		// currentNumber for the listed form.
		uriPhotoLoader.DisplayImage(currentNumber, profilePic);

		TextView tvName = (TextView) findViewById(R.id.screen_contact_details_name);
		// The name is chosen in this order: the contact id's display name, then the name extra,
		// then an empty label.
		if (currentContactId != null) {
			name = ConnectUtils.getDisplayName(ActivityContactDetails.this, currentContactId);
			tvName.setText(name);
		} else if (name != null) {
			tvName.setText(name);
		} else {
			tvName.setText("");
		}

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		layoutRegistered = (LinearLayout) findViewById(R.id.screen_contacts_detail_layout_registered);
		layoutNotRegistered = (LinearLayout) findViewById(R.id.screen_contacts_detail_layout_non_registered);
		tvNumber = (TextView) findViewById(R.id.screen_contact_details_number);
		numberPrevious = (Button) findViewById(R.id.screen_contacts_details_button_number_prev);
		numberNext = (Button) findViewById(R.id.screen_contacts_details_button_number_next);
		numberPrevious.setOnClickListener(this);
		numberNext.setOnClickListener(this);
		
		// False only when there is neither a contact id nor a number, in which case the activity
		// is already finishing and no layout is wired.
		if (populateNumberView(currentContactId)) {
			// This uses the number shown, formatted as repopulate does before the same roster
			// check.
			bIsRegistered = ConnectUtils.isInRosterTable(this, currentNumber == null ? null : ConnectUtils.getFormattedMobileNumber(currentNumber, "+63"));
			if (bIsRegistered) {
				layoutRegistered.setVisibility(View.VISIBLE);
				layoutNotRegistered.setVisibility(View.GONE);
				Button btnCall = (Button) layoutRegistered.findViewById(R.id.screen_contacts_details_button_call);
				Button btnMsg = (Button) layoutRegistered.findViewById(R.id.screen_contacts_details_button_msg);
				Button btnVideoCall = (Button) layoutRegistered.findViewById(R.id.screen_contacts_details_button_video_call);
				btnCall.setOnClickListener(this);
				btnMsg.setOnClickListener(this);
				btnVideoCall.setOnClickListener(this);
			} else {
				layoutRegistered.setVisibility(View.GONE);
				layoutNotRegistered.setVisibility(View.VISIBLE);
				Button btnCall = (Button) layoutNotRegistered.findViewById(R.id.screen_contacts_details_button_regular_call);
				btnCall.setOnClickListener(this);
			}
		}
	}
	
	/**
	 * With a contact id, the list comes from the contact's numbers. Otherwise it holds only the
	 * number extra, and the screen closes if that is missing. For example, with numbers [A, B, C]
	 * and currentNumber matching B, numberIndex becomes 1, B is shown and both arrow buttons
	 * become visible.
	 */
	private boolean populateNumberView(String currentContactId) {
		tvNumber = (TextView) findViewById(R.id.screen_contact_details_number);
		numberPrevious = (Button) findViewById(R.id.screen_contacts_details_button_number_prev);
		numberNext = (Button) findViewById(R.id.screen_contacts_details_button_number_next);
		numberPrevious.setOnClickListener(this);
		numberNext.setOnClickListener(this);
		if (currentContactId != null) {
			numbers = ConnectUtils.getNumbersFromId(this, currentContactId);
		} 
		else {
			numbers = new ArrayList<String>();
			String tempNumber = getIntent().getStringExtra(KEY_NUMBER);
			if (tempNumber == null) {
				finish();
				return false;
			}
			numbers.add(tempNumber);
		}
		locateCurrentNumber();
		// An empty list leaves the number text unchanged and currentNumber as read from the
		// extras.
		if (numbers.size() > 0) {
			String num = numbers.get(numberIndex);
			if (num != null && num.contains("@")) {
				// Only the part before the "@" is shown, so "12345@host" displays as "12345".
				num = num.split("@")[0];
			}
			tvNumber.setText(num);
			currentNumber = num;
		}
		toggleNumberButtons();

		return true;
	}
	
	/**
	 * Runs after each prev/next step to recheck the roster for the new number and swap which
	 * button layout is visible.
	 */
	private void repopulate(String number){
		bIsRegistered = ConnectUtils.isInRosterTable(this, ConnectUtils.getFormattedMobileNumber(number, "+63"));
		if (bIsRegistered) {
			layoutRegistered.setVisibility(View.VISIBLE);
			layoutNotRegistered.setVisibility(View.GONE);
		}
		else{
			layoutRegistered.setVisibility(View.GONE);
			layoutNotRegistered.setVisibility(View.VISIBLE);
		}
	}
	
	ServiceConnection mSipServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG, "onServiceConnected");
			mSipServiceManager = SIPServiceInterface.Stub.asInterface(service);
			// Registration starts as soon as the binder arrives, so a later call has a chance to
			// find the SIP service registered.
			ConnectUtils.doSipRegister(ActivityContactDetails.this);
		}
	};

	@Override
	protected void onDestroy() {
		// Pairs with the bindService in onCreate.
		unbindService(mSipServiceConnection);
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.screen_contacts_details_button_number_prev:
			// At index 0 the press is ignored; the host part is stripped the same way
			// populateNumberView does.
			if (numberIndex != 0) {
				numberIndex--;
				currentNumber = numbers.get(numberIndex);
				if(currentNumber != null){
					if(currentNumber.contains("@")){
						currentNumber = currentNumber.split("@")[0];
					}
				}
				tvNumber.setText(currentNumber);
				toggleNumberButtons();
				repopulate(currentNumber);
			}
			break;
		case R.id.screen_contacts_details_button_number_next:
			// On the last index the press is ignored, which keeps numbers.get in range.
			if (numberIndex != numbers.size() - 1) {
				numberIndex++;
				currentNumber = numbers.get(numberIndex);
				if(currentNumber != null){
					if(currentNumber.contains("@")){
						currentNumber = currentNumber.split("@")[0];
					}
				}
				tvNumber.setText(currentNumber);
				toggleNumberButtons();
				repopulate(currentNumber);
			}
			break;
		// The registered and non-registered call buttons both place a SIP audio call with useCs
		// false.
		case R.id.screen_contacts_details_button_call:
			callNumber(currentNumber, false);
			break;
		case R.id.screen_contacts_details_button_video_call:
			videoCallNumber(currentNumber);
			break;
		case R.id.screen_contacts_details_button_msg:
			sendXmppToNumber(currentNumber);
			break;
		case R.id.screen_contacts_details_button_regular_call:
			callNumber(currentNumber, false);
			break;

		}
	}
	
	/**
	 * Finds currentNumber in numbers by comparing both sides in "+63" form, so differently written
	 * forms of the same number match. If nothing matches, or currentNumber is null, the index
	 * falls back to 0. For example, a number absent from [A, B] leaves numberIndex at 0 and A is
	 * shown.
	 */
	private void locateCurrentNumber() {
		int numbersCount = numbers.size();
		numberIndex = 0;
		while (currentNumber != null && numberIndex < numbersCount) {
			String number = ConnectUtils.getFormattedMobileNumber(currentNumber, "+63");
			String listedNumber = numbers.get(numberIndex);
			if (listedNumber != null && number != null
					&& number.equals(ConnectUtils.getFormattedMobileNumber(listedNumber, "+63"))) {
				return;
			}
			numberIndex++;
		}
		// Reached only when the loop ends without a match, resetting the index that the loop left
		// at numbersCount.
		numberIndex = 0;
	}
	
	/**
	 * The previous button is hidden on the first entry and the next button on the last, so a
	 * single number hides both. INVISIBLE keeps the space each button takes in the layout.
	 */
	private void toggleNumberButtons() {
		if (numberIndex != 0 && numbers.size() > 1) {
			numberPrevious.setVisibility(View.VISIBLE);
		} else {
			numberPrevious.setVisibility(View.INVISIBLE);
		}
		if (numberIndex != numbers.size() - 1 && numbers.size() > 1) {
			numberNext.setVisibility(View.VISIBLE);
		} else {
			numberNext.setVisibility(View.INVISIBLE);
		}
	}
	
	public static void showContact(Context context, String contactId, String mobile) {
		Intent intent;
		// A null, "" or "0" contact id counts as missing; a missing mobile as well means there is
		// nothing to show, so nothing starts.
		if(contactId == null || "".equals(contactId) || "0".equals(contactId)){
			if(mobile == null || "".equals(mobile)|| "0".equals(mobile)){
				return;
			}
			contactId = ConnectUtils.getContactId(context, mobile);
			if(contactId == null || "".equals(contactId) || "0".equals(contactId)){
				// No contact matches this mobile, so the screen opens with the number alone and
				// populateNumberView builds a one-entry list.
				intent =  new Intent(context, ActivityContactDetails.class);
				intent.putExtra(KEY_NUMBER, mobile);
				context.startActivity(intent);
				return;
			}
		}
		
		intent = new Intent(context, ActivityContactDetails.class);
		intent.putExtra(KEY_CONTACT_ID, contactId);
		// With a known contact, the number extra is the contact's local default mobile, which
		// locateCurrentNumber then finds in the contact's list.
		intent.putExtra(KEY_NUMBER, ConnectUtils.getLocalDefaultMobile(context,String.valueOf(contactId)));
		context.startActivity(intent);
	}
	
	public static void showOnlineContact(Context context, String msisdn, String name){
		// No contact id is passed, so populate shows the given name and the single msisdn.
		Intent intent = new Intent(context, ActivityContactDetails.class);
		intent.putExtra(KEY_NAME, name);
		intent.putExtra(KEY_NUMBER, msisdn);
		context.startActivity(intent);
	}
}
