/*
 * Runs each server transaction on one shared Bundle. A RequestMethods call first fills the bundle
 * with request data. RestExecutor.executeAPI then sends it and writes "result" and "response_body"
 * back into the bundle. A ResponseMethods parser turns the JSON body into a result string, and the
 * same bundle is returned with "result" overwritten. The top-up and bucket calls first add a
 * stored token, and on an "expire" result they log in again once with saved credentials and retry.
 */
package com.gartevex.connect.utils;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import org.apache.http.client.HttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionMethods {
	public static final int TRANSACTION_CODE_LOGIN = 1;
	public static final int TRANSACTION_CODE_MIN_VERIFICATION = 2;
	public static final int TRANSACTION_CODE_REGISTER = 3;
	public static final int TRANSACTION_CODE_TOP_UP = 4;
	public static final int TRANSACTION_CODE_CHECK_BUCKET = 5;
	private static final String TAG = TransactionMethods.class.getSimpleName();
	/**
	 * Bundle key that allows one retry after an expired token. A missing key reads as true. It is
	 * set to false before the retry, so a second expiry ends in "fail" instead of looping.
	 */
	private static final String IS_REACQUIRE = "is_reacquire_token";
	
	/**
	 * Logs in with the saved credentials in a fresh bundle, so the caller's bundle is left as it
	 * was. Returns true only when the request succeeds, the body is non-empty and it parses as
	 * JSON. The string that parseLogin returns is ignored.
	 */
	public static boolean reAcquireToken(Context _c, HttpClient _h){
		Bundle b = ConnectUtils.getConnectCredentials(_c);
		Bundle b1 = new Bundle();
		b1.putString("input_1", b.getString("fet_no"));
		b1.putString("input_2", b.getString("connect_password") );
		RequestMethods.login(b1);
		RestExecutor.executeAPI(b1, _h);
		String response = b1.getString("response_body");
		String result = b1.getString("result");
		//get the result, if success proceed
		if("success".equals(result) && !TextUtils.isEmpty(response)){
			try{
				JSONObject jObject = new JSONObject(response);
				ResponseMethods.parseLogin(jObject, b1, _c);
				return true;
			}catch(JSONException e){
				Log.e(TAG, "JSON Exception error");
			}
		}
		return false;
	}
	public static Bundle minVerification(Context _c,Bundle b1 , HttpClient _h) {
		String result="", response="";
		RequestMethods.minVerification(b1);
		RestExecutor.executeAPI(b1, _h);
		response = b1.getString("response_body");
		result = b1.getString("result");
		
		// Only a "success" result with a non-empty body gets parsed. Otherwise the executor's own
		// result is passed back unchanged.
		if("success".equals(result) && !TextUtils.isEmpty(response)){
			try{
				JSONObject jObject = new JSONObject(response);
				result = ResponseMethods.parseMinVerification(jObject, b1, _c);
			}catch(JSONException e){
				Log.e(TAG, "JSON Exception error");
				result = "fail";
				b1.putString("msg", "Something went wrong");
			}
		}
		Log.d(TAG, "result = " + result);
		b1.putString("result", result);
		return b1;
	}
	
	public static Bundle register(Context _c,Bundle b1 , HttpClient _h) {
		String result="", response="";
		RequestMethods.register(b1);
		RestExecutor.executeAPI(b1, _h);
		response = b1.getString("response_body");
		result = b1.getString("result");
		
		if("success".equals(result) && !TextUtils.isEmpty(response)){
			try{
				JSONObject jObject = new JSONObject(response);
				result = ResponseMethods.parseRegister(jObject, b1, _c);
			}catch(JSONException e){
				Log.e(TAG, "JSON Exception error");
				result = "fail";
				b1.putString("msg", "Something went wrong");
			}
		}
		
		// Login reuses the same bundle, so its request is built from whatever fields registration
		// left there. The final "result" is the login's, not the registration's.
		if("success".equals(result)){
			RequestMethods.login(b1);
			RestExecutor.executeAPI(b1, _h);
			response = b1.getString("response_body");
			result = b1.getString("result");
			//get the result, if success proceed
			if("success".equals(result) && !TextUtils.isEmpty(response)){
				try{
					JSONObject jObject = new JSONObject(response);
					result = ResponseMethods.parseLogin(jObject, b1, _c);
				}catch(JSONException e){
					Log.e(TAG, "JSON Exception error");
					result = "fail";
					b1.putString("msg", "Something went wrong");
				}
			}
		}
		b1.putString("result", result);
		return b1;
	}
	
	/**
	 * Sends a reset-password request first. Only when parseReset returns "success" does it log in,
	 * using the same bundle.
	 */
	public static Bundle login(Context _c,Bundle b1 , HttpClient _h) {
		String result="", response="";
		RequestMethods.resetPassword(b1);
		RestExecutor.executeAPI(b1, _h);
		
		response = b1.getString("response_body");
		result = b1.getString("result");
		
		if("success".equals(result) && !TextUtils.isEmpty(response)){
			try{
				JSONObject jObject = new JSONObject(response);
				result = ResponseMethods.parseReset(jObject, b1, _c);
			}catch(JSONException e){
				Log.e(TAG, "JSON Exception error");
				result = "fail";
				b1.putString("msg", "Something went wrong");
			}
		}
		
		if("success".equals(result)){
			RequestMethods.login(b1);
			RestExecutor.executeAPI(b1, _h);
			response = b1.getString("response_body");
			result = b1.getString("result");
			//get the result, if success proceed
			if("success".equals(result) && !TextUtils.isEmpty(response)){
				try{
					JSONObject jObject = new JSONObject(response);
					result = ResponseMethods.parseLogin(jObject, b1, _c);
				}catch(JSONException e){
					Log.e(TAG, "JSON Exception error");
					result = "fail";
					b1.putString("msg", "Something went wrong");
				}
			}
		}
		b1.putString("result", result);
		return b1;
	}

	public static Bundle topUp(Context _c,Bundle b1, HttpClient _h) {
		String result = "", response = "";
		// The token has to be in the bundle before topUp builds the request from it.
		ExecutorThread.addTokenToBundle(_c, b1);
		RequestMethods.topUp(b1);
		RestExecutor.executeAPI(b1, _h);
		
		response = b1.getString("response_body");
		result = b1.getString("result");
		
		if("success".equals(result) && !TextUtils.isEmpty(response)){
			try{
				JSONObject jObject = new JSONObject(response);
				result = ResponseMethods.parseTopUp(jObject, b1, _c);
			}catch(JSONException e){
				Log.e(TAG, "JSON Exception error");
				result = "fail";
				b1.putString("msg", "Something went wrong");
			}
		}
		
		// Example: the first call yields "expire" and the flag is absent, so it reads true. If
		// reAcquireToken succeeds, the flag is cleared and the call recurses. If that call also
		// yields "expire", it ends with "fail" and a message. The recursive result is returned as
		// is, since it already set "result".
		if("expire".equals(result)){
			if(b1.getBoolean(IS_REACQUIRE, true)){
				if(reAcquireToken(_c, _h)){
					b1.putBoolean(IS_REACQUIRE, false);
					b1 = topUp(_c, b1, _h);
					return b1;
				}else{
					b1.putString("msg", "Something went wrong");
					result = "fail";
				}
			}else{
				b1.putString("msg", "Something went wrong");
				result = "fail";
			}
		}
		
		b1.putString("result", result);
		return b1;
	}

	public static Bundle checkBucket(Context _c, Bundle b1, HttpClient _h) {
		String result = "", response = "";
		ExecutorThread.addTokenToBundle(_c, b1);
		RequestMethods.checkBucket(b1);
		RestExecutor.executeAPI(b1, _h);
		
		response = b1.getString("response_body");
		result = b1.getString("result");
		
		if("success".equals(result) && !TextUtils.isEmpty(response)){
			try{
				JSONObject jObject = new JSONObject(response);
				result = ResponseMethods.parseBucket(jObject, b1, _c);
			}catch(JSONException e){
				Log.e(TAG, "JSON Exception error");
				result = "fail";
				b1.putString("msg", "Something went wrong");
			}
		}
		
		// Same single-retry handling as the top-up call, guarded by the same bundle flag.
		if("expire".equals(result)){
			if(b1.getBoolean(IS_REACQUIRE, true)){
				if(reAcquireToken(_c, _h)){
					b1.putBoolean(IS_REACQUIRE, false);
					b1 = checkBucket(_c, b1, _h);
					return b1;
				}else{
					b1.putString("msg", "Something went wrong");
					result = "fail";
				}
			}else{
				b1.putString("msg", "Something went wrong");
				result = "fail";
			}
		}
		
		b1.putString("result",result);
		return b1;
	}
}
