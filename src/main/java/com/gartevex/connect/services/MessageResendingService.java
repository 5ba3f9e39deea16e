/*
 * Retries sending stored chat messages whose status_type is 0, setting it to 1 once the SIP stack
 * accepts the text. Each intent runs on the IntentService worker thread, reads all pending rows
 * through the content resolver, opens an outgoing messaging session to the row's remote party and
 * releases it afterwards.
 */
package com.gartevex.connect.services;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.gartevex.connect.Engine;
import com.gartevex.connect.data.HistoryModel;
import com.gartevex.connect.utils.ConnectUtils;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.sip.NgnMessagingSession;
import org.fenvavia.ngn.utils.NgnUriUtils;

public class MessageResendingService extends IntentService {
	private final INgnSipService mSipService;
	
	private static String TAG = MessageResendingService.class.getCanonicalName();

	public MessageResendingService() {
		super(TAG);
		Log.d(TAG, "message resending service constructor");

		NgnEngine engine = Engine.getInstance();
		// The SIP service is fetched once at construction and reused for every intent.
		mSipService = engine.getSipService();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// messages with status 0 are pending
		ContentResolver contentResolver = getContentResolver();
		Cursor c = contentResolver.query(HistoryModel.CONTENT_URI,
				new String[] { "_id", "status_type", "message_content", "remote_party" },
				"status_type = ?",
				new String[] {String.valueOf(0)} , null);
		
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					String rowId = c.getString(c.getColumnIndex("_id"));
					String remoteParty = c.getString(c.getColumnIndex("remote_party"));
					String msgContent = c.getString(c.getColumnIndex("message_content"));
					
					String messageUri = NgnUriUtils.makeValidSipUri(remoteParty);
			
					final NgnMessagingSession imSession = NgnMessagingSession.createOutgoingSession(
							mSipService.getSipStack(), messageUri
					);
					
					try {
						// A false result or an exception leaves the row at status 0, so the next
						// intent tries it again.
						if (imSession.sendTextMessage(msgContent)) {
							// successfully sent
							String whereClause = "_id = ?";
							String[] whereArgs = new String[] { String.valueOf(rowId) };
							
							ContentValues values = new ContentValues();
							values.put("status_type", 1);
							
							ConnectUtils.updateHistoryEvent(getApplicationContext(), whereClause, whereArgs, values);
						} else {
							Log.d(TAG, "sending failed");
						}
					} catch(Exception e) {
						Log.d(TAG, "exception caught");
					}
					
					// Runs after the try, so the session is released whether sending succeeded,
					// failed or threw.
					NgnMessagingSession.releaseSession(imSession);
				} while(c.moveToNext());
			}
			c.close();
		}
	}

}
