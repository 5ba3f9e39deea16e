/*
 * Static helpers for a SIP calling and messaging client. They read and write a single profile row
 * through a content provider, and keep login, fallback and codec flags in two SharedPreferences
 * files. They push identity, network and codec settings into the NGN engine's configuration
 * service and register or unregister the SIP stack, and they convert mobile numbers between the
 * +63, 63, 0 and bare ten-digit forms. doSipRegister relies on hasInternet, isSignedOut,
 * getNVSCredentials and hasCustomSipLogin, and it calls saveSettings before register so the engine
 * holds current identity values when it registers. Multipart text messages are kept as one history
 * row whose parts are joined by DELIMITER, with "null" standing for parts not yet received, and
 * getAssembledMessage turns that row back into readable text.
 */
package com.gartevex.connect.utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;

import com.elvitro.heyu.dao.RosterDAO;
import com.elvitro.heyu.provider.RosterProvider;
import com.elvitro.heyu.services.aidls.SIPServiceInterface;
import com.gartevex.connect.Engine;
import com.gartevex.connect.data.HistoryModel;
import com.gartevex.connect.data.ProfileModel;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.model.NgnHistoryEvent;
import org.fenvavia.ngn.model.NgnHistorySMSEvent;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.sip.NgnMessagingSession;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.ngn.utils.NgnPredicate;
import org.fenvavia.ngn.utils.NgnStringUtils;
import org.fenvavia.ngn.utils.NgnUriUtils;
import org.fenvavia.tinyWRAP.SipStack;
import org.fenvavia.tinyWRAP.tdav_codec_id_t;

/**
 * Has no instance state; every member is static, so shared data lives only in the content
 * providers, the preferences files and the engine singleton.
 */
public class ConnectUtils {
	
	/**
	 * Log tag used by most of the methods here; a few use their own literal tags instead.
	 */
	private static String TAG = ConnectUtils.class.getCanonicalName();
	/**
	 * Preference key for the developer-mode flag, stored in LOGIN_PREFERENCES.
	 */
	private static final String DEV_MODE = "dev_mode";

	/**
	 * True only when the first profile row has a fet_no value that is neither null nor empty; a
	 * missing row, a null cursor or an empty value all give false.
	 */
	public static boolean hasMin(Context context) {
		String minNo = "";
		Cursor cursor = context.getContentResolver().query(ProfileModel.CONTENT_URI, new String[] {"fet_no"}, null, null, null);
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				minNo = cursor.getString(cursor.getColumnIndex("fet_no"));
			}
			cursor.close();
		}
		if(minNo == null || "".equals(minNo)) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Reads this package's own ApplicationInfo flags and tests the FLAG_DEBUGGABLE bit; if the
	 * package lookup fails, it returns false.
	 */
	public static boolean isDebuggable(Context context) {
        
        boolean debuggable = false;
         
        try
        {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            int flags = pinfo.applicationInfo.flags;
            if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) 
           {
            debuggable =  true;
           }
        }
        catch(PackageManager.NameNotFoundException e)
        {
        	e.printStackTrace();
        }
        return debuggable;
    }
	
	/**
	 * Brings the engine to a state that matches connectivity: it unregisters when offline and
	 * registers when online, not yet registered and not signed out. The result is true unless
	 * register itself returns false, so "no internet", "already registered", "signed out" and "no
	 * credentials" all return true.
	 */
	public static boolean doSipRegister(Context context) {
		boolean result = true;
		NgnEngine engine = Engine.getInstance();
		
		// Autostart is set before start so that the engine comes up with that option enabled.
		engine.getConfigurationService().putBoolean(
				NgnConfigurationEntry.GENERAL_AUTOSTART, true);
		if (!engine.isStarted()) {
			Log.d("CHECKCONNECTION", "engine is not started");
			engine.start();
		} else {
			Log.d("CHECKCONNECTION", "engine is already started");
		}
		INgnSipService mSipService = engine.getSipService();
		
		// With no Wi-Fi, mobile or active connection, the stack is unregistered and result stays
		// true.
		if(!hasInternet(context)) {
			// if not connected, unregister
			mSipService.unRegister();
		} else {
			Log.d("CHECKCONNECTION", "checking register status");
			if (!mSipService.isRegistered()) {
				// force register if only not registered
				if(!isSignedOut(context)) {
					Log.d("CHECKCONNECTION", "force register, not registered");
					INgnConfigurationService mConfigurationService = engine.getConfigurationService();
					Bundle bundle = getNVSCredentials(context);
					String nvs_username = bundle.getString("nvs_username");
					String nvs_password = bundle.getString("nvs_password");
					boolean hasCustomSipLogin = hasCustomSipLogin(context);
					// Stored credentials win over a custom login: when both username and password
					// are non-empty, the custom flag is cleared and persisted, so later calls to
					// hasCustomSipLogin also return false.
					if (!(nvs_username == null || "".equals(
							nvs_username)) && !(nvs_password == null
							|| "".equals(nvs_password))) {
						hasCustomSipLogin = false;
						setLoginUseCustom(context, hasCustomSipLogin);
					}
					
					// Registration needs either both stored credentials or the custom-login flag;
					// with neither, nothing is written and true is returned.
					if (!(nvs_username == null || "".equals(
							nvs_username)) && !(nvs_password == null
							|| "".equals(nvs_password)) || hasCustomSipLogin) {
						// saveSettings must run before register, because register uses whatever
						// identity the configuration service holds at that moment.
						saveSettings(context, mConfigurationService, nvs_username, nvs_password, hasCustomSipLogin);
						Log.d("CHECKCONNECTION", "force register, not registered, do register");
						result = mSipService.register(context);
					}
				}
			} else {
				Log.d("CHECKCONNECTION", "already registered");
			}
		}
		return result;
	}
	
	/**
	 * Makes sure the engine is started, with the same autostart setting, and then unregisters
	 * unconditionally, with no connectivity or sign-out checks.
	 */
	public static void doSipUnRegister() {
		NgnEngine engine = Engine.getInstance();
		
		engine.getConfigurationService().putBoolean(
				NgnConfigurationEntry.GENERAL_AUTOSTART, true);
		if (!engine.isStarted()) {
			Log.d(TAG, "engine is not started");
			engine.start();
		} else {
			Log.d(TAG, "engine is already started");
		}
		INgnSipService mSipService = engine.getSipService();
		mSipService.unRegister();
	}
	
	/**
	 * Country prefix used in number formatting; its form without "+" (substring(1)) is also
	 * matched.
	 */
	public static final String DEFAULT_PREFIX = "+63";
	public static final String DEFAULT_SIP_PREFIX = "sip:";
	/**
	 * saveSettings builds the public identity as DEFAULT_SIP_PREFIX + username +
	 * DEFAULT_DOMAIN_SUFFIX and uses DEFAULT_REALM as the network realm.
	 */
	public static final String DEFAULT_DOMAIN_SUFFIX = "@sip.example";
	public static final String DEFAULT_REALM = "sip.example";
	
	// change proxy in production
	private static final boolean bUseProduction = true;
	public static final String DEFAULT_PROXY_STAGING = "203.0.113.10"; 
	public static final String DEFAULT_PROXY_PROD = "proxy.sip.example";
	public static final String DEFAULT_PROXY = bUseProduction ? DEFAULT_PROXY_PROD : DEFAULT_PROXY_PROD;
	
	/**
	 * Prepends a dial prefix after turning known mobile forms into the local 0-form; when the
	 * prefix has no characters besides spaces, remoteParty is returned exactly as given, spaces
	 * included.
	 */
	public static String getNumberWithPrefix(String remoteParty, String prefix) {
		prefix = prefix.replaceAll(" ", "");
		if(prefix.length() > 0) {
			remoteParty = remoteParty.replaceAll(" ", "");
			
			// For example, "+639123456789" (13 characters) or "639123456789" (12) becomes "0" plus
			// its last ten digits, "09123456789".
			if(remoteParty.startsWith(DEFAULT_PREFIX + "9") && remoteParty.length() == 13 ||
					remoteParty.startsWith((DEFAULT_PREFIX + "9").substring(1)) && remoteParty.length() == 12) {
				remoteParty = "0" + remoteParty.substring(remoteParty.length() - 10);
			}
			
			// A bare ten-digit number such as "9123456789" also gains a leading 0; any other shape
			// passes through and only receives the prefix, e.g. with prefix "00" the result is
			// "0009123456789".
			if(remoteParty.startsWith("9") && remoteParty.length() == 10) {
				remoteParty = "0" + remoteParty;
			}
			
			remoteParty = prefix + remoteParty;
		}
		return remoteParty;
	}
	
	/**
	 * Rewrites the three known mobile forms to prefix plus the last ten digits and leaves all
	 * other input unchanged, apart from removed spaces; a null remoteParty throws.
	 */
	public static String getFormattedMobileNumber(String remoteParty, String prefix) {
		remoteParty = remoteParty.replaceAll(" ", "");
		// "+639123456789", "639123456789" and "09123456789" all become prefix + "9123456789", so
		// prefix "0" yields "09123456789" and DEFAULT_PREFIX yields "+639123456789".
		if(remoteParty.startsWith(DEFAULT_PREFIX + "9") && remoteParty.length() == 13 ||
				remoteParty.startsWith((DEFAULT_PREFIX + "9").substring(1)) && remoteParty.length() == 12 || 
					remoteParty.startsWith("09") && remoteParty.length() == 11) {
			remoteParty = prefix + remoteParty.substring(remoteParty.length() - 10);
		}
		return remoteParty;
	}
	
	/**
	 * Counts as logged in when any one of three holds: a non-empty connect_token, both NVS
	 * username and password non-empty, or the custom SIP login flag in preferences.
	 */
	public static boolean isLoggedIn(Context context) {
		String connectToken = "";
		String nvsUsername = "";
		String nvsPassword = "";
		
		Cursor cursor = context.getContentResolver().query(ProfileModel.CONTENT_URI, new String[] {"connect_token",
				"nvs_username", "nvs_password"}, null, null, null);
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				connectToken = cursor.getString(cursor.getColumnIndex("connect_token")); 
				nvsUsername = cursor.getString(cursor.getColumnIndex("nvs_username")); 
				nvsPassword = cursor.getString(cursor.getColumnIndex("nvs_password")); 
			}
			cursor.close();
		}
		
		boolean hasToken = (connectToken != null && !"".equals(connectToken));
		boolean isNvsRegistered = (nvsUsername != null && !"".equals(nvsUsername)) && (nvsPassword != null && !"".equals(nvsPassword));
		boolean hasCustomIdentity = hasCustomSipLogin(context);
		
		return hasToken || isNvsRegistered || hasCustomIdentity;
	}
	
	/**
	 * Returns fet_no from the first profile row, "" when there is no row or no cursor, and null
	 * when the stored column itself is null.
	 */
	public static String getMin(Context context) {
		String minNo = "";
		Cursor cursor = context.getContentResolver().query(ProfileModel.CONTENT_URI, new String[] {"fet_no"}, null, null, null);
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				minNo = cursor.getString(cursor.getColumnIndex("fet_no"));
			}
			cursor.close();
		}
		return minNo;
	}
	
	/**
	 * Same single-row read as getMin, for connect_vcode.
	 */
	public static String getVCode(Context context) {
		String connectVCode = "";
		Cursor cursor = context.getContentResolver().query(ProfileModel.CONTENT_URI, new String[] {"connect_vcode"}, null, null, null);
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				connectVCode = cursor.getString(cursor.getColumnIndex("connect_vcode"));
			}
			cursor.close();
		}
		return connectVCode;
	}
	
	/**
	 * Checks the Wi-Fi network, then the mobile network, then the active network, and stops at the
	 * first one reported connected; all three absent or disconnected gives false.
	 */
	public static boolean hasInternet(Context context) {
		 ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		 boolean hasConnection = false;
		 NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		 if(wifiNetwork != null && wifiNetwork.isConnected()) {
			 hasConnection = true;
		 } else {
			 NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			 if(mobileNetwork != null && mobileNetwork.isConnected()) {
				 hasConnection = true;
			 } else {
				 NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				 if(activeNetwork != null && activeNetwork.isConnected()) {
					 hasConnection = true;
				 }
			 }
		 }
		 
		 return hasConnection;
	}
	
	/**
	 * Writes to the single profile row identified by minNo. Each argument that is null, empty or
	 * the literal string "null" is skipped, so a partial update never blanks existing columns.
	 */
	public static void saveProfile(Context context, String minNo, String password, String connectVCode, String connectPassword, String connectToken, String nvsUsername, String nvsPassword,
			String callAlloc, String callExpiry, String textAlloc, String textExpiry, String deltaCallAlloc, String deltaTextAlloc) {
		
		ContentValues values = new ContentValues();
		// Without a usable minNo, the method does nothing at all.
		if(minNo != null && !"".equals(minNo) && !minNo.equals("null")) {
			if(password != null && !"".equals(password) && !"null".equals(password)) values.put("connect_password", password);
			if(connectVCode != null && !"".equals(connectVCode) && !"null".equals(connectVCode)) values.put("connect_vcode", connectVCode);
			// password and connectPassword both target connect_password; when both are usable,
			// connectPassword is put later and overwrites password.
			if(connectPassword != null && !"".equals(connectPassword) && !"null".equals(connectPassword)) values.put("connect_password", connectPassword);
			if(connectToken != null && !"".equals(connectToken) && !"null".equals(connectToken)) values.put("connect_token", connectToken);
			if(nvsUsername != null && !"".equals(nvsUsername) && !"null".equals(nvsUsername)) values.put("nvs_username", nvsUsername);
			if(nvsPassword != null && !"".equals(nvsPassword) && !"null".equals(nvsPassword)) values.put("nvs_password", nvsPassword);
			if(callAlloc != null && !"".equals(callAlloc) && !"null".equals(callAlloc)) values.put("call_aloc", callAlloc);
			if(callExpiry != null && !"".equals(callExpiry) && !"null".equals(callExpiry)) values.put("call_expiry", callExpiry);
			if(textAlloc != null && !"".equals(textAlloc) && !"null".equals(textAlloc)) values.put("text_aloc", textAlloc);
			if(textExpiry != null && !"".equals(textExpiry) && !"null".equals(textExpiry)) values.put("text_expiry", textExpiry);
			// The two delta allocation arguments are stored under the delta_*_expiry columns,
			// which getNewBucket reads back.
			if(deltaCallAlloc != null && !"".equals(deltaCallAlloc) && !"null".equals(deltaCallAlloc)) values.put("delta_call_expiry", deltaCallAlloc);
			if(deltaTextAlloc != null && !"".equals(deltaTextAlloc) && !"null".equals(deltaTextAlloc)) values.put("delta_text_expiry", deltaTextAlloc);
			
			try {
				Log.d(TAG, "updating profile = " + minNo);
				boolean doUpdate = false;
				// With nothing to write, the update is skipped and the row is recreated holding
				// only fet_no; otherwise a zero-row update means no row for this minNo exists yet.
				if(values.size() == 0) {
					doUpdate = true;
				} else {
					int rows = context.getContentResolver().update(ProfileModel.CONTENT_URI, values, "fet_no = ?", new String[] {minNo});
					if(rows == 0) {
						doUpdate = true;	
					} else {
						doUpdate = false;
					}
				}
				
				if(doUpdate) {
					Log.d(TAG, "inserting profile = " + minNo);
					values.put("fet_no", minNo);
					// Every profile row is deleted before the insert, so the table keeps at most
					// one profile, and a profile under a different fet_no is replaced, not kept
					// alongside.
					context.getContentResolver().delete(ProfileModel.CONTENT_URI, null, null);
					context.getContentResolver().insert(ProfileModel.CONTENT_URI, values);
				}
			} catch(Exception e) {
				Log.d(TAG, e.getMessage() + "");
			}
		}
	}
	
	/**
	 * Builds "minNo:currentTimeMillis" and hashes it with encodeSHA, so each call returns a
	 * different value even for the same minNo.
	 */
	public static String getPassword(Context context, String minNo) {
		
		TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		         
		long timestamp = System.currentTimeMillis();
		String key = "<salt>";
		String pin = minNo + ":" + timestamp;
		String shaPin = encodeSHA(pin, key);
		return shaPin;
	}
	
	/**
	 * Appends key to pin and returns the SHA-256 digest of the result as 64 lowercase hex
	 * characters; the bytes come from String.getBytes, so the platform default charset applies.
	 */
	public static String encodeSHA(String pin, String key) {
		
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-256");
			pin += key;
			md.update(pin.getBytes());
			byte byteData[] = md.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1) drops the first,
				// zero-padding each byte: 0x0a becomes 0x10a, "10a", then "0a".
				sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16)
						.substring(1));
			}
			pin = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	
		return pin;
	}
	
	/**
	 * Returns nvs_username and nvs_password from the first profile row, as "" when no row exists;
	 * a null column stays null in the bundle, which callers check for.
	 */
	public static Bundle getNVSCredentials(Context context) {
		Bundle bundle = new Bundle();
		
		String nvsUsername = "";
		String nvsPassword = "";
		
		Cursor cursor = context.getContentResolver().query(ProfileModel.CONTENT_URI, new String [] {"nvs_username", "nvs_password"}, null, null, null);
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				nvsUsername = cursor.getString(cursor.getColumnIndex("nvs_username"));
				nvsPassword = cursor.getString(cursor.getColumnIndex("nvs_password"));
			} 
			cursor.close();
		}
		
		bundle.putString("nvs_username", nvsUsername);
		bundle.putString("nvs_password", nvsPassword);
		
		return bundle;
	}
	
	/**
	 * Same pattern for fet_no and connect_password, under keys matching the column names.
	 */
	public static Bundle getConnectCredentials(Context context) {
		Bundle bundle = new Bundle();
		
		String fetNo = "";
		String connectPassword = "";
		
		Cursor cursor = context.getContentResolver().query(ProfileModel.CONTENT_URI, new String [] {"fet_no", "connect_password"}, null, null, null);
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				fetNo = cursor.getString(cursor.getColumnIndex("fet_no"));
				connectPassword = cursor.getString(cursor.getColumnIndex("connect_password"));
			} 
			cursor.close();
		}
		
		bundle.putString("fet_no", fetNo);
		bundle.putString("connect_password", connectPassword);
		
		return bundle;
	}
	
	/**
	 * Reads the delta expiry columns that saveProfile fills from its delta allocation arguments;
	 * both default to "" when no row exists.
	 */
	public static Bundle getNewBucket(Context context) {
		Bundle bundle = new Bundle();
		
		String callExpiry = "";
		String textExpiry = "";

		Cursor cursor = context.getContentResolver().query(ProfileModel.CONTENT_URI, new String [] {"delta_call_expiry", "delta_text_expiry"}, null, null, null);
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				callExpiry = cursor.getString(cursor.getColumnIndex("delta_call_expiry"));
				textExpiry = cursor.getString(cursor.getColumnIndex("delta_text_expiry"));
			}
			cursor.close();
		}
		
		bundle.putString("delta_call_expiry", callExpiry);
		bundle.putString("delta_text_expiry", textExpiry);
		
		return bundle;
	}
	
	/**
	 * Returns the NVS username with the call and text allocation and expiry columns, keyed by
	 * their column names, with "" for each when no profile row exists.
	 */
	public static Bundle getBucket(Context context) {
		Bundle bundle = new Bundle();
		
		String nvsUsername = "";
		String callAlloc = "";
		String callExpiry = "";
		String textAlloc = "";
		String textExpiry = "";

		Cursor cursor = context.getContentResolver().query(ProfileModel.CONTENT_URI, new String [] {"nvs_username",
				"call_aloc",
				"call_expiry",
				"text_aloc",
				"text_expiry"}, null, null, null);
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				nvsUsername = cursor.getString(cursor.getColumnIndex("nvs_username"));
				callAlloc = cursor.getString(cursor.getColumnIndex("call_aloc"));
				callExpiry = cursor.getString(cursor.getColumnIndex("call_expiry"));
				textAlloc = cursor.getString(cursor.getColumnIndex("text_aloc"));
				textExpiry = cursor.getString(cursor.getColumnIndex("text_expiry"));
				Log.d(TAG, "username = " + nvsUsername + ", callAlloc = " + callAlloc + ", textAlloc = " + textAlloc);
			}
			cursor.close();
		}
		
		bundle.putString("nvs_username", nvsUsername);
		bundle.putString("call_aloc", callAlloc);
		bundle.putString("call_expiry", callExpiry);
		bundle.putString("text_aloc", textAlloc);
		bundle.putString("text_expiry", textExpiry);
		
		return bundle;
	}
	
	/**
	 * Looks up a contact's phone numbers in the contacts Data table, one query restricted to
	 * primary numbers and one over all of them, and returns the chosen number in DEFAULT_PREFIX
	 * form, or "" when neither query finds a row.
	 */
	public static String getLocalDefaultMobile(Context context, String contactId) {
		Log.d(TAG, "invoked getDefaultMobile, contactId = " + contactId);
		String defaultMobile = "";
		
		Cursor cursor = context.getContentResolver().query(
				Data.CONTENT_URI,
				NUMBER, "mimetype= '" + Phone.CONTENT_ITEM_TYPE + "' AND " + Phone.IS_PRIMARY + " = 1 AND "
						+ Phone.CONTACT_ID + " = ?",
				new String[] { contactId },
				Phone.TYPE + " COLLATE LOCALIZED ASC");
		
		Cursor secondaryCursor = context.getContentResolver().query(
				Data.CONTENT_URI,
				NUMBER, "mimetype= '" + Phone.CONTENT_ITEM_TYPE + "' AND "
						+ Phone.CONTACT_ID + " = ?",
				new String[] { contactId },
				Phone.TYPE + " COLLATE LOCALIZED ASC");

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				defaultMobile = cursor.getString(cursor
						.getColumnIndex(Phone.NUMBER));
				Log.d(TAG, "at getDefaultMobile, returning mobileNumber = " + defaultMobile);
			}
			cursor.close();
		}
		
		if(secondaryCursor != null) {
			if(secondaryCursor.moveToFirst()) {
				defaultMobile = secondaryCursor.getString(secondaryCursor.getColumnIndex(Phone.NUMBER));
			}
			secondaryCursor.close();
		}

		Log.d(TAG, "at getDefaultMobile, returning mobileNumber = " + defaultMobile);
		return getFormattedMobileNumber(defaultMobile.replaceAll(" ", ""), DEFAULT_PREFIX);
	}
	
	/**
	 * Extracts the user part of a URI such as "sip:09123456789@host", i.e. the text between the
	 * first ":" and the first "@".
	 */
	public static String getNumberFromURI(String myUri, String prefix) {
		String remoteParty = myUri;
		
		try {
			int indexOfColon = myUri.indexOf(":");
			int indexOfAt = myUri.indexOf("@");
		
			// If there is no "@", or it comes before the colon, substring throws and the catch
			// returns the whole URI unchanged.
			remoteParty = myUri.substring(indexOfColon+1, indexOfAt);
							
			// Only parts longer than ten characters are reformatted; "09123456789" (11) becomes
			// prefix + "9123456789", while a ten-digit "9123456789" is returned as is.
			if(remoteParty.length() > 10) {
				remoteParty = getFormattedMobileNumber(remoteParty, prefix);          
			}
		} catch(Exception e) {
			
		}
		
		return remoteParty;
	}
	
	/**
	 * Phone projection shared by the contact number queries here; they read NUMBER and CONTACT_ID
	 * from it.
	 */
	private final static String[] NUMBER = new String[] {
		Phone.NUMBER, Phone.TYPE, Phone.CONTACT_ID, Phone.IS_PRIMARY };
	/**
	 * Email projection used by getEmailsFromId.
	 */
	public static final String[] EMAIL = new String[] {
			Email.DATA, Email.TYPE, Email.CONTACT_ID, Email.IS_PRIMARY };
    /**
     * Separator between the parts of a stored multipart message and between the items of a list
     * packed into one string; String.split treats it as a regular expression.
     */
    public static final String DELIMITER = "\u034B\u0488";
    /**
     * Returned by getDisplayName when no usable name exists; getDisplayNameFromNumber compares
     * against it to fall back to the number.
     */
    public static final String UNKNOWN = "(Unknown)";
    
	/**
	 * Returns the contact ids of every phone row whose number contains the input without its first
	 * character, so "09123456789" matches "%9123456789%" and also stored "+639123456789"; inputs
	 * that are blank or one character long give an empty list.
	 */
	public static List<String> getContactIds(Context context, String number) {
		ArrayList<String> numbers = new ArrayList<String>();
		String remoteParty = number;
		if(remoteParty.trim().length() > 0) {
			Log.d(TAG, "substring = " + remoteParty.substring(1));
			if(remoteParty.trim().length() > 1) {
				// Dropping the first character lets a 0-form input also match numbers stored with
				// the country prefix, at the cost of loose substring matches.
				remoteParty = number.substring(1);
				Cursor cursor = context.getContentResolver().query(
						Phone.CONTENT_URI,
						NUMBER,
						Phone.MIMETYPE + " = '" + Phone.CONTENT_ITEM_TYPE + "' AND " + Phone.NUMBER + " LIKE ?", new String[] { "%" + remoteParty + "%" },
						Phone.TYPE + " COLLATE LOCALIZED ASC");
						
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						Log.d(TAG, "number found");
						do {
							String id = cursor.getString(cursor
									.getColumnIndex(Phone.CONTACT_ID));
							numbers.add(id);
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
			}
		}
		
		
		return numbers;
	}
	
	/**
	 * Normalises the address to the 0-form and asks the PhoneLookup filter for it; it returns the
	 * first matching contact _ID, or null when nothing matches or the query yields no cursor.
	 */
	public static String getContactId(Context context, String sipAddress) {
		String username = getFormattedMobileNumber(sipAddress, "0");
		
		Uri lookupUri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(username));
		String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup._ID,
				ContactsContract.PhoneLookup.DISPLAY_NAME };
		
		String mId = null;
		Cursor cur = context.getContentResolver().query(lookupUri,mPhoneNumberProjection, null, null, null);
		try {
		    if (cur != null) {
		        if(cur.getCount() > 0)    {
		        	cur.moveToNext();
		        	mId = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup._ID));
		        }
		    } else {
		        return null;
		    }
		} finally {
		    if (cur != null)
		        cur.close();
		}
		return mId;
	}
	
	/**
	 * Queries the contact by id and returns its display name; UNKNOWN is returned for no row, a
	 * null cursor, or a null, empty or "null" name.
	 */
	public static String getDisplayName(Context context, String contactId) {
		String name = UNKNOWN;
		Cursor c = context.getContentResolver().query(Uri.withAppendedPath(Contacts.CONTENT_URI, contactId),
	                new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.IN_VISIBLE_GROUP }, null, null, null);
		if(c != null) {
			if(c.moveToFirst()) {
				name = c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME));
			}
			c.close();
			
			if(name == null || "null".equals(name)|| "".equals(name)) {
				name = UNKNOWN;
			}
		}
        
        return name;
	}
	
	/**
	 * Does nothing unless the SIP stack is registered. The four-character 0-form prefix of minNo
	 * chooses a code, and only code 1 leads to a text message, sent over a short-lived outgoing
	 * messaging session.
	 */
	public static void sendCheckBalanceSMS(INgnSipService mSipService, String minNo) {
		if(mSipService.isRegistered()) {
			String formattedMobileNo = getFormattedMobileNumber(minNo, "0");
			// substring(0, 4) needs at least four characters in the formatted number; a shorter
			// minNo throws here.
			Log.d(TAG, "at send SMS, is registered, verifying prefix = " + formattedMobileNo.substring(0,  4));
			int TELECOM = getTelecom(formattedMobileNo.substring(0,  4));
			Log.d(TAG, "at send SMS, telecom = " + TELECOM);
			if(TELECOM != NOT_SUPPORTED) {
				String message = getMessageByTelecom(TELECOM);
				String target = getRemotePartyByTelecom(TELECOM);
				Log.d(TAG, "at send SMS, telecom supported, message = " + message + ", target = " + target);
				
				// The short target number is turned into a full SIP URI before the session is
				// created.
				String remoteParty = NgnUriUtils.makeValidSipUri(target);
				NgnMessagingSession imSession = NgnMessagingSession
						.createOutgoingSession(mSipService.getSipStack(), remoteParty);
				if(imSession.sendTextMessage(message)) {
					Log.d(TAG, "balance inquiry message sent");
				} else {
					Log.d(TAG, "balance inquiry message not sent");
				}
				// The session is released whether or not the send succeeded.
				NgnMessagingSession.releaseSession(imSession);
			}
		}
	}
	
	/**
	 * Byte limits for the estimated decoded photo size; the estimate is width times height times
	 * SAMPLE_SIZE_BASE.
	 */
	public static final int MAX_SIZE_IN_BYTES_HIGH_RES = 500000;
	public static final int MAX_SIZE_IN_BYTES_LOW_RES = 100000;
	public static final int SAMPLE_SIZE_BASE = 2;
	/**
	 * Decodes the contact's photo at the smallest power-of-two downsampling whose estimated size
	 * fits the chosen limit. It returns null for a null or empty id, and a non-numeric id throws
	 * NumberFormatException from Long.parseLong.
	 */
	public static Bitmap getPhotoFromLocal(Context context, 
			String contactId, boolean isHiRes) {
		Bitmap bitmap = null;
		if(contactId != null && !"".equals(contactId)) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inTempStorage = new byte[16*1024];
			// With inJustDecodeBounds set, only outWidth and outHeight are filled, at the current
			// inSampleSize, so each loop pass measures without allocating pixels.
			options.inJustDecodeBounds = true;
			int maxBytesSize = isHiRes ? MAX_SIZE_IN_BYTES_HIGH_RES
					: MAX_SIZE_IN_BYTES_LOW_RES;
			int exponent = 0;
			options.inSampleSize = (int) Math.pow(SAMPLE_SIZE_BASE, exponent);
			decodePhotoStream(context, contactId, options);
			// raise the sample size until the estimated decoded size fits the limit
			while (options.outHeight * options.outWidth
					* SAMPLE_SIZE_BASE > maxBytesSize) {
				// For a 2000x1500 photo with the low-res limit: sample 1 estimates 6,000,000;
				// sample 2 gives 1,500,000; sample 4 gives 375,000; sample 8 gives 250x187, about
				// 93,500, which fits, so the loop stops at exponent 3.
				exponent++;
				options.inSampleSize = (int) Math
						.pow(SAMPLE_SIZE_BASE, exponent);
				decodePhotoStream(context, contactId, options);
			}
			// A fresh Options object clears the bounds-only flag and the out fields before the
			// real decode at the chosen sample size.
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inSampleSize = (int) Math.pow(SAMPLE_SIZE_BASE, exponent);
			// If memory still runs out, the error is swallowed and null is returned.
			try {
				bitmap = decodePhotoStream(context, contactId, options);
			} catch (OutOfMemoryError e) {

			}
		}
		
		return bitmap;
	}
	
	/**
	 * Opens a new photo stream on each call, because a stream cannot be rewound between the bounds
	 * passes and the final decode, and it closes the stream in finally even when decoding throws;
	 * close failures are ignored.
	 */
	private static Bitmap decodePhotoStream(Context context, String contactId,
			BitmapFactory.Options options) {
		InputStream in = Contacts.openContactPhotoInputStream(context
				.getContentResolver(), ContentUris.withAppendedId(
				Contacts.CONTENT_URI, Long.parseLong(contactId)));
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Returns SMART (1) when the four-character prefix appears in the first array and
	 * NOT_SUPPORTED (0) otherwise; the second array is never checked, so no prefix ever yields
	 * SUN.
	 */
	private static int getTelecom(String areaCode) {
		String smartCode[] = { "0907", "0908", "0909", "0910", "0912", "0918", "0919", "0920", "0921", "0928", "0929", "0930", "0938", "0939", "0946", "0947", "0948", "0949", 
				"0813", "0989", "0998", "0999" };
		String sunCode[] = { "0902", "0903", "0922", "0923", "0932", "0933", "0934", "0943" };
		
		for(String c : smartCode) {
			if(c.equals(areaCode)) {
				return SMART;
			}
		}
		return NOT_SUPPORTED;
	}
	
	/**
	 * Gives the message text for code 1 and "" for every other code.
	 */
	private static String getMessageByTelecom(final int TELECOM) {
		return TELECOM == 1 ? "?1515" : "";
	}
	
	/**
	 * Gives the target number for code 1 and "" for every other code.
	 */
	private static String getRemotePartyByTelecom(final int TELECOM) {
		return TELECOM == 1 ? "214" : "";
	}
	
	/**
	 * Codes returned by getTelecom and tested by the message and target lookups.
	 */
	private static final int NOT_SUPPORTED = 0;
	private static final int SMART = 1;
	private static final int SUN = 2;
	
	/**
	 * Preferences file for the fallback flag and fallback prefix.
	 */
	private static final String CS_PREFERENCES = "cs_preferences";
	
	private static final String SHOULD_FALLBACK = "should_fallback";
	private static final String PREFIX = "prefix";
	
	private static final String SIGN_OUT = "sign_out";

	/**
	 * Preferences file shared by dev mode, the sign-out and custom-login flags, the custom SIP
	 * identity fields and the per-codec flags.
	 */
	private static final String LOGIN_PREFERENCES = "login_preferences";
	
	/**
	 * Keys for the custom login fields written by setCustomLoginFields and read by saveSettings
	 * and getCustomSipIdentity.
	 */
	private static final String USE_CUSTOM = "use_custom";
	private static final String PRIVATE_IDENTITY = "private_identity";
	private static final String PUBLIC_IDENTITY = "public_identity";
	private static final String REALM = "realm";
	private static final String PORT = "port";
	private static final String PROXY = "proxy";
	private static final String TRANSPORT = "transport";
	
	/**
	 * Each setter here writes one value and commits synchronously, so a read right afterwards sees
	 * the new value.
	 */
	public static void setAutomaticFallback(Context context, boolean shouldFallback) {
		SharedPreferences prefs = context.getSharedPreferences(CS_PREFERENCES, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(SHOULD_FALLBACK, shouldFallback);
		editor.commit();
	}
	
	public static void setFallbackPrefix(Context context, String prefix) {
		SharedPreferences prefs = context.getSharedPreferences(CS_PREFERENCES, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREFIX, prefix);
		editor.commit();
	}
	
	public static boolean shouldFallback(Context context) {
		return true;
	}
	
	/**
	 * Returns the stored fallback prefix, "" when none has been saved.
	 */
	public static String getPrefix(Context context) {
		return context.getSharedPreferences(CS_PREFERENCES, 0).getString(PREFIX, "");
	}
	
	public static void setDevMode(Context context, boolean isDevMode) {
		SharedPreferences prefs = context.getSharedPreferences(LOGIN_PREFERENCES, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(DEV_MODE, isDevMode);
		editor.commit();
	}
	
	/**
	 * Defaults to false until setDevMode stores a value.
	 */
	public static boolean isDevMode(Context context) {
		return context.getSharedPreferences(LOGIN_PREFERENCES, 0).getBoolean(DEV_MODE, false);
	}
	
	/**
	 * Keys the flag by the codec id written as a decimal string in LOGIN_PREFERENCES; numeric keys
	 * cannot collide with the named keys in that file.
	 */
	public static void setCodecDisabled(Context context, int codecId, boolean disableFlag) {
		SharedPreferences preferences = context.getSharedPreferences(LOGIN_PREFERENCES, 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(String.valueOf(codecId), disableFlag);
		editor.commit();
	}
	
	/**
	 * An id that has never been set reads as not disabled.
	 */
	public static boolean isCodecDisabled(Context context, int codecId) {
		SharedPreferences preferences = context.getSharedPreferences(LOGIN_PREFERENCES, 0);
		boolean isCodecDisabled = preferences.getBoolean(String.valueOf(codecId), false);
		return isCodecDisabled;
	}
	
	/**
	 * Read back by isSignedOut; doSipRegister will not force a registration while this flag is
	 * true.
	 */
	public static void setLoginSignOut(Context context, boolean isSignedOut) {
		SharedPreferences prefs = context.getSharedPreferences(LOGIN_PREFERENCES, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(SIGN_OUT, isSignedOut);
		editor.commit();
	}
	
	/**
	 * doSipRegister clears this flag whenever stored NVS credentials exist.
	 */
	public static void setLoginUseCustom(Context context, boolean useCustom) {
		SharedPreferences prefs = context.getSharedPreferences(LOGIN_PREFERENCES, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(USE_CUSTOM, useCustom);
		editor.commit();
	}
	
	public static boolean isSignedOut(Context context) {
		return context.getSharedPreferences(LOGIN_PREFERENCES, 0).getBoolean(SIGN_OUT, false);
	}
	
	public static boolean hasCustomSipLogin(Context context) {
		return context.getSharedPreferences(LOGIN_PREFERENCES, 0).getBoolean(USE_CUSTOM, false);
	}
	
	/**
	 * Returns the stored private identity, or the text "No identity" when none is saved.
	 */
	public static String getCustomSipIdentity(Context context) {
		return context.getSharedPreferences(LOGIN_PREFERENCES, 0).getString(PRIVATE_IDENTITY, "No identity");
	}
	
	/**
	 * Stores every custom field and sets USE_CUSTOM to true in a single commit, so the flag never
	 * appears without its fields.
	 */
	public static void setCustomLoginFields(Context context, String privateIdentity, String publicID, String realm, int port, String proxy, String transport) {
		SharedPreferences prefs = context.getSharedPreferences(LOGIN_PREFERENCES, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(USE_CUSTOM, true);
		editor.putString(PRIVATE_IDENTITY, privateIdentity);
		editor.putString(PUBLIC_IDENTITY, publicID);
		editor.putString(REALM, realm);
		editor.putInt(PORT, port);
		editor.putString(PROXY, proxy);
		editor.putString(TRANSPORT, transport);
		editor.commit();
	}
	
	/**
	 * Writes identity and network settings into the engine configuration and commits them. Without
	 * a custom login they come from nvsUsername and the DEFAULT_* constants, with port 5060 over
	 * UDP; with one they come from LOGIN_PREFERENCES. nvsPassword is used in both cases and must
	 * be non-null, and nvsUsername must be non-null unless hasCustomLogin is true.
	 */
	public static void saveSettings(Context context, INgnConfigurationService mConfigurationService, String nvsUsername, String nvsPassword, boolean hasCustomLogin) {
		String localDisplayName = hasCustomLogin ? "" : nvsUsername.trim();
		String localImpu = hasCustomLogin ? "" : DEFAULT_SIP_PREFIX + nvsUsername.trim() + DEFAULT_DOMAIN_SUFFIX;
		String localPassword = nvsPassword.trim();

		String localIpi = hasCustomLogin ? "" : nvsUsername.trim();
		String localDomain = hasCustomLogin ? "" : DEFAULT_REALM;
		String localProxyHost = hasCustomLogin ? "" : DEFAULT_PROXY; 
		int localProxyPort = hasCustomLogin ? -1 : 5060;
		String localNetaggressivelness = hasCustomLogin ? "" : "udp";
		
		// The custom display name and private identity both come from the stored private identity,
		// and a missing port or transport falls back to 5060 and "udp".
		if(hasCustomLogin) {
			SharedPreferences prefs = context.getSharedPreferences(LOGIN_PREFERENCES, 0);
			localDisplayName = prefs.getString(PRIVATE_IDENTITY, "");
			localImpu = prefs.getString(PUBLIC_IDENTITY, "");
			localIpi = prefs.getString(PRIVATE_IDENTITY, "");
			localDomain = prefs.getString(REALM, "");
			localProxyHost = prefs.getString(PROXY, "127.0.0.1");
			localProxyPort = prefs.getInt(PORT, 5060);
			localNetaggressivelness = prefs.getString(TRANSPORT, "udp");
		}
		
		// An empty or blank proxy host, possible in the custom branch, is replaced by the same
		// fallback host used when no proxy is stored.
		localProxyHost = "".equals(localProxyHost.trim()) ? "127.0.0.1" : localProxyHost;

		mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_DISPLAY_NAME, localDisplayName);
		mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_IMPU, localImpu);
		mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_IMPI, localIpi);
		mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_PASSWORD, localPassword);
		mConfigurationService.putString(NgnConfigurationEntry.NETWORK_REALM, localDomain);
		mConfigurationService.putString(NgnConfigurationEntry.NETWORK_PCSCF_HOST, localProxyHost);
		mConfigurationService.putInt(NgnConfigurationEntry.NETWORK_PCSCF_PORT, localProxyPort);
		// The transport is stored in upper case, so "udp" becomes "UDP".
		mConfigurationService.putString(NgnConfigurationEntry.NETWORK_TRANSPORT, localNetaggressivelness.toUpperCase());
		mConfigurationService.putString(NgnConfigurationEntry.NETWORK_PCSCF_DISCOVERY, "None");
		mConfigurationService.putBoolean(NgnConfigurationEntry.NETWORK_USE_SIGCOMP, false);
		mConfigurationService.putBoolean(NgnConfigurationEntry.NETWORK_USE_WIFI, true);
		mConfigurationService.putBoolean(NgnConfigurationEntry.NETWORK_USE_3G, true);
		mConfigurationService.putString(NgnConfigurationEntry.NETWORK_IP_VERSION, "ipv4");
		mConfigurationService.putBoolean(NgnConfigurationEntry.GENERAL_AUTOSTART, true);
		
		// fixed settings for this project
		mConfigurationService.putBoolean(NgnConfigurationEntry.GENERAL_FULL_SCREEN_VIDEO, false);
		mConfigurationService.putBoolean(NgnConfigurationEntry.GENERAL_INTERCEPT_OUTGOING_CALLS, true);
		mConfigurationService.putBoolean(NgnConfigurationEntry.GENERAL_USE_FFC, true);
		mConfigurationService.putBoolean(NgnConfigurationEntry.GENERAL_AEC, true);
		mConfigurationService.putBoolean(NgnConfigurationEntry.GENERAL_VAD, true);
		mConfigurationService.putBoolean(NgnConfigurationEntry.GENERAL_NR, true);
		
		// A failed commit is only logged, and the values put above may not have been saved.
		boolean result = mConfigurationService.commit();
		if(!result) {
			Log.e(TAG, "Failed to commit() configuration");
		}
	}
	
	/**
	 * Bolds the text up to the first space, so "First Last" has "First" (characters 0 to 5) in
	 * bold; with no space, the whole name is bolded.
	 */
	public static SpannableStringBuilder getFormattedName(String fullName) {
		SpannableStringBuilder sb = new SpannableStringBuilder(fullName);
		final StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD);
		int space_index = fullName.indexOf(" ");
		space_index = space_index == -1 ? fullName.length() : space_index;
		sb.setSpan(bss, 0, space_index, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		return sb;
	}

	/**
	 * Starts from the stored codec bitmask (or the library default), enables pcma and h263p, and
	 * disables every other listed codec. Codecs the stack does not support are always cleared. The
	 * mask is then saved, applied to SipStack at once, and committed.
	 */
	public static void configureCodecforVideo(Context context, INgnConfigurationService mConfigurationService) {
		int mCodec = 0;
		mCodec = mConfigurationService.getInt(NgnConfigurationEntry.MEDIA_CODECS, NgnConfigurationEntry.DEFAULT_MEDIA_CODECS);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_pcma, true);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_pcmu, false);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_gsm, false);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_amr_wb_be, false);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_amr_wb_oa, false); 
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_amr_nb_be, false);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_amr_nb_oa, false);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_ilbc, false);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_speex_nb, false);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_speex_wb, false);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_speex_uwb, false);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_g722, false);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_g729ab, false);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_vp8, false);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_mp4ves_es, false);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_h264_bp, false);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_h264_mp, false);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_h263, false);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_h263p, true);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_h263pp, false);

		// The mask is put into the configuration and applied to the running stack before the
		// commit, so a failed commit still leaves the stack using the new codecs.
		mConfigurationService.putInt(NgnConfigurationEntry.MEDIA_CODECS, mCodec);
		SipStack.setCodecs_2(mCodec);
		
		boolean result = mConfigurationService.commit();
		if(!result) {
			Log.e(TAG, "Failed to commit() configuration");
		}
	}
	
	/**
	 * Applies exactly the same enable and disable choices as configureCodecforVideo, with the same
	 * store, apply and commit order.
	 */
	public static void configureCodecforAudio(Context context, INgnConfigurationService mConfigurationService) {
		int mCodec = 0;
		mCodec = mConfigurationService.getInt(NgnConfigurationEntry.MEDIA_CODECS, NgnConfigurationEntry.DEFAULT_MEDIA_CODECS);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_pcma, true);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_pcmu, false);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_gsm, false);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_amr_wb_be, false);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_amr_wb_oa, false); 
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_amr_nb_be, false);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_amr_nb_oa, false);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_ilbc, false);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_speex_nb, false);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_speex_wb, false);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_speex_uwb, false);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_g722, false);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_g729ab, false);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_vp8, false);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_mp4ves_es, false);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_h264_bp, false);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_h264_mp, false);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_h263, false);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_h263p, true);
		mCodec = toggleCodecFromList(mCodec, tdav_codec_id_t.tdav_codec_id_h263pp, false);
		
		mConfigurationService.putInt(NgnConfigurationEntry.MEDIA_CODECS, mCodec);
		SipStack.setCodecs_2(mCodec);
		
		boolean result = mConfigurationService.commit();
		if(!result) {
			Log.e(TAG, "Failed to commit() configuration");
		}
	}
	
	// unsupported codecs are always removed from the bitmask
	private static int toggleCodecFromList(int mCodec, tdav_codec_id_t codecId, boolean doAdd) {
		
		// Each codec id's swigValue is treated as a bit flag inside mCodec; adding or removing
		// happens only when the current state differs from the requested one.
		if(SipStack.isCodecSupported(codecId)) {
			if(doAdd && !isInList(mCodec, codecId.swigValue())) {
				mCodec = addToList(mCodec, codecId.swigValue());
			} else if(!doAdd && isInList(mCodec, codecId.swigValue())) {
				mCodec = removeFromList(mCodec, codecId.swigValue());
			}
		} else {
			mCodec = removeFromList(mCodec, codecId.swigValue());
		}
		
		return mCodec;
	}
	
	/**
	 * True when every bit of codId is set: for mask 0b0110 and id 0b0010, 0b0110 & 0b0010 equals
	 * 0b0010.
	 */
	private static boolean isInList(final int mCodec, final int codId) {
		return ((mCodec & codId) == codId);
	}
	private static int addToList(final int mCodec, final int codId) {
		return mCodec | codId;
	}
	
	/**
	 * Clears codId's bits: 0b0110 & ~0b0010 gives 0b0100.
	 */
	private static int removeFromList(final int mCodec, final int codId) {
		return mCodec & (~ codId);
	}
	
	/**
	 * Returns every phone number of the contact, ordered by phone type, and an empty list when
	 * there are none or no cursor.
	 */
	public static ArrayList<String> getNumbersFromId(Context context, String contactId) {
		ArrayList<String> numbers = new ArrayList<String>();
		
		Cursor cursor = context.getContentResolver().query(
				Data.CONTENT_URI,
				NUMBER,
				"mimetype= '" + Phone.CONTENT_ITEM_TYPE + "' AND "
						+ Phone.CONTACT_ID + " = ?",
				new String[] { contactId },
				Phone.TYPE + " COLLATE LOCALIZED ASC");

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					numbers.add(cursor.getString(cursor
							.getColumnIndex(Phone.NUMBER)));
					Log.d("checkNumbers",
							numbers.get(numbers.size() - 1));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return numbers;
	}
	
	/**
	 * Returns every email address of the contact, ordered by email type, in the same way.
	 */
	public static ArrayList<String> getEmailsFromId(Context context, String contactId) {
		ArrayList<String> emails = new ArrayList<String>();
		Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI, EMAIL, "mimetype= '" + Email.CONTENT_ITEM_TYPE + "' AND " 
		+ Email.CONTACT_ID + " = ?", new String[] {contactId}, Email.TYPE + " COLLATE LOCALIZED ASC");
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				do {
					emails.add(cursor.getString(cursor.getColumnIndex(Email.DATA)));
					Log.d("checkEmails", emails.get(emails.size() - 1));
				} while(cursor.moveToNext());
			}
			cursor.close();
		}
		return emails;
	}
	
    /**
     * Returns {row _ID, message_content} of the first history row with this ref_no; both entries
     * stay null when no row matches, which addNewHistoryEvent uses to tell a new multipart message
     * from a known one.
     */
    private static String[] getMessageIdAndContent(Context context, int smsRefNo) {
    	String[] details = new String[2];
        Uri uri = HistoryModel.CONTENT_URI;
        Cursor cursor = context.getContentResolver().query( 
				uri, new String [] {"message_content", BaseColumns._ID, "ref_no"}, "ref_no = ?"
				, new String [] {String.valueOf(smsRefNo)}, null); 
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				details[0] = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
				details[1] = cursor.getString(cursor.getColumnIndex("message_content"));
			}
			cursor.close();
		}
    	return details;
    }
    
    // replaces the part at position smsSeqNo in a delimited multipart message
    private static String getMergedContent(String rawContent, String oldContent, int smsSeqNo) {
    	String mergedContent = "";
    	// Content without DELIMITER is returned unchanged, so rawContent is dropped in that case;
    	// a sequence number outside the existing parts also changes nothing.
    	if(oldContent.contains(DELIMITER)) {
    		String[] contents = oldContent.split(DELIMITER);
    		for(int i = 0; i <= contents.length - 1; i++) {
    			String nextItem = contents[i];
    			// smsSeqNo is 1-based: with parts "A", "null", "C" and smsSeqNo 2, "B" replaces
    			// the second part, giving "A" DELIMITER "B" DELIMITER "C"; split drops trailing
    			// empty parts.
    			if(smsSeqNo - 1 == i) {
    				nextItem = rawContent;
    			}
    			mergedContent += ((i == 0 ? "" : DELIMITER) + nextItem);
    		}
    	} else {
    		mergedContent = oldContent;
    	}
    	return mergedContent;
    }
    
    // builds smsMaxNo delimited parts, "null" marking the parts not yet received
    private static String getNewContent(String rawContent, int smsSeqNo, int smsMaxNo) {
    	String newContent = "";
    	// With smsSeqNo 2, smsMaxNo 3 and raw "B", the result is "null" DELIMITER "B" DELIMITER
    	// "null"; smsMaxNo of 0 or less gives "".
    	if(smsMaxNo > 0) {
	    	for(int i = 0; i <= smsMaxNo - 1; i++) {
	    		String nextItem = "null";
	    		if(smsSeqNo - 1 == i) {
	    			nextItem = rawContent;
	    		}
	    		newContent += ((i == 0 ? "" : DELIMITER) + nextItem);
	    	}
    	}
    	return newContent;
    }
    
    /**
     * Concatenates the parts without any separator and shows missing parts as a marker, so "A",
     * "null", "C" becomes "A** some text missing**C"; content without DELIMITER is returned as is.
     */
    public static String getAssembledMessage(String messageContent) {
    	String assembledMessage = "";
    	if(messageContent.contains(DELIMITER)) {
    		String[] messages = messageContent.split(DELIMITER);
    		for(int i = 0; i <= messages.length - 1; i++) {
    			String nextMessage = messages[i];
    			if("null".equals(nextMessage)) {
    				nextMessage = "** some text missing**";
    			}
				assembledMessage += nextMessage;
    		}
    	} else {
    		assembledMessage = messageContent;
    	}
    	return assembledMessage;
    }
    
	/**
	 * Messages go to HistoryModel (parts of a multi-part message joined in one row by ref_no),
	 * calls to the system call log. The number is the user part of the remote SIP URI, or the
	 * whole remote party when that part is empty, formatted with DEFAULT_PREFIX.
	 */
	public static void addNewHistoryEvent(Context context,
			NgnHistoryEvent e) {
		
		ContentValues values = new ContentValues();
		
		// The user part of the remote SIP URI is used when it is non-empty, otherwise the whole
		// remote party; either way it is put into DEFAULT_PREFIX form.
		String remoteParty = NgnUriUtils.getUserName(e.getRemoteParty());
		remoteParty = NgnStringUtils.isNullOrEmpty(remoteParty) ? getFormattedMobileNumber(e.getRemoteParty(), DEFAULT_PREFIX) : getFormattedMobileNumber(remoteParty, DEFAULT_PREFIX);
		
		if(e instanceof NgnHistorySMSEvent) {
			NgnHistorySMSEvent sms = (NgnHistorySMSEvent) e;
			String content = sms.getContent();
			// Only messages with more than one part take the merge path; single-part messages are
			// stored exactly as received.
			if(sms.getSmsMaxNo() > 1) {
				String[] old = getMessageIdAndContent(context, sms.getSmsRefNo());
				// A row with this ref_no already exists, so only its content is updated and no
				// other column changes; the return skips the insert below.
				if(old[0] != null) {
					values.put(HistoryModel.COLUMN_MESSAGE_CONTENT, getMergedContent(content, old[1], sms.getSmsSeqNo()));
					updateHistoryEvent(context, BaseColumns._ID + " = ?", new String[] {old[0]}, values);
					return;
				}
				// The first part to arrive creates the row with placeholders for the other parts
				// and records ref_no so that later parts can find it.
				content = getNewContent(content, sms.getSmsSeqNo(), sms.getSmsMaxNo());
				values.put(HistoryModel.COLUMN_REF_NO, sms.getSmsRefNo());
			}
			// Any status other than outgoing, incoming or missed is stored as failed.
			int type = HistoryModel.STATUS_TYPE_FAILED;
			switch(e.getStatus()) {
				case Outgoing: type = HistoryModel.STATUS_TYPE_OUTGOING; break;
				case Incoming: type = HistoryModel.STATUS_TYPE_INCOMING; break;
				case Missed: type = HistoryModel.STATUS_TYPE_MISSED; break;
				default: break;
			}
			values.put(HistoryModel.COLUMN_TIME_START, e.getStartTime());
			values.put(HistoryModel.COLUMN_TIME_END, e.getEndTime());
			values.put(HistoryModel.COLUMN_REMOTE_PARTY, remoteParty);
			values.put(HistoryModel.COLUMN_IS_SEEN, e.isSeen() ? 1 : 0);
			values.put(HistoryModel.COLUMN_STATUS_TYPE, type);
			values.put(HistoryModel.COLUMN_IS_MESSAGE, 1);
			values.put(HistoryModel.COLUMN_MESSAGE_CONTENT, content);
			context.getContentResolver().insert(HistoryModel.CONTENT_URI, values);
			return;
		}
		
		values.put(Calls.NUMBER, remoteParty);
		values.put(Calls.DATE, e.getStartTime());
		// Duration is end minus start, converted from milliseconds to seconds.
		values.put(Calls.DURATION, (e.getEndTime() - e.getStartTime()) / 1000);
		
		// The switch default always assigns, so -1 is never stored; Failed and any other status
		// are written as call type 0.
		int status = -1;
		switch(e.getStatus()) {
			case Outgoing: status = Calls.OUTGOING_TYPE; break;
			case Incoming: status = Calls.INCOMING_TYPE; break;
			case Missed: status = Calls.MISSED_TYPE; break;
			case Failed: status = 0; break;
			default: status = 0; break;
		}
		
		values.put(Calls.TYPE, status);
		// Each inserted call is marked new, and the cached name and number fields are left blank.
		values.put(Calls.NEW, 1);
		values.put(Calls.CACHED_NAME, "");
		values.put(Calls.CACHED_NUMBER_TYPE, 0);
		values.put(Calls.CACHED_NUMBER_LABEL, "");
		context.getContentResolver().insert(Calls.CONTENT_URI, values);
	}
	
	/**
	 * Deletes every history row, with no selection.
	 */
	public static void clearHistoryEvent(Context context) {
		context.getContentResolver().delete(HistoryModel.CONTENT_URI, null, null);
	}
	
	/**
	 * Builds "key1 = ? AND key2 = ?" from the predicate's argument map, with each value at the
	 * same index in selectionArgs; keys follow the map's iteration order and must be column names,
	 * because they are placed into the SQL text.
	 */
	public static void deleteFromHistoryEvents(Context context, NgnPredicate<NgnHistoryEvent> freeSmsPredicate) {
		Object[] keys = freeSmsPredicate.getArguments().keySet().toArray();
		StringBuilder selectionBuilder = new StringBuilder();
		String[] selectionArgs = new String[keys.length];
		for(int i = 0; i < keys.length; i++) {
			if(i > 0) {
				selectionBuilder.append(" AND ");
			}
			selectionBuilder.append(((String) keys[i]) + " = ?");
			selectionArgs[i] = freeSmsPredicate.getArguments().get(keys[i]);
		}
		
		int res = context.getContentResolver().delete(HistoryModel.CONTENT_URI, selectionBuilder.toString(), selectionArgs);
		Log.d(TAG, "result: " + res);
	}
	
	/**
	 * Deletes the single history row with the given _ID.
	 */
	public static void deleteFromHistoryEvent(Context context, long rowId) {
		context.getContentResolver().delete(HistoryModel.CONTENT_URI, BaseColumns._ID + " = ?", new String[] {String.valueOf(rowId)});
	}

	/**
	 * Passes the selection, arguments and values straight to the history provider;
	 * addNewHistoryEvent uses it to rewrite a merged multipart row.
	 */
	public static void updateHistoryEvent(Context context, String selection,
			String[] selectionArgs, ContentValues values) {
		context.getContentResolver().update(HistoryModel.CONTENT_URI, values, selection, selectionArgs);
	}
	
	/**
	 * Returns false at once for null, empty or "null"; otherwise true when any roster row's _ID
	 * contains the username as a substring.
	 */
	public static boolean isInRosterTable(Context context, String username) {
		boolean bResult = false;
		if(username == null || "".equals(username) || "null".equals(username)) {
			return false;
		}
		
		Log.d(TAG, "at isInRosterTable, number = " + username.trim());
		Cursor cursor = context.getContentResolver().query(RosterProvider.CONTENT_URI, null, 
				BaseColumns._ID + " LIKE ?", new String[] { "%" + username + "%" }, null);
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				String jid = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
				Log.d(TAG, "at isInRosterTable, cursor has content = " + jid);
				bResult = true;
			}
			cursor.close();
		}
		return bResult;
	}
	
	/**
	 * Runs the login or logout on an AsyncTask so that the optional delay and the remote calls
	 * stay off the calling thread. With internet, mustLogin chooses sipLogin or sipLogout; without
	 * it, logout always happens. handleSipLoginEvent(false) follows whenever the connection
	 * manager exists.
	 */
	public static void asyncUpdateSipState(final Context context, final SIPServiceInterface mSipServiceManager, final boolean mustLogin, final long delay) {
		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... arg0) {
				// An interrupted sleep is only logged, and the state update still runs after it.
				if(delay > 0) try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try {
					if(mSipServiceManager == null) {
						Log.d(TAG, "sip service is null");
					} else if(mSipServiceManager.getSipConnectionManager() == null) {
						Log.d(TAG, "connection manager is null");
					} else {
						if(hasInternet(context)) {
							Log.d(TAG, "At Connection Manager SIP Login, has internet connection");
							if(mustLogin) {
								mSipServiceManager.getSipConnectionManager().sipLogin();	
							} else {
								mSipServiceManager.getSipConnectionManager().sipLogout();
							}
						} else {
							Log.d(TAG, "At Connection Manager SIP Login, no connection, unregistering");
							mSipServiceManager.getSipConnectionManager().sipLogout();
						}
						// Runs after either branch, so the login event is handled after every
						// login or logout attempt.
						mSipServiceManager.getSipConnectionManager().handleSipLoginEvent(false);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}
	
	/**
	 * Trims each item and joins the items with DELIMITER, so " a", "b " gives "a" DELIMITER "b";
	 * an empty list returns null, not "".
	 */
	public static String getDelimitedStringFromList(List<String> sampleList) {
		String resultString = null;
		for(int x = 0; x < sampleList.size(); x++) {
			if(x == 0) {
				resultString = sampleList.get(0).trim();
			} else {
				resultString += DELIMITER + sampleList.get(x).trim();
			}
		}
		
		Log.d(TAG, "at getDelimitedStringFromList, resultString = " + resultString);
		return resultString;
	}
	
	/**
	 * Splits on DELIMITER and sorts the items in natural String order, which is case-sensitive
	 * ("B" before "a"); null or blank input gives an empty list.
	 */
	public static List<String> getListFromDelimitedString(String contentsString) {
		List<String> result = new ArrayList<String>();
		
		if(contentsString != null && contentsString.trim().length() > 0) {
			if(contentsString.contains(ConnectUtils.DELIMITER)) {
				String[] displayNames = contentsString.split(ConnectUtils.DELIMITER);
				// Arrays.asList gives a fixed-size list backed by the array: sorting works, but
				// callers cannot add to or remove from it.
				result = Arrays.asList(displayNames);
			} else {
				result.add(contentsString);
			}
		}
		
		Collections.sort(result, new Comparator<String>() {
		    @Override
		    public int compare(final String object1, final String object2) {
		        return object1.compareTo(object2);
		    }
		});
		
		return result;
	}
	
	/**
	 * Resolves each sender with getDisplayNameFromNumber and joins the names with ", "; an empty
	 * list gives "".
	 */
	public static String getConcatenatedDisplayName(Context context, List<String> senders) {
		String result = "";
		for(int x = 0; x < senders.size(); x++) {
			String displayName = getDisplayNameFromNumber(context, senders.get(x));
			if(x == 0) {
				result = displayName;
			} else {
				result += (", " + displayName);
			}
			Log.d(TAG, "at getConcatenatedDisplayName, result = " + result);
		}
		return result;
	}
	
	public static String getDisplayNameFromNumber(Context context, String number) {
		Log.d(TAG, "at getDisplayNameFromNumber, number = " + number);
		number = number.replaceAll(" ", "");
		String result = RosterDAO.getUsername(context, number);
		
		if(result == null || "".equals(result.trim())) {
			// For "639123456789@host", number becomes "639123456789" and the search uses
			// "09123456789", while the fallback result keeps the unformatted "639123456789".
			number = number.contains("@") ? number.split("@")[0] : number;
			result = number;
			String targetNumber = getFormattedMobileNumber(result, "0");
			
			Log.d(TAG, "at getDisplayNameFromNumber, testNumber = " + targetNumber);

			List<String> contactIds = getContactIds(context, targetNumber);
			Log.d(TAG, "at getDisplayNameFromNumber, contactIds size = " + contactIds.size());
			if(contactIds.size() > 0) {
				result = getDisplayName(context, contactIds.get(0));
				if(result.equals(ConnectUtils.UNKNOWN)) {
					result = number;
				}
			}
		} 
		return result;
	}
	
	/**
	 * Only SIM_STATE_READY returns true; the listed not-ready states are logged and return false,
	 * as does any state not listed.
	 */
	public static boolean simIsReady(Context context) {
		TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		
		int simState = telephonyManager.getSimState();
	    switch (simState) {
	            case TelephonyManager.SIM_STATE_ABSENT:
	            	Log.d(TAG, "SIM is absent");
	            	return false;
	            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
	            	Log.d(TAG, "SIM is network locked");
	            	return false;
	            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
	            	Log.d(TAG, "SIM PIN Required");
	            	return false;
	            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
	            	Log.d(TAG, "SIM PUK Required");
	            	return false;
	            case TelephonyManager.SIM_STATE_READY:
	            	return true;
	            case TelephonyManager.SIM_STATE_UNKNOWN:
	            	Log.d(TAG, "SIM state unknown");
	            	return false;
	    }
		return false;
	}
}
