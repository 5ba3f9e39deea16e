/*
 * Runs one backend transaction off the calling thread. run reads transaction_code from the bundle
 * and hands the bundle and HttpClient to the matching TransactionMethods call. It then starts a
 * service within this app with the TASK_COMPLETE action, carrying the bundle as extras.
 * addTokenToBundle loads the stored connect token into the bundle under the key RequestMethods
 * reads for its cookie header.
 */
package com.gartevex.connect.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.gartevex.connect.data.ProfileModel;

import org.apache.http.client.HttpClient;

public class ExecutorThread extends Thread {
	private static final String TAG = ExecutorThread.class.getSimpleName();
	
	private final Context context;
	private final Bundle transactionBundle;
	private final HttpClient httpClient;
	
	public ExecutorThread(Context context, Bundle transactionBundle, HttpClient httpClient) {
		this.context = context;
		this.transactionBundle = transactionBundle;
		this.httpClient = httpClient;
	}
	
	@Override
	public void run() {
		// getInt yields 0 when the key is absent, which falls to default: no call is made, but the
		// completion intent is still sent.
		int transactionCode = transactionBundle.getInt("transaction_code");
		Log.d(TAG, "transaction code = " + transactionCode);

		switch (transactionCode) {
			case 1:
				TransactionMethods.login(context, transactionBundle, httpClient);
				break;
			case 2:
				TransactionMethods.minVerification(context, transactionBundle, httpClient);
				break;
			case 3:
				TransactionMethods.register(context, transactionBundle, httpClient);
				break;
			case 4:
				TransactionMethods.topUp(context, transactionBundle, httpClient);
				break;
			case 5:
				TransactionMethods.checkBucket(context, transactionBundle, httpClient);
				break;
			default:
				break;
		}
		
		String source = transactionBundle.getString("source");
		Log.d(TAG, "source = " + source);
		
		Intent intent = new Intent("ph.com.voyager.connect.TASK_COMPLETE").setPackage(context.getPackageName());
		intent.putExtras(transactionBundle);
		context.startService(intent);
	}
	
	public final static void addTokenToBundle(Context context, Bundle transactionBundle) 
	{
		// Stays empty when the query returns no cursor or no rows; only the first row is read.
		String token = "";
		Cursor data = context.getContentResolver().query(ProfileModel.CONTENT_URI, 
				new String[] {"connect_token"}, null, null, null);
		if (data != null) 
		{
			if (data.moveToFirst()) {
				token = data.getString(data.getColumnIndex("connect_token"));
			}
			data.close();
		}
		transactionBundle.putString("token", token);
	}

}
