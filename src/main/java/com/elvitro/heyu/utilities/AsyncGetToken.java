/*
 * Runs the token request off the main thread and hands the result to onPostExecute on the main
 * thread. doInBackground posts the credentials, reads the whole body, stores any token on the
 * application and returns it. onPostExecute starts a fresh AsyncBuddyMatch only for a non-null
 * result when asked to. I/O and JSON failures return null, so no retry follows them. The params
 * passed to execute are never read.
 */
package com.elvitro.heyu.utilities;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.elvitro.heyu.BabbleIMApplication;
import com.elvitro.heyu.activities.contacts.AsyncBuddyMatch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the token API for a new X-YAP-TOKEN with the stored username and password and stores it in
 * the application. The request body is {"username":…,"password":…}; the answer is
 * {"token":"…"}. With retryBuddyMatch, a buddy match runs again once a token is stored.
 */
public class AsyncGetToken extends AsyncTask<String, Void, String> {
	private final static String TAG = AsyncGetToken.class.getSimpleName();
	private final static String USERNAME = "username";
	private final static String PASSWORD = "password";
	private final static String TOKEN = "token";

	/**
	 * Its application context supplies the token API URL, the credentials and the buddy matching
	 * API.
	 */
	private Context context;
	private boolean retryBuddyMatch;

	public AsyncGetToken(Context context, boolean retryBuddyMatch) {
		this.context = context;
		this.retryBuddyMatch = retryBuddyMatch;
	}

	/**
	 * Returns the new token, or null when none was given.
	 */
	@Override
	protected String doInBackground(String... params) {
		BabbleIMApplication app = (BabbleIMApplication) context.getApplicationContext();
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			JSONObject credentials = new JSONObject();
			credentials.put(USERNAME, app.getUsername());
			credentials.put(PASSWORD, app.getPassword());

			HttpPost request = new HttpPost(app.getTokenApi());
			request.setHeader("content-type", "application/json");
			request.setEntity(new StringEntity(credentials.toString()));
			HttpResponse response = client.execute(request);
			Log.i(TAG, "Statusline : " + response.getStatusLine());

			// The body is read whatever the status. An error reply without a token field therefore
			// ends as null, and a non-JSON body throws JSONException.
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuilder body = new StringBuilder();
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					body.append(line);
				}
			} finally {
				reader.close();
			}

			JSONObject json = new JSONObject(body.toString());
			// The token is stored here, before returning, so the application holds it even if
			// onPostExecute never runs.
			if (json.has(TOKEN)) {
				String token = json.getString(TOKEN);
				app.setToken(token);
				return token;
			}
			Log.i(TAG, "No token: " + body);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Shutting down releases the client's connections on every exit path, including the
			// early return with a token.
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String token) {
		if (token != null && retryBuddyMatch) {
			new AsyncBuddyMatch(context, null,
					((BabbleIMApplication) context.getApplicationContext()).getBuddyMatchingApi()).execute();
		}
	}
}
