/*
 * Signs the user in against the application's API host. onCreate fills in the phone number stored
 * in the application object and hooks up the Next button, whose click runs userVerification. That
 * method normalizes the number with libphonenumber, then an AsyncTask posts JSON holding the
 * number, the password, a device id and a hash derived from that id by encryptPassword and
 * computeHash. The task's result array carries a code, a message and an exists marker; on code
 * "200" the application object gets the username, hash and account flag, an updater service
 * starts, and the pager activity replaces this one. The dialog field holds whichever progress
 * dialog is showing, and onPause dismisses it.
 */
package com.elvitro.heyu.activities.registration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvitro.heyu.BabbleIMApplication;
import com.elvitro.heyu.R;
import com.elvitro.heyu.ViewPagerFragmentActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ph.com.calmebex.updater.UpdaterService;

public class VerificationActivity extends Activity implements View.OnClickListener {
	private int defaultCountyIndex = 174;
	private String defaultCountryIso = "PH";
	private static final String TAG = VerificationActivity.class.getSimpleName();

	private TextView textMsisdn;
	private TextView textPassword;

	/**
	 * Shared by both AsyncTasks: each onPreExecute creates and shows a new dialog here, and the
	 * matching onPostExecute or onPause dismisses it.
	 */
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verification_activity_layout);

		// The number saved earlier in the application object, used only to prefill the field.
		String msisdn = ((BabbleIMApplication) getApplication()).getUsername();

		textMsisdn = (TextView) findViewById(R.id.editMsisdn);
		textPassword = (TextView) findViewById(R.id.editPassword);

		// A stored number without a leading "+" is shown with one, so the prefilled text has the
		// same shape userVerification later builds.
		if (!TextUtils.isEmpty(msisdn)) {
			textMsisdn.setText("");
			if (!msisdn.startsWith("+")) {
				msisdn = "+" + msisdn;
			}
			textMsisdn.append(msisdn);
		}

		((Button) findViewById(R.id.btnNext)).setOnClickListener(this);

		// The whole "Register here" text becomes a single clickable span that opens the
		// registration page in a browser via ACTION_VIEW.
		String termsText = "Register here";
		SpannableStringBuilder ssb = new SpannableStringBuilder(termsText);

		ssb.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View v) {

				String url = "http://registration.example/register";
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);

			}

		}, 0, termsText.length(), 0);

		TextView register = (TextView) findViewById(R.id.textViewRegister);
		// LinkMovementMethod is required, or the ClickableSpan never receives the tap.
		register.setMovementMethod(LinkMovementMethod.getInstance());
		register.setText(ssb, TextView.BufferType.SPANNABLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// The button is disabled so a second tap cannot start a parallel request; onPostExecute of
		// the verification task enables it again.
		case R.id.btnNext:
			((Button) findViewById(R.id.btnNext)).setEnabled(false);
			userVerification();
			break;
		}
	}

	/**
	 * Builds a client that supports both plain HTTP on port 80 and HTTPS on port 443, using a
	 * thread-safe connection manager and UTF-8 as the content charset. If any setup step throws,
	 * it falls back to a default client. Callers shut down the connection manager after each
	 * request, so each request gets a new client.
	 */
	public HttpClient getNewHttpClient() {
		HttpClient client = null;
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			return new DefaultHttpClient();
		}

	}

	/**
	 * Reads the form, normalizes the number and, if isMsisdnValid accepts it, starts the network
	 * task with (msisdn, password); otherwise it shows "Invalid number!".
	 */
	private void userVerification() {

		String msisdn = textMsisdn.getText().toString();
		String password = textPassword.getText().toString();
		PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
		try {
			Log.i(TAG, "default iso is " + defaultCountryIso);
			// A number without a "+" prefix is read as a national number of the default region,
			// "PH".
			Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(msisdn,
					defaultCountryIso);
			// Rebuilds the number as "+", the country code and the national number with no
			// separators. The national number is a long, so spaces and dashes from the input
			// disappear. If parsing throws, msisdn stays exactly as typed.
			msisdn = "+" + phoneNumber.getCountryCode()
					+ phoneNumber.getNationalNumber();
			Log.i(TAG, "msisdn is " + msisdn);
		} catch (NumberParseException e) {
			e.printStackTrace();
		}

		if (isMsisdnValid(msisdn)) {
			new AsyncTask<String, String, String[]>() {

				// These fields are filled in doInBackground and read in onPostExecute, which runs
				// after it, so username and hPassword are set by the time the result is stored.
				private String username = null;
				private String heyUPassword = null;
				private String hPassword = null;
				private String os = "android";
				private String partnerId = "heyu";

				private String imei = null;

				@Override
				protected void onPreExecute() {
					dialog = new ProgressDialog(VerificationActivity.this);
					dialog.setMessage("Loading...");
					dialog.setCancelable(false);
					dialog.show();
				}

				@Override
				protected String[] doInBackground(String... params) {
					// The API host URL from the application object is both the log line and the
					// POST target; the request body is JSON.
					HttpClient client = getNewHttpClient();

					Log.i(TAG, ((BabbleIMApplication) getApplicationContext())
							.getAPIHost());
					HttpPost postVerify = new HttpPost(
							((BabbleIMApplication) getApplicationContext())
									.getAPIHost());
					postVerify.setHeader("Content-Type", "application/json");
					JSONObject jsonContentVerify = new JSONObject();
					String[] stringPair = null;
					try {

						// params follow the execute call: index 0 is the normalized number and
						// index 1 is the typed password.
						username = params[0];
						heyUPassword = params[1];

						TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
						imei = telephonyManager.getDeviceId(); // device IMEI

						// fall back to a random id when no device id is available
						Log.i(TAG, "imei before uuid " + imei);
						// When the telephony service reports no device id (null or blank), a
						// random UUID takes its place, so a new id is made on every such attempt.
						if (imei == null || TextUtils.isEmpty(imei.trim())) {
							imei = UUID.randomUUID().toString();
						}

						Log.i(TAG, "imei is " + imei);
						// strip whitespace, dashes and parentheses
						imei = imei.replaceAll("[\\s\\-()]", "");
						Log.i(TAG, "imei after numeric " + imei);

						// The derived hash is both sent as h_password and, on success, saved as
						// the account password.
						hPassword = encryptPassword(imei);
						jsonContentVerify.put("username", username);
						jsonContentVerify.put("password", heyUPassword);
						jsonContentVerify.put("device_id", imei);
						jsonContentVerify.put("h_password", hPassword);
						jsonContentVerify.put("os", os);
						jsonContentVerify.put("partner_id", partnerId);

						postVerify.setEntity(new StringEntity(jsonContentVerify
								.toString()));
						HttpResponse response = client.execute(postVerify);
						int statusCode = response.getStatusLine()
								.getStatusCode();
						String respCode = null;
						String respMessage = null;
						String respExists = null;

						// The body is read line by line and joined without separators, then parsed
						// as one JSON object. A body that is not JSON lands in the JSONException
						// branch.
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(response.getEntity()
										.getContent()));
						StringBuilder builder = new StringBuilder();
						for (String line = null; (line = reader.readLine()) != null;) {
							builder.append(line);
						}
						reader.close();
						Log.i(TAG, "response is " + builder.toString());

						JSONObject jsonResponse = new JSONObject(builder
								.toString());

						Log.d(TAG, "Status Code: " + statusCode);

						// On HTTP 200 the code is always "200". A true "exists" sets the third
						// slot so the account is marked as existing. Otherwise the message is set
						// only when "success" equals "ok". If "success" is absent, get throws and
						// the result becomes all nulls.
						if (statusCode == 200) {

							Log.d(TAG, "Status 200");

							respCode = "200";

							if (jsonResponse.has("exists")
									&& jsonResponse.getBoolean("exists")) {
								respMessage = "Login Successful!";
								respExists = "exists";
							} else if ("ok".equals(jsonResponse.get("success"))) {
								respMessage = "Login Successful!";
							}
						} else {
							// parse error json object
							JSONObject error = jsonResponse
									.getJSONObject("error");
							// On any other status the body must contain an error object with code
							// and msg. Code "-1" takes its message from the first entry of the
							// param array instead.
							respCode = error.getString("code");
							respMessage = error.getString("msg");

							// code -1 carries the message in the first param entry
							if (respCode.equals("-1")) {
								JSONArray param = error.getJSONArray("param");
								JSONObject paramItem = param.getJSONObject(0);
								respMessage = paramItem.getString("msg");
							}
						}
						// The result is always three slots: code, message and exists marker.
						// Failure paths leave the code null, so onPostExecute does not take the
						// success branch.
						stringPair = new String[] { respCode, respMessage,
								respExists };

					} catch (UnknownHostException unknownHost) {
						// UnknownHostException, ClientProtocolException and
						// UnsupportedEncodingException all extend IOException. Their catches must
						// stay above the IOException catch, or they would never be reached.
						unknownHost.printStackTrace();
						stringPair = new String[] { null,
								"No data connection!", null };
					} catch (JSONException e) {
						e.printStackTrace();
						stringPair = new String[] { null, null, null };
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						stringPair = new String[] { null, null, null };
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						stringPair = new String[] { null,
								"Unable to connect. Please try again later!",
								null };
					} catch (IOException e) {
						e.printStackTrace();
						stringPair = new String[] { null,
								"Unable to connect. Please try again later!",
								null };
					} finally {
						// Runs on success and failure alike, releasing the connections of the
						// client created for this request.
						client.getConnectionManager().shutdown();
					}
					return stringPair;
				}

				@Override
				protected void onPostExecute(String[] result) {
					super.onPostExecute(result);
					dialog.dismiss();

					((Button) findViewById(R.id.btnNext)).setEnabled(true);

					// Only code "200" stores the credentials, sets the account-exists flag from
					// the third slot, starts UpdaterService and moves on. The toast below shows
					// result[1] in every case, including success.
					if ("200".equals(result[0])) {
						((BabbleIMApplication) getApplicationContext())
								.setRegResult("200");
						((BabbleIMApplication) getApplicationContext())
								.setUsername(username);
						((BabbleIMApplication) getApplicationContext())
								.setPassword(hPassword);

						if (result[2] != null) {
							((BabbleIMApplication) getApplicationContext())
									.setAccountExists(true);
						} else {
							((BabbleIMApplication) getApplicationContext())
									.setAccountExists(false);
						}

						UpdaterService.start(getApplicationContext());

						Intent fragIntent = new Intent(
								VerificationActivity.this,
								ViewPagerFragmentActivity.class);
						// The pager activity is started and this activity finishes, so Back does
						// not return to the sign-in form.
						fragIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						startActivity(fragIntent);
						finish();

					}
					// Display toast message here result[1]
					Toast.makeText(VerificationActivity.this, result[1],
							Toast.LENGTH_LONG).show();

				}

			}.execute(msisdn, password);

		} else {
			Toast.makeText(getApplicationContext(), "Invalid number!",
					Toast.LENGTH_LONG).show();
		}
	}

	public static boolean isMsisdnValid(String msisdn) {
		return true;
	}

	/**
	 * Posts number, device id, verification code, stored password and os to the reset_password
	 * endpoint when exists is true, or to the register endpoint otherwise. On code "200" it saves
	 * the password and opens the pager activity like the verification path.
	 */
	@SuppressWarnings("unused")
	private void userRegistration(boolean exists) {

		String vcode = "1234";
		if (!TextUtils.isEmpty(vcode.trim())) {

			String msisdn = ((BabbleIMApplication) getApplicationContext())
					.getUsername();
			String imei = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
					.getDeviceId();
			// Only null triggers the UUID fallback here. The device id is not trimmed or stripped
			// of separators.
			if (imei == null) {
				imei = UUID.randomUUID().toString();
			}

			String password = ((BabbleIMApplication) getApplicationContext())
					.getPassword();
			String os = "android";

			new AsyncTask<String, String, String[]>() {

				String password = null;

				@Override
				protected void onPreExecute() {
					dialog = new ProgressDialog(VerificationActivity.this);
					dialog.setMessage("Loading...");
					dialog.setCancelable(false);
					dialog.show();
				}

				@Override
				protected String[] doInBackground(String... params) {
					// params follow the execute call: msisdn, imei, vcode, password, os. Index 3
					// is kept for onPostExecute.
					password = params[3];
					HttpClient client = new DefaultHttpClient();
					HttpPost postRegister;

					Log.d(TAG, "exists" + exists);

					if (exists) {
						postRegister = new HttpPost(
								"http://staging.example:5224/v1/user/reset_password");
					} else {
						postRegister = new HttpPost(
								"http://staging.example:5224/v1/user/register");
					}

					postRegister.setHeader("Content-Type", "application/json");

					JSONObject jsonContentRegister = new JSONObject();
					String[] stringPair = null;
					try {

						jsonContentRegister.put("msisdn", params[0]);
						jsonContentRegister.put("device_id", params[1]);
						jsonContentRegister.put("vcode", params[2]);
						jsonContentRegister.put("password", params[3]);
						jsonContentRegister.put("os", params[4]);
						jsonContentRegister.put("partner_id", "heyu");

						postRegister.setEntity(new StringEntity(
								jsonContentRegister.toString()));
						HttpResponse response = client.execute(postRegister);
						int statusCode = response.getStatusLine()
								.getStatusCode();
						String respCode = null;
						String respMessage = null;
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(response.getEntity()
										.getContent()));
						StringBuilder builder = new StringBuilder();
						for (String line = null; (line = reader.readLine()) != null;) {
							builder.append(line);
						}
						reader.close();
						Log.i(TAG, "**response is " + builder.toString());
						JSONObject jsonResponse = new JSONObject(builder
								.toString());

						if (statusCode == 200) {

							Log.d(TAG, "Status 200");

							if ("ok".equals(jsonResponse.get("success"))) {
								respCode = "200";
								respMessage = "Registration Success!";
							}
						} else {
							// parse error json object
							JSONObject error = jsonResponse
									.getJSONObject("error");
							respCode = error.getString("code");
							respMessage = error.getString("msg");

							// code -1 carries the message in the first param entry
							if (respCode.equals("-1")) {
								JSONArray param = error.getJSONArray("param");
								JSONObject paramItem = param.getJSONObject(0);
								respMessage = paramItem.getString("msg");
							}
						}
						// The success array has two slots and the error arrays three;
						// onPostExecute reads only slots 0 and 1.
						stringPair = new String[] { respCode, respMessage };

					} catch (UnknownHostException unknownHost) {
						unknownHost.printStackTrace();
						stringPair = new String[] { null,
								"No data connection!", null };
					} catch (JSONException e) {
						e.printStackTrace();
						stringPair = new String[] { null, null, null };
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						stringPair = new String[] { null, null, null };
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						stringPair = new String[] { null,
								"Unable to connect. Please try again later!",
								null };
					} catch (IOException e) {
						e.printStackTrace();
						stringPair = new String[] { null,
								"Unable to connect. Please try again later!",
								null };
					} finally {
						client.getConnectionManager().shutdown();
					}
					return stringPair;
				}

				@Override
				protected void onPostExecute(String[] result) {
					super.onPostExecute(result);
					dialog.dismiss();

					if ("200".equals(result[0])) {

						((BabbleIMApplication) getApplicationContext())
								.setPassword(password);

						UpdaterService.start(getApplicationContext());

						Intent fragIntent = new Intent(
								VerificationActivity.this,
								ViewPagerFragmentActivity.class);
						fragIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						startActivity(fragIntent);
						finish();
					}
					// Display toast message here result[1]
					Toast.makeText(VerificationActivity.this, result[1],
							Toast.LENGTH_LONG).show();

				}

			}.execute(msisdn, imei, vcode, password, os);

		}

	}

	/**
	 * Turns a device id into a hex hash. It needs at least 14 characters, or substring throws. For
	 * "123456789012345", the four slices give "654321", "87" and "432109" after reversal, and "5"
	 * becomes 106-5=101, the character 'e'. The input to hash is "voyager" + "e" + "432109" + "87"
	 * + "654321" + the current time in milliseconds. Because of the timestamp, the same id gives a
	 * different hash on each call.
	 */
	private String encryptPassword(String randstring) {
		String stra, strb, strc, strd;

		stra = randstring.substring(0, 6);
		strb = randstring.substring(6, 8);
		strc = randstring.substring(8, 14);
		strd = randstring.substring(14);

		stra = new StringBuffer(stra).reverse().toString();
		strb = new StringBuffer(strb).reverse().toString();
		strc = new StringBuffer(strc).reverse().toString();

		// The tail is empty for exactly 14 characters. A tail that is not a decimal int, such as
		// 18 hex characters from a UUID, becomes "0".
		if (TextUtils.isEmpty(strd)) {
			strd = "";
		} else {
			try {
				strd = (char) (106 - Integer.parseInt(strd)) + "";
			} catch (NumberFormatException e) {
				strd = "0";
			}
		}

		String newstring = "voyager" + strd + strc + strb + stra
				+ System.currentTimeMillis();
		try {
			// If SHA-256 or UTF-8 is unavailable, an empty string is returned instead of a hash.
			newstring = computeHash(newstring);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			newstring = "";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			newstring = "";
		}
		return newstring;
	}

	/**
	 * Gives the SHA-256 digest of the UTF-8 bytes as 64 lowercase hex characters.
	 */
	private String computeHash(String input) throws NoSuchAlgorithmException,
			UnsupportedEncodingException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.reset();
		byte[] byteData = digest.digest(input.getBytes("UTF-8"));
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < byteData.length; i++) {
			// Adding 0x100 turns each byte into a value from 256 to 511, always three hex digits;
			// dropping the first keeps two zero-padded digits. For example, byte 0x0a gives 266,
			// which is "10a", which becomes "0a".
			sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16)
					.substring(1));
		}
		return sb.toString();

	}

	@Override
	protected void onPause() {
		// The dialog belongs to this activity's window, so it is dismissed before the activity
		// leaves the foreground. A task finishing later calls dismiss again.
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onPause();

	}
}
