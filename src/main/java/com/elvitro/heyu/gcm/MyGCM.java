/*
 * Manages a Google Cloud Messaging registration id cached in the application's SharedPreferences.
 * The id is stored with the app version and an expiry time seven days ahead. getRegistrationId
 * returns null when the id is missing, stale or from another version. registerBackground fetches
 * an id off the main thread and stores it. uploadRegID posts the id to a server and records
 * success in the is_submitted flag that isRegIdSubmitted reads. Callers must call uploadRegID
 * themselves after registration; registerBackground does not call it.
 */
package com.elvitro.heyu.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elvitro.heyu.BabbleIMApplication;
import com.elvitro.heyu.services.constants.IMConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGCM {
	private static final String TAG = MyGCM.class.getSimpleName();
	/**
	 * Passed to gcm.register to identify the sender the registration is issued for.
	 */
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";

	/**
	 * 1000 * 3600 * 24 * 7 = 604800000 ms, seven days; this fits in int arithmetic (below
	 * 2147483647) before widening to long.
	 */
	private static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7; // 604800000

	private static final String HTTP_HOST = "http://gcm.example:7070/v1/gcm/register";
	private static final String PROPERTY_HTTP_HOST = "host";
	private static final String EXTRA_MESSAGE = "message";
	/**
	 * uploadRegID writes the literal "is_submitted", so that string must stay equal to this key.
	 */
	private static final String IS_SUBMITTED = "is_submitted";
	private static final String PROPERTY_ID = "project_id";
	
	public static String getRegistrationId(Context context) {
		Log.i(TAG, "getting reg id");
		final SharedPreferences prefs = ((BabbleIMApplication) context.getApplicationContext()).getPrefs();
		// An empty default means a missing key is treated as no registration, and null is returned
		// instead of an empty string.
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.length() == 0) {
			Log.v(TAG, "Registration not found.");
			return null;
		}
		// a stored registration id is only valid for the same app version and until it expires
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		// A missing stored version reads as Integer.MIN_VALUE, which differs from any valid
		// versionCode, so it counts as a version change.
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion || isRegistrationExpired(prefs)) {
			Log.v(TAG, "App version changed or registration expired.");
			return null;
		}
		Log.i(TAG, "reg id is "+ registrationId);
		return registrationId;
	}
	
	public static boolean isRegIdSubmitted(Context context) {
		final SharedPreferences prefs = ((BabbleIMApplication) context.getApplicationContext()).getPrefs();
		// Defaults to false when nothing has been recorded.
		return prefs.getBoolean(IS_SUBMITTED, false);
	}
	
	public static void setIsRegSubmitted(Context context, boolean isTrue) {
		final SharedPreferences prefs = ((BabbleIMApplication) context.getApplicationContext()).getPrefs();
		// commit writes synchronously on the calling thread; its boolean result is ignored.
		prefs.edit().putBoolean(IS_SUBMITTED, isTrue).commit();
	}
	
	public static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package should always resolve, so this checked exception is rethrown
			// unchecked.
			throw new RuntimeException("Could not get package name: "+e);
		}
	}
	
	private static boolean isRegistrationExpired(SharedPreferences prefs) {
		// checks if the information is not stale
		long expirationTime = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
		// A missing expiry reads as -1 and is always expired. If the id is stored at time T, it
		// expires after T + 604800000.
		return System.currentTimeMillis() > expirationTime;
	}
	
	public static void registerBackground(final Context context) {
		// onPreExecute and onPostExecute run on the thread that calls execute, and doInBackground
		// runs on a worker thread.
		new AsyncTask<String, Void, String>() {
			private GoogleCloudMessaging gcm;
			boolean isError;

			@Override
			protected void onPreExecute() {
				gcm = GoogleCloudMessaging.getInstance(context);
				isError = false;
			}

			@Override
			protected String doInBackground(String... params) {
				Log.i(TAG, "registering in background");
				String regid = "";
				try {
					// Fallback in case onPreExecute did not produce an instance.
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					// A blocking network call, which is why it runs in doInBackground.
					regid = gcm.register(SENDER_ID);
					Log.i(TAG, "regBackground "+ regid);
				} catch (IOException ex) {
					ex.printStackTrace();
					isError = true;
				}
				return regid;
			}

			@Override
			protected void onPostExecute(String msg) {
				// On an IOException nothing is written, so any earlier stored id and its expiry
				// stay unchanged.
				if (!isError) {
					setRegistrationId(context, msg);
				}
			}
		}.execute();
	}

	public static void uploadRegID(final Context context, final String regid) {
		new AsyncTask<String, Void, String>() {
			// Prefs are fetched when the task object is built, on the calling thread.
			SharedPreferences prefs = ((BabbleIMApplication) context.getApplicationContext()).getPrefs();

			@Override
			protected String doInBackground(String... params) {
				String serverResponse;
				DefaultHttpClient httpclient = null;
				InputStream data = null;
				try {
					Log.i(TAG, "uploading regid "+ regid);
					TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					// If getDeviceId returns null, JSONObject.put drops the device_id key from the
					// body.
					String imei = tManager.getDeviceId();
					httpclient = new DefaultHttpClient();
					HttpPost request = new HttpPost(HTTP_HOST);
					request.setHeader("content-type", "application/json");
					request.setHeader("X-YAP-TOKEN", ((BabbleIMApplication) context.getApplicationContext()).getToken());
					JSONObject jsonObj = new JSONObject();
					String username = ((BabbleIMApplication) context.getApplicationContext()).getUsername();
					// A username without '@' gets IM_SUFFIX appended; one that already contains
					// '@' is sent unchanged.
					if (!username.contains("@")) {
						username = username.concat(IMConstants.IM_SUFFIX);
					}
					jsonObj.put("identity", username);
					jsonObj.put("device_id", imei);
					jsonObj.put("reg_id", regid);
					jsonObj.put("appname", "babble");
					jsonObj.put("replace", true);
					StringEntity entity = new StringEntity(jsonObj.toString());
					request.setEntity(entity);
					HttpResponse response = httpclient.execute(request);
					Log.i(TAG, "Statusline : "+ response.getStatusLine());
					data = response.getEntity().getContent();
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(data));
					String responeLine;
					StringBuilder responseBuilder = new StringBuilder();
					// readLine strips line terminators, so the body is joined into one line before
					// it is parsed as JSON.
					while ((responeLine = bufferedReader.readLine()) != null) {
						responseBuilder.append(responeLine);
					}
					serverResponse = responseBuilder.toString();
					Log.i(TAG, "Response : "+ serverResponse);
					JSONObject respObj = new JSONObject(serverResponse);
					if (respObj.has("status")) {
						int status = respObj.getInt("status");
						// Success depends on the "status" field in the JSON body; the HTTP status
						// line is only logged.
						if (status == 200) {
							Log.i(TAG, "reg id submitted!");
							prefs.edit().putBoolean("is_submitted", true).commit();
						} else {
							Log.i(TAG, "reg id failed to submit!");
							prefs.edit().putBoolean("is_submitted", false).commit();
						}
					} else {
						Log.i(TAG, "reg id failed to submit!");
						prefs.edit().putBoolean("is_submitted", false).commit();
						serverResponse = null;
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					// Every failure path clears the flag, so isRegIdSubmitted returns false and a
					// caller can try the upload again.
					prefs.edit().putBoolean("is_submitted", false).commit();
					serverResponse = "ClientProtocolException";
				} catch (IOException e) {
					e.printStackTrace();
					prefs.edit().putBoolean("is_submitted", false).commit();
					serverResponse = "IOException";
				} catch (JSONException e) {
					e.printStackTrace();
					prefs.edit().putBoolean("is_submitted", false).commit();
					serverResponse = regid;
				} finally {
					if (data != null) {
						try {
							data.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (httpclient != null) {
						httpclient.getConnectionManager().shutdown();
					}
				}
				return serverResponse;
			}

			@Override
			protected void onPostExecute(String msg) {
			}
		}.execute();
	}
	
	public static void setRegistrationId(final Context context, final String regId) {
		final SharedPreferences prefs = ((BabbleIMApplication) context.getApplicationContext()).getPrefs();
		int appVersion = getAppVersion(context);
		Log.v(TAG, "Saving regId on app version "+ appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		// Storing the version with the id lets getRegistrationId reject the id after an app
		// update.
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// For example, saving at T sets the expiry to T + 604800000, seven days later.
		long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
		Log.v(TAG, "Setting registration expiry time to "+ new Timestamp(expirationTime));
		editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
		editor.commit();
	}
}
