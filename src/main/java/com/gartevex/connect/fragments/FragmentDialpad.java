/*
 * Provides a phone dialpad screen whose keypad, delete, add-contact and call controls all go
 * through one click handler that picks an action from each view's integer tag and feeds synthetic
 * key events into the digits field. Attaching starts and binds a SIP service, and the binding
 * supplies the call manager that makeAudioCall uses. Detaching unbinds it. A tone generator is
 * created in onResume and released in onPause, guarded by a lock shared with playTone. A number
 * given before the view exists waits in tempNumber until populate copies it into the field.
 */
package com.gartevex.connect.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvitro.heyu.BabbleIMApplication;
import com.elvitro.heyu.R;
import com.elvitro.heyu.ViewPagerFragmentActivity;
import com.elvitro.heyu.activities.contacts.AsyncBuddyMatch;
import com.elvitro.heyu.services.BabbleIMService;
import com.elvitro.heyu.services.aidls.SIPServiceInterface;
import com.gartevex.connect.Engine;
import com.gartevex.connect.utils.ConnectUtils;
import com.gartevex.connect.utils.DialerUtils;

import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.NgnStringUtils;

/**
 * Implements the key, click, long-click and text listeners itself, so every control in the layout
 * reports back to this one instance.
 */
public class FragmentDialpad extends FragmentChild implements
		View.OnClickListener, View.OnKeyListener, TextWatcher, View.OnLongClickListener
{
	private static final String TAG = FragmentDialpad.class.getSimpleName();

	private EditText ETdigits;
	private TextView TVname;

	/**
	 * Pending number held when setNumber runs before ETdigits exists; reset to null once it is
	 * copied into the field, so it is applied at most once.
	 */
	private String tempNumber = null;

	public FragmentDialpad()
	{

	}

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);

		// service;
		Intent intent = new Intent(activity, BabbleIMService.class);
		// Starting the service as well as binding it keeps it running after onDetach unbinds; a
		// service that is only bound with BIND_AUTO_CREATE stops once its last client unbinds.
		activity.startService(intent); // make sure the service is started

		// bind the service
		intent.setAction(BabbleIMService.ACTION_SIP_SERVICE);
		// The connection fills mSipServiceManager asynchronously, so a call placed before
		// onServiceConnected finds it null and makeAudioCall shows a no-connection toast instead.
		activity.bindService(intent, mSipServiceConnection, Context.BIND_AUTO_CREATE);

		Log.d(TAG, "onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		Log.d(TAG, "onCreateView");
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.screen_tab_content_dialer, container, false);
		populate(view);
		return view;
	}

	/**
	 * Wires every control to this fragment: the digit buttons get the numbers 0 to 11 that onClick
	 * switches on, and add, delete and call get tags 17, 15 and 13.
	 */
	private void populate(LinearLayout parent)
	{
		ETdigits = (EditText) parent.findViewById(R.id.screen_dialpad_textview_number);
		// DialerKeyListener accepts only dialable characters, so keyPressed can pass raw key codes
		// without filtering them first.
		ETdigits.setKeyListener(DialerKeyListener.getInstance());
		ETdigits.setOnKeyListener(this);		
		ETdigits.setOnClickListener(this);
		ETdigits.setOnLongClickListener(this);
		ETdigits.addTextChangedListener(this);

		TVname = (TextView) parent.findViewById(R.id.screen_dialpad_textview_name);

		// Applies any number passed to setNumber before the view was built.
		populateNumberBox();

		// The numbers 0 to 11 line up with the onClick cases and with the ToneGenerator DTMF
		// constants, where 10 is TONE_DTMF_S for star and 11 is TONE_DTMF_P for pound.
		DialerUtils.setDialerTextButton(parent, R.id.screen_tab_dialer_button_0, "0", "+", 0, this);
		DialerUtils.setDialerTextButton(parent, R.id.screen_tab_dialer_button_1, "1", "", 1, this);
		DialerUtils.setDialerTextButton(parent, R.id.screen_tab_dialer_button_2, "2", "ABC", 2, this);
		DialerUtils.setDialerTextButton(parent, R.id.screen_tab_dialer_button_3, "3", "DEF", 3, this);
		DialerUtils.setDialerTextButton(parent, R.id.screen_tab_dialer_button_4, "4", "GHI", 4, this);
		DialerUtils.setDialerTextButton(parent, R.id.screen_tab_dialer_button_5, "5", "JKL", 5, this);
		DialerUtils.setDialerTextButton(parent, R.id.screen_tab_dialer_button_6, "6", "MNO", 6, this);
		DialerUtils.setDialerTextButton(parent, R.id.screen_tab_dialer_button_7, "7", "PQRS", 7, this);
		DialerUtils.setDialerTextButton(parent, R.id.screen_tab_dialer_button_8, "8", "TUV", 8, this);
		DialerUtils.setDialerTextButton(parent, R.id.screen_tab_dialer_button_9, "9", "WXYZ", 9, this);
		DialerUtils.setDialerTextButton(parent, R.id.screen_tab_dialer_button_star, "*", "", 10, this);
		DialerUtils.setDialerTextButton(parent, R.id.screen_tab_dialer_button_sharp, "#", "", 11, this);

		ImageButton BTNAdd = (ImageButton) parent.findViewById(R.id.screen_dialpad_button_add);
		BTNAdd.setTag(17);
		BTNAdd.setOnClickListener(this);
		// Delete gets both a click, which removes one character, and a long click, which clears
		// the whole field.
		parent.findViewById(R.id.screen_dialpad_button_delete).setTag(15);
		parent.findViewById(R.id.screen_dialpad_button_delete).setOnClickListener(this);
		parent.findViewById(R.id.screen_dialpad_button_delete).setOnLongClickListener(this);
		parent.findViewById(R.id.screen_dialpad_button_call).setTag(13);
		parent.findViewById(R.id.screen_dialpad_button_call).setOnClickListener(this);
		// A long press on zero inserts a plus sign through onLongClick.
		parent.findViewById(R.id.screen_tab_dialer_button_0).setOnLongClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated");
	}

	@Override
	public void onStart() 
	{
		super.onStart();
		Log.d(TAG, "onStart");
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		Log.d(TAG, "onResume");

		// Reads the system setting on every resume, so a change made while paused takes effect; a
		// missing setting counts as enabled because the default is 1.
		mDTMFToneEnabled = Settings.System.getInt(getActivity().getContentResolver(),
				Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
		synchronized(mToneGeneratorLock) 
		{
			if (mToneGenerator == null) 
			{
				try 
				{
					// Volume 60 is on ToneGenerator's 0 to 100 scale. Construction can throw
					// RuntimeException when audio is unavailable; the field then stays null and
					// playTone skips tones.
					mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);
					// let the volume keys control the stream the dial tones play on
					getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
				} 
				catch (RuntimeException e) 
				{
					Log.w(TAG, "Exception caught while creating local tone generator: " + e);
					mToneGenerator = null;
				}
			}
		}
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		Log.d(TAG, "onPause");

		// Frees the generator's native audio resources while the screen is hidden, under the same
		// lock playTone uses so a tone never starts on a released generator; onResume builds a new
		// one.
		synchronized(mToneGeneratorLock)
		{
			if (mToneGenerator != null)
			{ 
				mToneGenerator.release();
				mToneGenerator = null;
			}
		}

		// ETdigits stays null if the view was never created.
		if(ETdigits != null){
			ETdigits.clearFocus();			
		}
	}

	@Override
	public void onStop() 
	{
		super.onStop();

		Log.d(TAG, "onStop");
	}

	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		Log.d(TAG, "onDestroyView");
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	@Override
	public void onDetach() 
	{
		super.onDetach();
		Log.d(TAG, "onDetach");

		// Pairs with the bind in onAttach; the started service keeps running afterwards.
		getActivity().unbindService(mSipServiceConnection);
	}

	@Override
	public boolean onButtonClick(View view) 
	{
		// Reports that no button was handled here; this fragment's controls use onClick instead.
		return false;
	}

	@Override
	public void registerReceivers(Context context)
	{

	}

	@Override
	public void unregisterReceivers(Context context)
	{

	}

	@Override
	public void afterTextChanged(Editable editable)
	{
		// Hides the cursor once the field is emptied, for example by a long press on delete.
		if(isDigitsEmpty())
			ETdigits.setCursorVisible(false);
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) 
	{ 
	}

	@Override
	public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) 
	{ 
	}

	@Override
	public boolean onKey(View view, int i, KeyEvent keyEvent) 
	{
		boolean res = false;
		switch(view.getId())
		{
		case R.id.screen_dialpad_textview_number:
			// Enter is consumed on both press and release so the field does not also act on it,
			// but the call is placed only on ACTION_DOWN, so one press gives one call.
			if(i == KeyEvent.KEYCODE_ENTER)
			{
				if(keyEvent.getAction() == KeyEvent.ACTION_DOWN)
					makeAudioCall();
				res = true;
			}
			break;
		}
		return res;
	}

	@Override
	public void onClick(View view) 
	{
		switch(view.getId())
		{
		case R.id.screen_dialpad_textview_number:
			// Tapping the field shows the cursor only when there are digits to edit.
			if(!isDigitsEmpty())
				ETdigits.setCursorVisible(true);
			break;

		default:
			// Every other clickable view must carry an integer tag set in populate; the tag, not
			// the view id, picks the action.
			switch(Integer.parseInt(view.getTag().toString()))
			{
			case 18:
				FragmentActivity act = getActivity();
				if(act instanceof ViewPagerFragmentActivity)
				{
				}
				break;

			case 17:
				addToContacts();
				break;

			case 15:
				keyPressed(KeyEvent.KEYCODE_DEL);
				break;

			case 13:
				makeAudioCall();
				FragmentActivity activity = getActivity();
				if (activity instanceof ViewPagerFragmentActivity)
				{
				}

				break;

			// Each digit case plays the DTMF tone whose ToneGenerator constant equals the tag,
			// then inserts that character.
			case 0:
				playTone(0);
				keyPressed(KeyEvent.KEYCODE_0);
				break;
			case 1:
				playTone(1);
				keyPressed(KeyEvent.KEYCODE_1);
				break;
			case 2:
				playTone(2);
				keyPressed(KeyEvent.KEYCODE_2);
				break;
			case 3:
				playTone(3);
				keyPressed(KeyEvent.KEYCODE_3);
				break;
			case 4:
				playTone(4);
				keyPressed(KeyEvent.KEYCODE_4);
				break;
			case 5:
				playTone(5);
				keyPressed(KeyEvent.KEYCODE_5);
				break;
			case 6:
				playTone(6);
				keyPressed(KeyEvent.KEYCODE_6);
				break;
			case 7:
				playTone(7);
				keyPressed(KeyEvent.KEYCODE_7);
				break;
			case 8:
				playTone(8);
				keyPressed(KeyEvent.KEYCODE_8);
				break;
			case 9:
				playTone(9);
				keyPressed(KeyEvent.KEYCODE_9);
				break;
			case 10:
				playTone(10);
				keyPressed(KeyEvent.KEYCODE_STAR);
				break;
			case 11:
				playTone(11);
				keyPressed(KeyEvent.KEYCODE_POUND);
				break;
			}
			break;
		}
	}

	@Override
	public boolean onLongClick(View view)
	{
		boolean res = false;
		Editable digits = ETdigits.getText();
		switch(view.getId()){
		// Long-pressing delete clears all digits at once.
		case R.id.screen_dialpad_button_delete:
			digits.clear();
			ETdigits.setPressed(false);
			res = true;
			break;
		case R.id.screen_tab_dialer_button_0:
			keyPressed(KeyEvent.KEYCODE_PLUS);
			res = true;
			break;
		// Returning false lets the EditText's own long-click handling, such as text selection,
		// still run after the cursor is shown.
		case R.id.screen_dialpad_textview_number:
			ETdigits.setCursorVisible(true);
			res = false;
			break;
		}
		return res;
	}

	/**
	 * Cached from system settings in onResume; when false, playTone returns before touching audio.
	 */
	private boolean mDTMFToneEnabled;

	private ToneGenerator mToneGenerator;
	private final Object mToneGeneratorLock = new Object();

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Request code 0 is the contact insert started by addToContacts; after a save, and only
		// when the application holds a token, buddy matching runs again in the background.
		if(requestCode == 0)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				if(((BabbleIMApplication)getActivity().getApplicationContext()).getToken()!=null)
					new AsyncBuddyMatch(getActivity(), null, ((BabbleIMApplication)getActivity().getApplicationContext()).getBuddyMatchingApi()).execute();
			}
		}
	}

	private void addToContacts()
	{
		String number = ETdigits.getText().toString();

		// An empty field shows a toast instead of opening the contacts app.
		if(NgnStringUtils.isNullOrEmpty(number))
		{
			Toast.makeText(getActivity(), "Number is empty", Toast.LENGTH_LONG).show();
		}
		else
		{
			// ACTION_INSERT_OR_EDIT lets the user add the typed number to an existing contact or
			// create a new one with it.
			Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
			intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
			startActivityForResult(intent, 0);
		}
	}

	private void makeAudioCall()
	{
		Activity activity = getActivity();

		// Codec setup runs on every call request, including the dev-mode and empty-number branches
		// below.
		ConnectUtils.configureCodecforAudio(getActivity(), Engine.getInstance().getConfigurationService());

		boolean devMode = ConnectUtils.isDevMode(activity);

		/* Call interception for Dev Mode */
		String number = ETdigits.getText().toString();

		// Four outcomes: an empty field turns dev mode off or asks for a number; the dev-mode code
		// turns it on and opens the options menu; any other number while in dev mode only turns it
		// off without dialing; otherwise a real call is attempted.
		if(NgnStringUtils.isNullOrEmpty(number))
		{
			if (devMode)
			{
				ConnectUtils.setDevMode(getActivity(), false);
				if (activity instanceof ViewPagerFragmentActivity)
				{
				}

				Toast.makeText(activity, "Dev Mode Off", Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(getActivity(), R.string.toast_enter_valid_mobile, Toast.LENGTH_SHORT).show();
			}
		}
		else if (activity.getString(R.string.code_dev_mode).equals(number))
		{
			if (!devMode)
			{
				ConnectUtils.setDevMode(activity, true);
				if (activity instanceof ViewPagerFragmentActivity)
				{
				}

				Toast.makeText(activity, "Dev Mode On", Toast.LENGTH_SHORT).show();
			}
			// Open options menu
			if (activity instanceof ViewPagerFragmentActivity)
			{
				activity.openOptionsMenu();
			}
		}
		else if (devMode)
		{
			ConnectUtils.setDevMode(getActivity(), false);
			if (activity instanceof ViewPagerFragmentActivity)
			{
			}

			Toast.makeText(activity, "Dev Mode Off", Toast.LENGTH_SHORT).show();
		}
		else
		{
			// Asks the stock music player to pause before the call starts.
			Intent i = new Intent("com.android.music.musicservicecommand");
			i.putExtra("command", "pause");
			activity.sendBroadcast(i);
			INgnSipService mSipService = Engine.getInstance().getSipService();

			// A call needs both network access and a registered SIP stack; otherwise only a toast
			// is shown and the digits stay in the field.
			if (ConnectUtils.hasInternet(activity) && mSipService.isRegistered())
			{
				// forceIpToCs is false on every path, so makeCall always receives false.
				boolean forceIpToCs = false;

				if (activity instanceof ViewPagerFragmentActivity)
				{
					forceIpToCs = false;

				}
				else
				{
					forceIpToCs = false;
				}

				/* Rewrite local 812 numbers to international format */

				if(number.startsWith("0812") && number.length()==11){
					// Worked example: 08121234567 (11 characters) becomes +638121234567,
					// 8121234567 (10 characters) becomes the same, and 02812 followed by seven
					// digits (12 characters) becomes +632812 followed by them; other lengths pass
					// through unchanged.
					number = number.replaceFirst("0812", "+63812");
				}else if(number.startsWith("812") && number.length()==10){
					number = number.replaceFirst("812", "+63812");
				}else if(number.startsWith("02812") && number.length()==12){
					number = number.replaceFirst("02812", "+632812");
				}

				String newRemoteParty = ConnectUtils.getFormattedMobileNumber(number, "+63");
				if (mSipServiceManager == null)
				{
					Toast.makeText(activity, R.string.toast_no_data_connection, Toast.LENGTH_SHORT).show();
					return;
				}
				try 
				{
					mSipServiceManager.getSipCallsManager().makeCall(newRemoteParty, NgnMediaType.Audio.toString(), forceIpToCs);
				}
				catch (RemoteException ex) 
				{
					// A failed remote call is only logged; the field is still cleared below.
					ex.printStackTrace();
				}

				ETdigits.setText(NgnStringUtils.emptyValue());
			}
			else
			{
				Toast.makeText(activity, R.string.toast_no_data_connection, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private boolean isDigitsEmpty()
	{
		return ETdigits.length() == 0;
	}

	private void keyPressed(int keyCode)
	{
		// Feeds a synthetic ACTION_DOWN into the field, so the key listener inserts or deletes at
		// the current selection just as a hardware key would; KEYCODE_DEL removes the character
		// before the cursor.
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
		ETdigits.onKeyDown(keyCode, event);
		// if the cursor is at the end of the text we hide it.
		final int length = ETdigits.length();
		// The cursor is hidden only when the caret sits at the end with no selection; editing in
		// the middle of the text keeps it visible.
		if (length == ETdigits.getSelectionStart() && length == ETdigits.getSelectionEnd()) 
		{
			ETdigits.setCursorVisible(false);
		}
	}

	/**
	 * Safe to call before or after the view exists: the number is applied at once if ETdigits is
	 * set, otherwise when populate runs.
	 */
	public void setNumber(String number)
	{
		tempNumber = number;
		populateNumberBox();
	}

	private void populateNumberBox()
	{
		// A null or empty pending number leaves the field untouched; the selection at the end puts
		// the caret after the last digit.
		if(ETdigits != null && !NgnStringUtils.isNullOrEmpty(tempNumber))
		{
			ETdigits.setText(tempNumber);
			ETdigits.setSelection(tempNumber.length());
			tempNumber = null;
		}
	}

	private void playTone(int tone) {
		// Tones are skipped when dialing tones are off in settings or the ringer is silent or on
		// vibrate.
		if (!mDTMFToneEnabled) {
			return;
		}

		AudioManager audioManager =
				(AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();
		if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
				|| (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
			return;
		}

		// Each tone plays for 150 ms, and startTone stops any tone already playing, so fast taps
		// cut each other off instead of overlapping.
		synchronized (mToneGeneratorLock) {
			if (mToneGenerator == null) {
				Log.w(TAG, "playTone: mToneGenerator == null, tone: " + tone);
				return;
			}

			// Start the new tone (will stop any playing tone)
			mToneGenerator.startTone(tone, 150);
		} 
	}

	/* SIP Service Interface Variable*/
	private SIPServiceInterface mSipServiceManager;

	// SIP service connection
	ServiceConnection mSipServiceConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			Log.i(TAG, "onServiceConnected");
			// Stores the binder proxy that makeAudioCall uses, then starts SIP registration, which
			// is tried again each time the binding connects.
			mSipServiceManager = SIPServiceInterface.Stub.asInterface(service);
			ConnectUtils.doSipRegister(getActivity());
		}
	};
}
