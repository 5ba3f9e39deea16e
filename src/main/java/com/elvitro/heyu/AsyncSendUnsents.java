/*
 * Resends stored one-to-one chat messages that are still unsent, on a background thread. Each row
 * from MessagesDAO.getUnsents becomes a chat Message keyed by the row's "_id". vCard and location
 * rows are handed to the service through a SEND_ATTACHMENT broadcast. Rows with an empty body are
 * sent with an attachment form, and all other rows are sent as plain text. Sending stops as soon
 * as the connection is down or unauthenticated.
 */
package com.elvitro.heyu;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.elvitro.heyu.dao.MessagesDAO;
import com.elvitro.heyu.services.BabbleIMService;
import com.elvitro.heyu.services.interfaces.PacketManager;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.packet.DataForm;

public class AsyncSendUnsents extends AsyncTask<String, Void, String>{
	private static final String TAG = AsyncSendUnsents.class.getSimpleName();
	private PacketManager packetManager;
	public AsyncSendUnsents(PacketManager packetManager) {
		this.packetManager = packetManager;
	}

	@Override
	protected String doInBackground(String... params) {
		Log.i(TAG, "doinbackground");
		/** fetch all unsents here */
		Cursor cursor = MessagesDAO.getUnsents(packetManager.getContext());
		// A null cursor and an empty result both take the else branch, which closes the cursor if
		// present and ends the task.
		if (cursor!=null && cursor.moveToFirst()) {
			do {
				if(packetManager.getConnection().isConnected() && packetManager.getConnection().isAuthenticated()){
					Message message = new Message();
					String mBody = cursor.getString(cursor.getColumnIndex("body"));
					message.setBody(mBody);
					message.setTo(cursor.getString(cursor.getColumnIndex("jid")));
					String packetID = cursor.getString(cursor.getColumnIndex("_id"));
					message.setPacketID(packetID);
					message.setType(Message.Type.chat);
					Log.i(TAG, "auto send packet "+packetID+": "+mBody);
					String mType = cursor.getString(cursor.getColumnIndex("attachment_type"));
					// Only the packet ID and chat type travel with the intent; the Message built
					// above is not sent on this path.
					if ("text/vcard".equals(mType) || "text/location".equals(mType)) {
						/** sent as the chat screen sends them, by the service's attachment receiver */
						packetManager.getContext().sendBroadcast(new Intent(BabbleIMService.SEND_ATTACHMENT)
								.putExtra(BabbleIMService.ATTACHMENT_CHAT_TYPE, Message.Type.chat.toString())
								.putExtra(BabbleIMService.ATTACHMENT_PACKET_ID, packetID));
					} else if(TextUtils.isEmpty(mBody)) {
						/** an empty body means the packet carries an attachment */
						DataForm form = new DataForm("form");
						FormField field = new FormField("attachment");
						FormField.Media media = new FormField.Media();
						FormField.Media.Uri uri = new FormField.Media.Uri();
						// The remote URL and the MIME type come from the same row, so each URI
						// describes that row's stored attachment.
						uri.setValue(cursor.getString(cursor.getColumnIndex("attachment_remote_url")));
						uri.setType(cursor.getString(cursor.getColumnIndex("attachment_type")));
						media.addUri(uri);
						field.setMedia(media);
						form.addField(field);
						message.addExtension(form);
						packetManager.sendPacket(message);
					} else {
						packetManager.sendPacket(message);
					}
				} else {
					// Returning here skips the rows that are left, so they stay unsent until the
					// task runs again.
					if(cursor!=null) cursor.close();
					return null;
				}
			} while (cursor.moveToNext());
			if(cursor!=null) cursor.close();
		} else {
			if(cursor!=null) cursor.close();
			return null;
		}
		// The task produces no result; each path returns null.
		return null;
	}

}
