/*
 * Uploads the device's phone contacts to a buddy-matching web service and stores the people it
 * matches as roster entries. On a background thread, doInBackground reads every phone row into a
 * JSON address book of msisdn and name pairs, and uploadJSON posts it to the given URL with the
 * application's token header. A response whose "success" is "ok" sets the application's
 * first-match and success flags, then inserts each returned match. An error response clears the
 * success flag and becomes a "code message" result string. onPostExecute closes the optional
 * dialog and toasts either that string or the match count.
 */
package com.elvitro.heyu.activities.contacts;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.widget.Toast;

import com.elvitro.heyu.BabbleIMApplication;
import com.elvitro.heyu.dao.RosterDAO;
import com.elvitro.heyu.services.constants.IMConstants;
import com.elvitro.heyu.utilities.AsyncGetToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncBuddyMatch extends AsyncTask<String, Void, String>{
	private final static String TAG = AsyncBuddyMatch.class.getSimpleName();
	private Context context;
	private ProgressDialog dialog;
	
	private String buddyMatchApi;
	
	private final static String TOKEN = "X-YAP-TOKEN";
	private final static String PASSWORD = "password";
	private final static String USERNAME = "username";
	private final static String ADDRESS_BOOK = "address_book";
	private final static String MSISDN = "msisdn";
	private final static String NAME = "name";
	/**
	 * Written from the response on the background thread and read in onPostExecute for the toast;
	 * stays 0 when the response has no "total_matches".
	 */
	private int total_matches = 0;
	
	
	public AsyncBuddyMatch(Context context, ProgressDialog dialog, String buddyMatchApi) {
		this.context = context;
		this.dialog = dialog;
		this.buddyMatchApi = buddyMatchApi;
	}
	
	@Override
	protected void onPreExecute() {
		if(dialog != null) dialog.show();
	}
	
	@Override
	protected String doInBackground(String... params) {	
		Log.i(TAG, "async buddy matching...");
		
		JSONObject jsonContacts = new JSONObject();
		
		ContentResolver cr = context.getContentResolver();        
		Cursor cursor = cr.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
				null, 
				null, 
				null, 
				null);
		
		// With no phone rows nothing is uploaded, and the null result makes the toast report 0
		// matches.
		if (cursor != null && cursor.getCount() > 0) {
			
			try {
				cursor.moveToFirst();
				
				String name;
				String phoneNumber;
				
				JSONArray jsonArray = new JSONArray();
				
				// One entry per phone row, not per contact, so a contact with two numbers is sent
				// twice; moveToNext at the end of the body keeps the cursor in step with i.
				for(int i = 0;  i < cursor.getCount() ; i++){
					name = cursor.getString(cursor.getColumnIndex(
							ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

					phoneNumber = cursor.getString(cursor.getColumnIndex(
							ContactsContract.CommonDataKinds.Phone.NUMBER)); 
					
					// Formatting and then stripping separators sends the number in bare dialable
					// form, e.g. "555-123-4567" becomes "5551234567".
					phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber);				
					phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
					
				
					JSONObject contact = new JSONObject();
					
					contact.put(MSISDN, phoneNumber);
					contact.put(NAME,name);
					
					Log.i(TAG, "contact row " + i);
					
					jsonArray.put(contact);
					
					cursor.moveToNext();
				}
				
				jsonContacts.put(ADDRESS_BOOK, jsonArray);
				
				Log.i(TAG , "JSON entries: " + jsonArray.length());
				
				// Closed before the network call so the cursor is not held during the upload; the
				// check after the try covers paths that skip this line.
				cursor.close();
				
				String result = uploadJSON(jsonContacts);
				// A null result means the request failed; the success flag is cleared and null is
				// returned, so the toast shows the match count.
				if( result != null ){
					JSONObject jsonResponse = new JSONObject(result);
					
					// The field must hold the string "ok"; any other value takes the error branch.
					if(jsonResponse.has("success") && jsonResponse.get("success").equals("ok") ){
						
						((BabbleIMApplication) context.getApplicationContext()).setFirstBuddyMatch(false);
						((BabbleIMApplication) context.getApplicationContext()).setBuddyMatchSuccess(true);
						
						if(jsonResponse.has("total_matches"))
							total_matches = jsonResponse.getInt("total_matches");
								
						if(jsonResponse.has("matches")){
							JSONArray matchesArray = jsonResponse.getJSONArray("matches");
							for(int i = 0; i < matchesArray.length() ; i++){
								JSONObject match = matchesArray.getJSONObject(i);
								
								// Matches missing either field are skipped without notice.
								if( match.has("username") &&
									match.has("display_name")){
									
									String username = match.getString("username");
									String display_name = match.getString("display_name");
									
									Log.i(TAG, "insert to db match " + i);
									// The roster address is the username plus the IM suffix; the
									// display name comes from the server and the third field is
									// left empty.
									RosterDAO.insertRoster(
											context, 
											username + IMConstants.IM_SUFFIX,
											display_name,
											"",
											username);
								}
							}
						}
						
					} else {
						
						((BabbleIMApplication) context.getApplicationContext()).setBuddyMatchSuccess(false);
						
						if( jsonResponse.has("error") ){
							JSONObject errorObj = jsonResponse.getJSONObject("error");
							
							if( errorObj.has("code") ){
								int code = errorObj.getInt("code");
								String message = "";
								
								if( errorObj.has("msg") )
									message = errorObj.getString("msg");

								Log.i(TAG, "error buddy match code " + code);
								
								// token errors: request a new token
								if(code == -4 
										|| code == -3)
									new AsyncGetToken(context, true).execute();
									
								// The success flag was already cleared above. An error object
								// without "code", or a response with neither success nor error,
								// ends in a null result.
								return code + " " + message;
							}
									
							
						} else 
							return null;
					}
					
				}else {
					((BabbleIMApplication) context.getApplicationContext()).setBuddyMatchSuccess(false);
				}
			} catch (JSONException e) {
				// Also reached when the response body is not valid JSON.
				e.printStackTrace();

				((BabbleIMApplication) context.getApplicationContext()).setBuddyMatchSuccess(false);
			}
		}
		if (cursor != null && !cursor.isClosed()) cursor.close();
		

		
		return null;
	}
	
	@Override
	public void onPostExecute(String result) {
		
		// Toasts are shown only when a dialog was supplied, so runs without one report nothing to
		// the user.
		if(dialog != null && dialog.isShowing())
			dialog.dismiss();
		
		if( result != null && dialog != null){
			
			Toast.makeText(context, result,Toast.LENGTH_LONG).show();
			
		} else if( result == null && dialog != null){
			Toast.makeText(context, total_matches + " match(es) found!",Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * Returns the whole response body with its line breaks removed by readLine, whatever the HTTP
	 * status, which is only logged; returns null when the request fails.
	 */
	private String uploadJSON(JSONObject param){
	
		DefaultHttpClient httpclient = new DefaultHttpClient();
				
		HttpPost request = new HttpPost(buddyMatchApi);
		
		request.setHeader("content-type", "application/json");

		// The token is read from the application object at upload time.
		request.setHeader(TOKEN, ((BabbleIMApplication) context.getApplicationContext()).getToken());
	    
	    try {
			StringEntity entity = new StringEntity(param.toString(), "UTF-8");
			
			request.setEntity(entity);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	    
		try {
			HttpResponse response = httpclient.execute(request);
			
	        Log.i(TAG,"Statusline : "+response.getStatusLine());
	        
	        InputStream data = response.getEntity().getContent();
	        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(data));
	        
	        String responeLine;
	        StringBuilder responseBuilder = new StringBuilder();
	        
	        while((responeLine = bufferedReader.readLine()) != null){
	        	responseBuilder.append(responeLine);
	        }
	        
	        bufferedReader.close();
	        Log.i(TAG,"Response length : "+responseBuilder.length());
	        
	        return responseBuilder.toString();
	        
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The return value is built before this finally block runs, so the body is fully read
			// before the connection manager shuts down.
			httpclient.getConnectionManager().shutdown();
		}
		
		return null;

	}
}
