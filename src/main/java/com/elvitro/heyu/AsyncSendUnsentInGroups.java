/*
 * Resends stored group messages that are still unsent, on a background thread. It reads rows from
 * MultiUserMessagesDAO.getUnsents and turns each row into a Smack Message of type vgc. Each
 * Message goes to a PacketManager sender chosen by the row's attachment type and body. The
 * connection is checked before every row, and the cursor is closed on each exit path.
 */
package com.elvitro.heyu;

import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.elvitro.heyu.dao.MultiUserMessagesDAO;
import com.elvitro.heyu.services.interfaces.PacketManager;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.packet.DataForm;

public class AsyncSendUnsentInGroups extends AsyncTask<String, Void, String>{
	private static final String TAG = AsyncSendUnsentInGroups.class.getSimpleName();
	private PacketManager packetManager;
	public AsyncSendUnsentInGroups(PacketManager packetManager) {
		this.packetManager = packetManager;
	}

	@Override
	protected String doInBackground(String... params) {
		Log.i(TAG, "doinbackground");
		/** fetch all unsents here */
		Cursor cursor = MultiUserMessagesDAO.getUnsents(packetManager.getContext());
		if (cursor.moveToFirst()) {
			do {
				// The check runs for each row, so losing the connection or authentication mid-loop
				// ends the task and leaves the rest of the rows unsent in this run.
				if(packetManager.getConnection().isConnected() && packetManager.getConnection().isAuthenticated()){
					Message message = new Message();
					String mBody = cursor.getString(cursor.getColumnIndex("body"));
					String mType = cursor.getString(cursor.getColumnIndex("attachment_type"));
					Log.i(TAG, "resending "+mBody+" type "+mType);
					message.setBody(mBody);
					message.setTo(cursor.getString(cursor.getColumnIndex("jid")));
					String packetID = cursor.getString(cursor.getColumnIndex("_id"));
					// Reusing the row's "_id" as the packet ID ties the resent packet to its
					// stored row.
					message.setPacketID(packetID);
					message.setType(Message.Type.vgc);
					Log.i(TAG, "auto send packet "+packetID+": "+mBody);
					
					// Location, vCard and sticker rows go to their own senders before the
					// empty-body test, so the body value never changes their route.
					if("text/location".equals(mType)){
						packetManager.sendLocation(message);
					} else if("text/vcard".equals(mType)) {
						packetManager.sendVcard(message);
					} else if("text/sticker".equals(mType)){
						packetManager.sendSticker(message);
					} else if(mBody == null || mBody.equals("")) {
						DataForm form = new DataForm("form");
						FormField field = new FormField("attachment");
						FormField.Media media = new FormField.Media();
						FormField.Media.Uri uri = new FormField.Media.Uri();
						uri.setValue(cursor.getString(cursor.getColumnIndex("attachment_remote_url")));
						uri.setType(cursor.getString(cursor.getColumnIndex("attachment_type")));
						media.addUri(uri);
						field.setMedia(media);
						form.addField(field);
						message.addExtension(form);
						packetManager.sendPacket(message);
					} else {
						Log.i(TAG, "else default send");
						packetManager.sendPacket(message);
					}
				} else {
					if(cursor!=null) cursor.close();
					return null;
				}
			} while (cursor.moveToNext());
			if(cursor!=null) cursor.close();
		} else {
			if(cursor!=null) cursor.close();
			return null;
		}
		// The task produces no result; every path returns null.
		return null;
	}

}
