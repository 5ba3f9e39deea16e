/*
 * Turns parsed JSON replies from the account endpoints into a result string for the caller and, on
 * success, passes the account fields to ConnectUtils.saveProfile. Each parse method first copies
 * the reply's code and msg into the transaction bundle. parseTopUp and parseBucket skip that copy
 * when the code signals expiry. Each method then decides success by its own rule: a non-empty
 * Set-Cookie response header for login, an exact code for register, reset and verification, and a
 * present balance object for top-up and bucket. The bundle is the one RestExecutor.executeAPI
 * filled, so login relies on its RESPONSE_HEADERS entry in "Name: value" form. Field reads go
 * through lenient helpers that log and fall back instead of throwing.
 */
package com.gartevex.connect.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseMethods {

    private static final String TAG = ResponseMethods.class.getCanonicalName();

    /**
     * Success depends only on the session cookie, not on the code field: a reply with a code but
     * no Set-Cookie header still yields FAIL. The saved password is the one the caller put in the
     * request bundle under INPUT_2, because the reply carries none.
     */
    public static String parseLogin(JSONObject jObject, Bundle transactionBundle, Context context){
        String result = RestExecutor.FAIL;
        // Walks the header array that executeAPI stored under RESPONSE_HEADERS.
        String[] headers  = transactionBundle.getStringArray(RestExecutor.RESPONSE_HEADERS);
        String connectToken = getValueFromHeader(headers, "Set-Cookie");
        String fetNo = getString(jObject, "fet_no");
        String password = transactionBundle.getString(RestExecutor.INPUT_2);
        String sipUsername = getString(jObject, "connect_min");
        String sipPassword = getString(jObject, "nvs_credential");
        String callAloc = getString(jObject, "call_alloc");
        String callExpiry = getString(jObject, "call_expiry");
        String textAloc = getString(jObject, "text_alloc");
        String textExpiry = getString(jObject, "text_expiry");
        String code = getString(jObject, "code");
        String msg = getString(jObject, "msg");

        // code and msg are stored before the success check, so the caller can show the server's
        // message on failure as well.
        transactionBundle.putString("code", code);
        transactionBundle.putString("msg", msg);

        // connectToken is "" when no Set-Cookie header is present, so this test also covers the
        // missing-header case; a literal "null" value is rejected too.
        if(connectToken != null && !"".equals(connectToken)  && !"null".equals(connectToken) ){
            Log.d(TAG, "connectToken received");
            result = RestExecutor.SUCCESS;
            Log.d(TAG, "connectMin = " + sipUsername);
            // The token passed is everything after the header's ": ", cookie attributes included;
            // fields missing from the reply arrive here as the text "null".
            ConnectUtils.saveProfile(context, fetNo, password, null, null, connectToken, sipUsername, sipPassword, callAloc, callExpiry, textAloc, textExpiry, null, null);

        }
        Log.d(TAG, RestExecutor.RESULT +" = " + result);
        return result;
    }

    /**
     * Unlike login, success is decided by the code alone, and the password and token arguments to
     * saveProfile are null because a registration reply supplies neither.
     */
    public static String parseRegister(JSONObject jObject, Bundle transactionBundle, Context context){
        String result = RestExecutor.FAIL;
        String fetNo = getString(jObject, "fet_no");
        String sipUsername = getString(jObject, "connect_min");
        String sipPassword = getString(jObject, "nvs_credential");
        String callAloc = getString(jObject, "call_alloc");
        String callExpiry = getString(jObject, "call_expiry");
        String textAloc = getString(jObject, "text_alloc");
        String textExpiry = getString(jObject, "text_expiry");
        String code = getString(jObject, "code");
        String msg = getString(jObject, "msg");

        transactionBundle.putString("code", code);
        transactionBundle.putString("msg", msg);

        // getString never returns a Java null, and the equals test already rules out empty text;
        // only the exact value "reg01" counts, so a missing code, read as "null", fails.
        if(code != null && !"".equals(code)  && "reg01".equals(code) ){
            result = RestExecutor.SUCCESS;
            ConnectUtils.saveProfile(context, fetNo, null, null, null, null, sipUsername, sipPassword, callAloc, callExpiry, textAloc, textExpiry, null, null);
        }
        Log.d(TAG, RestExecutor.RESULT +" = " + result);
        return result;
    }

    /**
     * Same flow as parseRegister, differing only in the success code "res01".
     */
    public static String parseReset(JSONObject jObject, Bundle transactionBundle, Context context){
        String result = RestExecutor.FAIL;
        String fetNo = getString(jObject, "fet_no");
        String sipUsername = getString(jObject, "connect_min");
        String sipPassword = getString(jObject, "nvs_credential");
        String callAloc = getString(jObject, "call_alloc");
        String callExpiry = getString(jObject, "call_expiry");
        String textAloc = getString(jObject, "text_alloc");
        String textExpiry = getString(jObject, "text_expiry");
        String code = getString(jObject, "code");
        String msg = getString(jObject, "msg");

        transactionBundle.putString("code", code);
        transactionBundle.putString("msg", msg);

        if(code != null && !"".equals(code)  && "res01".equals(code) ){
            result = RestExecutor.SUCCESS;
            ConnectUtils.saveProfile(context, fetNo, null, null, null, null, sipUsername, sipPassword, callAloc, callExpiry, textAloc, textExpiry, null, null);
        }
        Log.d(TAG, RestExecutor.RESULT +" = " + result);
        return result;
    }

    /**
     * Returns one of three results: FAIL for any code other than "ver01", SUCCESS for "ver01" with
     * exist false or absent, and ALREADY_EXISTS for "ver01" with exist true. Nothing is saved to
     * the profile here.
     */
    public static String parseMinVerification(JSONObject jObject, Bundle transactionBundle, Context context){
        String result = RestExecutor.FAIL;
        String code = getString(jObject, "code");
        String msg = getString(jObject, "msg");

        transactionBundle.putString("code", code);
        transactionBundle.putString("msg", msg);

        if(code != null && "ver01".equals(code)){
            Log.d(TAG, "min verification success, code = " + code);
            result = RestExecutor.SUCCESS;
            // A missing exist field reads as false through getBoolean, giving SUCCESS rather than
            // an error.
            boolean exist = getBoolean(jObject, "exist");
            if (exist) {
                result = RestExecutor.ALREADY_EXISTS;
            }
        }

        return result;
    }

    /**
     * Separates an expired session from other outcomes; compared with parseBucket, the only extra
     * data are the delta figures, which are passed on to saveProfile.
     */
    public static String parseTopUp(JSONObject jObject, Bundle transactionBundle, Context context){
        String result = "";
        String msg = getString(jObject, "msg");
        String code = getString(jObject, "code");
        String fetNo = "";
        String sipUsername = "";
        String sipPassword = "";
        String callAloc = "";
        String callExpiry = "";
        String textAloc = "";
        String textExpiry = "";
        String deltaCallAloc = "";
        String deltaTextAloc = "";

        // On expiry, code and msg are not copied into the bundle and nothing is saved, so the
        // caller sees only EXPIRED.
        if("-top01".equals(code)){
            result = RestExecutor.EXPIRED;
            Log.d(TAG, "token is expired");
        }else {
            result = RestExecutor.FAIL;
            boolean success = false;

            // SUCCESS is set as soon as balance is present and non-null, whatever its fields
            // contain; fields absent inside it come back as "null" via getString.
            if (!jObject.isNull("balance")) {
                result = RestExecutor.SUCCESS;
                success = true;
                try {
                    JSONObject balanceObject = (JSONObject) jObject.get("balance");
                    fetNo = getString(balanceObject, "fet_no");
                    sipUsername = getString(balanceObject, "connect_min");
                    sipPassword = getString(balanceObject, "nvs_credential");
                    callAloc = getString(balanceObject, "call_alloc");
                    callExpiry = getString(balanceObject, "call_expiry");
                    textAloc = getString(balanceObject, "text_alloc");
                    textExpiry = getString(balanceObject, "text_expiry");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // delta is read even when balance is missing, but its values are then only logged,
            // because saving requires success. Example: a reply with delta but no balance returns
            // FAIL and saves nothing.
            if (!jObject.isNull("delta")) {
                try {
                    JSONObject deltaObject = (JSONObject) jObject.get("delta");
                    deltaCallAloc = getString(deltaObject, "call_alloc");
                    deltaTextAloc = getString(deltaObject, "text_alloc");
                    Log.d(TAG, "deltaCallAloc = " + deltaCallAloc + ", deltaTextAloc = " + deltaTextAloc);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if(success){
                ConnectUtils.saveProfile(context, fetNo, null, null, null, null, sipUsername, sipPassword, callAloc, callExpiry, textAloc, textExpiry, deltaCallAloc, deltaTextAloc);
            }
            transactionBundle.putString("code", code);
            transactionBundle.putString("msg", msg);
        }
        return result;
    }

    /**
     * Same shape as parseTopUp, with expiry code "-bucs01" and no delta handling, so saveProfile
     * gets null for the two delta arguments.
     */
    public static String parseBucket(JSONObject jObject, Bundle transactionBundle, Context context){
        String result = "";
        String msg = getString(jObject, "msg");
        String code = getString(jObject, "code");
        String fetNo = "";
        String sipUsername = "";
        String sipPassword = "";
        String callAloc = "";
        String callExpiry = "";
        String textAloc = "";
        String textExpiry = "";

        // Expiry skips both the bundle update and the save, and unlike parseTopUp it is not
        // logged.
        if("-bucs01".equals(code)){
            result = RestExecutor.EXPIRED;
        }else {
            result = RestExecutor.FAIL;
            boolean success = false;

            if (!jObject.isNull("balance")) {
                result = RestExecutor.SUCCESS;
                success = true;
                try {
                    JSONObject balanceObject = (JSONObject) jObject.get("balance");
                    fetNo = getString(balanceObject, "fet_no");
                    sipUsername = getString(balanceObject, "connect_min");
                    sipPassword = getString(balanceObject, "nvs_credential");
                    callAloc = getString(balanceObject, "call_alloc");
                    callExpiry = getString(balanceObject, "call_expiry");
                    textAloc = getString(balanceObject, "text_alloc");
                    textExpiry = getString(balanceObject, "text_expiry");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if(success){
                ConnectUtils.saveProfile(context, fetNo, null, null, null, null, sipUsername, sipPassword, callAloc, callExpiry, textAloc, textExpiry, null, null);
            }
            transactionBundle.putString("code", code);
            transactionBundle.putString("msg", msg);
        }

        return result;
    }


    /**
     * Returns the literal text "null" when the key is missing or unreadable, so callers compare
     * against "null" rather than testing for a Java null.
     */
    private static String getString(JSONObject jObject, String key){
        String value =  "null";
        try {
            value = jObject.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Falls back to false on a missing or unreadable key, logging the stack trace.
     */
    private static boolean getBoolean(JSONObject jObject, String key){
        boolean value = false;
        try {
            value = jObject.getBoolean(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Splits each "Name: value" entry on RestExecutor.COLON and compares the name
     * case-sensitively; the last matching header wins, and "" means none matched. Example:
     * "Set-Cookie: sid=1" yields "sid=1", while "set-cookie: sid=1" is not found.
     */
    private static String getValueFromHeader(String[] headers, String name){
        String value = "";
        for(String header: headers){
            String[] headerString = header.split(RestExecutor.COLON);
            if(headerString != null &&
                    headerString.length > 0){
                if(name != null){
                    if(name.equals(headerString[0])){
                        value = headerString[1];
                    }
                }
            }
        }
        return value;
    }

}
