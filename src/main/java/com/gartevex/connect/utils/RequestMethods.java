/*
 * Builds HTTP request descriptions into a Bundle. Each transaction method writes the method code,
 * the full URL, an array of "Name: value" header lines and a body string under the KEY_ constants,
 * then returns the same bundle it was given. Inputs come from the bundle as input_1, input_2 and
 * input_3, and the authenticated calls also read token. The base URL comes from getURL with the
 * build constant, which picks scheme, host and port.
 */
package com.gartevex.connect.utils;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestMethods {
	
	/**
	 * Bundle keys written by every builder here; the value under KEY_METHOD is one of the METHOD_
	 * codes below.
	 */
	public static final String KEY_BODY = "body";
	public static final String KEY_HEADERS = "headers";
	public static final String KEY_URL = "url";
	public static final String KEY_METHOD = "method";
	
	public static final int METHOD_GET = 1;
	public static final int METHOD_POST = 2;
	public static final int METHOD_PUT = 3;
	public static final int METHOD_DELETE = 4;
	
	private static final int BUILD_PROD = 1;
	private static final int BUILD_STAGING = 0;
	
	private static final String URL_PREFIX_HTTP = "http://";
	private static final String URL_PREFIX_HTTPS = "https://";
	
	private static final String URL_SUFFIX_API_V1 = "/api/v1";
	private static final String URL_SUFFIX_API_V2 = "/api/v2";
	
	private static final String URL_SUFFIX_USERS_LOGIN = "/users/login";
	private static final String URL_SUFFIX_USERS_VERIFY = "/users/verify/min";
	private static final String URL_SUFFIX_USERS_REGISTER = "/users/register";
	private static final String URL_SUFFIX_USERS_RESET = "/users/reset/password";
	private static final String URL_SUFFIX_USERS_TOPUP = "/users/topup";
	private static final String URL_SUFFIX_USERS_BUCKET = "/users/bucket";
	
	/**
	 * 1 selects the production host over https on port 8081, 0 the staging host over http on port
	 * 8080; with 0 here, every builder targets staging.
	 */
	public final static int build = 0;
	private static final String URL_CONNECT_IP_STAGING = "dev-api.service.example";
	private static final String URL_CONNECT_IP_PROD = "api.service.example";
	
	private static final int URL_CONNECT_PORT_STAGING = 8080;
	private static final int URL_CONNECT_PORT_PROD = 8081;
	
	private static final boolean STAGING_VIA_HTTPS = false;
	private static final boolean PROD_VIA_HTTPS = true;
	
	private static final int URL_DEFAULT_PORT_HTTP = 80;
	private static final int URL_DEFAULT_PORT_HTTPS = 443;
	
	private static final String HEADER_KEY_CONTENT_TYPE = "Content-Type";
	private static final String HEADER_VALUE_CONTENT_TYPE_JSON = "application/json; charset=UTF-8";
	private static final String HEADER_KEY_COOKIE = "cookie";
	private static final String HEADER_DELIMITER_COLON = ": ";
	private static final String DELIMITER_COLON = ":";
	
	public RequestMethods() {}
	
	/**
	 * Describes a POST with a JSON content type carrying the number from input_1 as fet_no and the
	 * password from input_2. org.json drops a key whose value is null, so a missing input is left
	 * out of the body.
	 */
	public static Bundle login(Bundle transactionBundle) {
		transactionBundle.putInt(KEY_METHOD, METHOD_POST);
		transactionBundle.putString(KEY_URL, getURL(build) + URL_SUFFIX_API_V2 
				+ URL_SUFFIX_USERS_LOGIN);
		
		String[] headers = new String[] {
			HEADER_KEY_CONTENT_TYPE + HEADER_DELIMITER_COLON + HEADER_VALUE_CONTENT_TYPE_JSON
		};
		transactionBundle.putStringArray(KEY_HEADERS, headers);
		
		JSONObject json = new JSONObject();
		String min = transactionBundle.getString("input_1");
		String password = transactionBundle.getString("input_2");
		// JSONException is only caught and printed, so the body is whatever the object holds at
		// that point.
		try {
			json.put("fet_no", min);
			json.put("password", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		transactionBundle.putString(KEY_BODY, json.toString());
		
		return transactionBundle;
	}
	
	/**
	 * Same header and URL pattern as login, with only fet_no in the body.
	 */
	public static Bundle minVerification(Bundle transactionBundle) {
		transactionBundle.putInt(KEY_METHOD, METHOD_POST);
		transactionBundle.putString(KEY_URL, getURL(build) + URL_SUFFIX_API_V2 
				+ URL_SUFFIX_USERS_VERIFY);
		
		String[] headers = new String[] {
			HEADER_KEY_CONTENT_TYPE + HEADER_DELIMITER_COLON + HEADER_VALUE_CONTENT_TYPE_JSON
		};
		transactionBundle.putStringArray(KEY_HEADERS, headers);
		
		JSONObject json = new JSONObject();
		String min = transactionBundle.getString("input_1");
		try {
			json.put("fet_no", min);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		transactionBundle.putString(KEY_BODY, json.toString());
		
		return transactionBundle;
	}
	
	/**
	 * Sends fet_no, password and vcode from the first three inputs; resetPassword builds the
	 * identical body for its own path.
	 */
	public static Bundle register(Bundle transactionBundle) {
		transactionBundle.putInt(KEY_METHOD, METHOD_POST);
		transactionBundle.putString(KEY_URL, getURL(build) + URL_SUFFIX_API_V2 
				+ URL_SUFFIX_USERS_REGISTER);
		
		String[] headers = new String[] {
			HEADER_KEY_CONTENT_TYPE + HEADER_DELIMITER_COLON + HEADER_VALUE_CONTENT_TYPE_JSON
		};
		transactionBundle.putStringArray(KEY_HEADERS, headers);
		
		JSONObject json = new JSONObject();
		String min = transactionBundle.getString("input_1");
		String password = transactionBundle.getString("input_2");
		String vcode = transactionBundle.getString("input_3");
		try {
			json.put("fet_no", min);
			json.put("password", password);
			json.put("vcode", vcode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		transactionBundle.putString(KEY_BODY, json.toString());
		
		return transactionBundle;
	}
	
	public static Bundle resetPassword(Bundle transactionBundle) {
		transactionBundle.putInt(KEY_METHOD, METHOD_POST);
		transactionBundle.putString(KEY_URL, getURL(build) + URL_SUFFIX_API_V2 
				+ URL_SUFFIX_USERS_RESET);
		
		String[] headers = new String[] {
			HEADER_KEY_CONTENT_TYPE + HEADER_DELIMITER_COLON + HEADER_VALUE_CONTENT_TYPE_JSON
		};
		transactionBundle.putStringArray(KEY_HEADERS, headers);
		
		JSONObject json = new JSONObject();
		String min = transactionBundle.getString("input_1");
		String password = transactionBundle.getString("input_2");
		String vcode = transactionBundle.getString("input_3");
		try {
			json.put("fet_no", min);
			json.put("password", password);
			json.put("vcode", vcode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		transactionBundle.putString(KEY_BODY, json.toString());
		
		return transactionBundle;
	}
	
	/**
	 * Adds a cookie header from token; a null token is concatenated as the text "null", while
	 * addTokenToBundle supplies an empty string when no profile token exists. The body holds only
	 * the voucher from input_2 as pin.
	 */
	public static Bundle topUp(Bundle transactionBundle) {
		transactionBundle.putInt(KEY_METHOD, METHOD_POST);
		transactionBundle.putString(KEY_URL, getURL(build) + URL_SUFFIX_API_V2 
				+ URL_SUFFIX_USERS_TOPUP);
		
		String token = transactionBundle.getString("token");
		String[] headers = new String[] {
			HEADER_KEY_CONTENT_TYPE + HEADER_DELIMITER_COLON + HEADER_VALUE_CONTENT_TYPE_JSON,
			HEADER_KEY_COOKIE + HEADER_DELIMITER_COLON + token
		};
		transactionBundle.putStringArray(KEY_HEADERS, headers);
		
		JSONObject json = new JSONObject();
		transactionBundle.getString("input_1");
		String voucherNumber = transactionBundle.getString("input_2");
		try {
			json.put("pin", voucherNumber);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		transactionBundle.putString(KEY_BODY, json.toString());
		
		return transactionBundle;
	}
	
	/**
	 * A GET with only the cookie header and an empty body string.
	 */
	public static Bundle checkBucket(Bundle transactionBundle) {
		transactionBundle.putInt(KEY_METHOD, METHOD_GET);
		transactionBundle.putString(KEY_URL, getURL(build) + URL_SUFFIX_API_V2 
				+ URL_SUFFIX_USERS_BUCKET);
		
		String token = transactionBundle.getString("token");
		String[] headers = new String[] {
			HEADER_KEY_COOKIE + HEADER_DELIMITER_COLON + token
		};
		transactionBundle.putStringArray(KEY_HEADERS, headers);
		transactionBundle.putString(KEY_BODY, "");
		
		return transactionBundle;
	}
	
	/**
	 * Joins scheme, host, a colon and the port; for build 0 that is http, the staging host and
	 * 8080. Any value other than 0 or 1 also uses http and the staging host, but getPort gives 80
	 * for it.
	 */
	public static String getURL(int build) {
		if (build == 1) {
			return URL_PREFIX_HTTPS + URL_CONNECT_IP_PROD + DELIMITER_COLON + getPort(build);
		} else if (build == 0) {
			return URL_PREFIX_HTTP + URL_CONNECT_IP_STAGING + DELIMITER_COLON + getPort(build);
		} else {
			return URL_PREFIX_HTTP + URL_CONNECT_IP_STAGING + DELIMITER_COLON + getPort(build);
		}
	}
	
	/**
	 * 1 maps to 8081, 0 to 8080, and anything else to the default http port 80.
	 */
	public static int getPort(int build) {
		if (build == 1) {
			return URL_CONNECT_PORT_PROD;
		} else if (build == 0) {
			return URL_CONNECT_PORT_STAGING;
		} else {
			return URL_DEFAULT_PORT_HTTP;
		}
	}

}
