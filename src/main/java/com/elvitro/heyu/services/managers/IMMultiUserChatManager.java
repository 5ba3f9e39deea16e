/*
 * Implements the remote group-chat interface over XMPP with Smack's MultiUserChat. A synchronized
 * map from room JID to room object is filled by joinRoom, createRoom, addMucToMap and the
 * background joined-room fetch, and on demand by most send and admin methods. Most methods append
 * IM_GROUP_SUFFIX to a room name that lacks "@" before using it as a key, so callers may pass
 * either form. Outgoing messages are written to the local message and conversation tables and sent
 * through a room object or the PacketManager. Membership changes go out as MUCAdmin IQs that wait
 * for a reply matched by packet ID, and the joined-room fetch is throttled by a static timestamp
 * shared by every instance.
 */
package com.elvitro.heyu.services.managers;

import android.os.AsyncTask;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.elvitro.heyu.BabbleIMApplication;
import com.elvitro.heyu.dao.ConversationsDAO;
import com.elvitro.heyu.dao.GroupsDAO;
import com.elvitro.heyu.dao.MultiUserMessagesDAO;
import com.elvitro.heyu.dao.ParticipantsDAO;
import com.elvitro.heyu.dao.RosterDAO;
import com.elvitro.heyu.services.aidls.IMMultiUserChatInterface;
import com.elvitro.heyu.services.constants.IMConstants;
import com.elvitro.heyu.services.interfaces.PacketManager;
import com.elvitro.heyu.utilities.ThumbnailUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.packet.DataForm;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.smackx.packet.MUCAdmin;

/**
 * Remote calls through this stub can arrive on several binder threads while the background fetch
 * also writes the room map. That is why the map is a synchronized wrapper: each single get, put or
 * remove call is atomic.
 */
public class IMMultiUserChatManager extends IMMultiUserChatInterface.Stub {
	private static final String TAG = IMMultiUserChatManager.class.getSimpleName();
	private PacketManager mPacketManager;
	/**
	 * Keys are full room JIDs. Values are not always joined rooms: the send, owner and subject
	 * paths put in plain unjoined objects, so an entry here does not mean membership. Iterating
	 * this map needs its own lock held, as isJoined does.
	 */
	private final Map<String, MultiUserChat> mMultiUserChatMap = Collections.synchronizedMap(new HashMap<String, MultiUserChat>());
	/**
	 * 3,600,000 ms is 60 × 60 × 1000, one hour between server fetches of the joined-room list.
	 */
	static final long getJoinedRoomThreshold = 3600000; // 1 hour in ms
	/**
	 * Shared by all instances because it is static. The value 0 makes the first getJoinedRoom call
	 * always fetch. Only the fetch loop sets it, and only when it registers a room, so a fetch
	 * that registers nothing leaves it unchanged and the next call fetches again.
	 */
	static volatile long lastGetJoinedRoom = 0;
	/**
	 * Read once at construction. resendMessage and addMucToMap use this cached copy, while
	 * sendMessage, sendAttachment and the invitation listener read the username from the
	 * application again on every call.
	 */
	private String username;
	
	
	/**
	 * Wraps an iterator so it can drive a for-each loop. iterator() hands back the same iterator
	 * each time, so the rooms can be walked only once.
	 */
	public class GroupsJoined implements Iterable<String> {
		Iterator<String> mIterator;
		
		GroupsJoined(Iterator<String> iterator) {
			mIterator = iterator;
		}
				
		@Override
		public Iterator<String> iterator() {
			return mIterator;
		}
		
	}
	
	
	/**
	 * The cast requires the application context to be a BabbleIMApplication; any other type throws
	 * ClassCastException here.
	 */
	IMMultiUserChatManager(PacketManager packetManager) {
		mPacketManager = packetManager;
		BabbleIMApplication context = (BabbleIMApplication) packetManager.getContext().getApplicationContext();
		username = context.getUsername();
	}
	
	/**
	 * Join the room and register rejection and participant listeners.
	 */
	@Override
	public void joinRoom(String nickname, String roomName) throws RemoteException {
		Connection connection = mPacketManager.getConnection();
		if (connection == null) {
			// No error reaches the caller; joinRoom just returns.
			Log.d(TAG, "Connection is null, failed to join room");
		} else {
			// For example, "team1" becomes "team1" followed by IM_GROUP_SUFFIX, while "team1@host"
			// is left as it is.
			if(!roomName.contains("@")){
				roomName = roomName.concat(IMConstants.IM_GROUP_SUFFIX);
			}
			final MultiUserChat multiUserChat = new MultiUserChat(connection, roomName);
			try {
				
					// The map is updated only after join returns. A failed join adds no entry, and
					// any older entry under the same key stays in place.
					multiUserChat.join(nickname);
					mMultiUserChatMap.put(roomName, multiUserChat);

				multiUserChat.addInvitationRejectionListener(new InvitationRejectionListener() {
                    
                    @Override
                    public void invitationDeclined(String inviter, String reason) {
                        Log.d(TAG, inviter + " : " + reason);
                    }
                });
				
				// Only Presence packets are handled. Each is logged, and a display name is
				// resolved from the roster, falling back to the raw from-address when the roster
				// has none.
				multiUserChat.addParticipantListener(new PacketListener() {
					@Override
					public void processPacket(Packet packet) {
						if(packet instanceof Presence){
							Presence p = (Presence) packet;
							
							Log.d(TAG, "MultiUser Presence of " + p.getFrom() + ": " 
									+ p.getStatus() + "; isAvailable: " + p.isAvailable());
							
							String sUsername = p.getFrom();
							String name = RosterDAO.getUsername(mPacketManager.getContext(), sUsername);
							if(name == null) {
								name = sUsername;
							}
						}
						
					}
					
				});
				
			} catch (XMPPException e) {
				// Both failure types are only printed, so the caller cannot tell a failed join
				// from a successful one.
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void leaveRoom(String roomName) throws RemoteException {
		if(!roomName.contains("@")){
			roomName = roomName.concat(IMConstants.IM_GROUP_SUFFIX);
		}
		if (mMultiUserChatMap != null) {
			// An unavailable presence addressed to the room JID is the XMPP way to leave a room.
			// It is sent directly through the PacketManager instead of through the cached room
			// object.
			Presence outgoing = new Presence(Presence.Type.unavailable);
			outgoing.setTo(roomName);
			mPacketManager.sendPacket(outgoing);
			
			// Removing a key that is absent does nothing, so leaving an unknown room still sends
			// the presence and clears local data.
			mMultiUserChatMap.remove(roomName);
		}
		
		// This local cleanup runs whatever the connection state. It removes the group row, its
		// participants, its messages and its conversation row, all keyed by the full room JID.
		GroupsDAO.deleteGroup(mPacketManager.getContext(), roomName);
		ParticipantsDAO.deleteParticipants(mPacketManager.getContext(), roomName);
		MultiUserMessagesDAO.deleteAllFromGroup(mPacketManager.getContext(), roomName);
		ConversationsDAO.deleteConversation(mPacketManager.getContext(), roomName);
	}
	
	@Override
	public void sendMessage(String to_jid, String message, String jid) throws RemoteException{
		BabbleIMApplication context = (BabbleIMApplication) mPacketManager.getContext().getApplicationContext();
		String username = context.getUsername();
		if(!to_jid.contains("@")){
			to_jid = to_jid.concat(IMConstants.IM_GROUP_SUFFIX);
		}
		// The packet ID of this new message is stored in both the message row and the conversation
		// row below, so the two records share one key.
		Message newMessage = new Message(to_jid, Message.Type.vgc);
		newMessage.setBody(message);
		String timeStamp = "" + System.currentTimeMillis();
		// The message is stored as "unsent" before any network check, so an offline send still
		// leaves a record. resendMessage can later send it again under the same packet ID.
		MultiUserMessagesDAO.insertMessage(mPacketManager.getContext(), newMessage.getPacketID(), to_jid, 
				username, "", message, "outgoing", timeStamp, "", "", "", "unsent", 1);
		ConversationsDAO.insertConversation(mPacketManager.getContext(), to_jid, newMessage.getSubject(), 
				message, "group_chat", timeStamp, 0, newMessage.getPacketID());
		 
		try { 
            // Not connected: the message stays stored as unsent.
			if (!mPacketManager.getConnection().isConnected()) {
                return;
            }
			// If the room is absent, an unjoined room object is created and cached, and later
			// calls reuse it.
			MultiUserChat muc = mMultiUserChatMap.get(to_jid);
			if(muc == null){
				muc = new MultiUserChat(mPacketManager.getConnection(), to_jid);
				mMultiUserChatMap.put(to_jid, muc);
				Log.d(TAG, "the muc is null for " + to_jid);
			}
			muc.sendMessage(newMessage);
		} catch (XMPPException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (NullPointerException e){
			e.printStackTrace();
		}
		
		// This line is logged whether or not the send succeeded.
		Log.i(TAG, "send group message packetid: " + newMessage.getPacketID());
	}
	
	@Override
	public void resendMessage(final String packetId, final String jid, final String message) throws RemoteException {
		String to_jid = jid;
		if(!to_jid.contains("@")){
			to_jid = to_jid.concat(IMConstants.IM_GROUP_SUFFIX);
		}
		Message newMessage = new Message(to_jid, Message.Type.vgc);
		
		newMessage.setBody(message);
		// Reusing the caller's packet ID makes the row inserted below carry the same key as the
		// earlier send.
		newMessage.setPacketID(packetId);
	
		try { 
			// Unlike sendMessage, this method has no NullPointerException catch, so a null
			// connection reaches the caller.
			MultiUserChat muc = mMultiUserChatMap.get(to_jid);
			
			if(muc == null) {
				Log.d(TAG, "the muc is null for " + to_jid);
				muc = new MultiUserChat(mPacketManager.getConnection(), to_jid);
				mMultiUserChatMap.put(to_jid, muc);
			}
			
            // Only send when the connection is established.
			if(mPacketManager.getConnection().isConnected()){
				muc.sendMessage(newMessage);
			}
		} catch (XMPPException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		
		String time_stamp = "" + System.currentTimeMillis(); //Generate current time stamp
		Log.i(TAG, "resend group message packetid: " + newMessage.getPacketID());
		
		// The row is written after the send attempt and is always marked "unsent", even when the
		// send went out.
		MultiUserMessagesDAO.insertMessage(mPacketManager.getContext(), newMessage.getPacketID(), to_jid, username, "",
				message, "outgoing", time_stamp, "", "", "", "unsent", 1);
		ConversationsDAO.insertConversation(mPacketManager.getContext(), to_jid, newMessage.getSubject(), 
				message, "group_chat", time_stamp, 0, newMessage.getPacketID());
	}

	
	@Override
	public void resendMessageWithAttachment(String packetId, String msg,
			String jid, String remoteData, String mimeType)
			throws RemoteException {
		// Picks the sending path from the mimeType. Location, vcard and sticker go through the
		// PacketManager helpers. Any other type with a non-empty body is sent as a plain packet;
		// with an empty body it is rebuilt as an attachment form. jid is used as given, and a null
		// mimeType throws NullPointerException at the first equals call.
		Message newMessage = new Message();
		
		Log.i(TAG, "resending " + msg + " type " + mimeType);
		newMessage.setBody(msg);
		newMessage.setTo(jid);
		newMessage.setPacketID(packetId);
		newMessage.setType(Message.Type.vgc);
		Log.i(TAG, "auto send packet " + packetId + ": " + msg);
		if(mimeType.equals("text/location")) {
			mPacketManager.sendLocation(newMessage);
		} else if (mimeType.equals("text/vcard")) {
			mPacketManager.sendVcard(newMessage);
		} else if (mimeType.equals("text/sticker")) {
			mPacketManager.sendSticker(newMessage);
		} else if(msg != null && !msg.equals("")) {
			Log.i(TAG, "else default send");
			mPacketManager.sendPacket(newMessage);
		} else {
			// Same payload shape as sendAttachment: a "form" DataForm with an "attachment" field
			// whose media URI holds remoteData and the mimeType. It has no thumbnail field.
			DataForm dataForm = new DataForm("form");
			FormField attachmentField = new FormField("attachment");
			FormField.Media media = new FormField.Media();
			FormField.Media.Uri uri = new FormField.Media.Uri();
			uri.setValue(remoteData);
			uri.setType(mimeType);
			media.addUri(uri);
			attachmentField.setMedia(media);
			dataForm.addField(attachmentField);
			newMessage.addExtension(dataForm);
			
			mPacketManager.sendPacket(newMessage);
		}
	}
	/**
	 * 
	 * @param roomName
	 * @return whether the room's chat in the map is joined
	 */
	@Override
	public boolean isJoined(String roomName) {
		// roomName is not suffixed here, so it must already be the full map key. The result is
		// false when there is no entry, and also when the entry is an unjoined object created by a
		// send path.
		boolean isJoined = false;
		Log.d(TAG, "checking if isJoined at " + roomName);
		if(mMultiUserChatMap == null) {
			Log.d(TAG, "mMultiUserChatMap is null");
		} else synchronized (mMultiUserChatMap) {
			MultiUserChat mulChat = mMultiUserChatMap.get(roomName);
			if(mulChat != null) {
				isJoined = mulChat.isJoined();
				Log.d(TAG, "multChat not null, size : " + mMultiUserChatMap.size() + ": " + isJoined);
			} else {
				Log.d(TAG, "multChat is null, size: " + mMultiUserChatMap.size());
				Iterator<Map.Entry<String,MultiUserChat>> iter = mMultiUserChatMap.entrySet().iterator();
				while(iter != null && iter.hasNext()) {
					Map.Entry<String, MultiUserChat> muc = iter.next();
					Log.d(TAG, "Key: " + muc.getKey());
				}
			}
		}
		return isJoined;
	}
	
	/**
	 * Fetches joined rooms only when the threshold has passed
	 * since the last fetch.
	 */
	@Override
	public void getJoinedRoom() throws RemoteException {
		// Example: if the last fetch stored T, a call at T plus 30 minutes is skipped, and one at
		// T plus 61 minutes runs. The timestamp is set only inside the background task, so two
		// calls made before it finishes both start fetches.
		if((lastGetJoinedRoom + getJoinedRoomThreshold) < System.currentTimeMillis()) {
			// An AsyncTask can run only once, so each fetch needs a new instance.
			AsyncGetJoinedRooms get = new AsyncGetJoinedRooms();
			get.execute();
		}
	}
	
	/**
	 * 
	 * @param toId
	 * @param subject
	 * @param nickName
	 * @return null if room created. String otherwise
	 * @throws RemoteException
	 */
	@Override
	public String createRoom(String toId, String subject, String nickName) throws RemoteException{
		// null means success; any other value is a message that can be shown to the user.
		String returnMessage = null;
		
		Connection connection = mPacketManager.getConnection();
		
		if (connection == null) {
			Log.d(TAG, "Connection is null, failed to join room");
			returnMessage = "Cannot Create Room!";
		} else {
			if(!toId.contains("@")){
				toId = toId.concat(IMConstants.IM_GROUP_SUFFIX);
			}
			
			try {
				final MultiUserChat multiUserChat = new MultiUserChat(connection, toId);
				// create makes the room and joins it as owner under nickName. The room then gets a
				// submit form whose only field, "vgc#roomname", carries the subject.
				multiUserChat.create(nickName);
	
				Form submitForm = new Form("submit");
				FormField ff = new FormField("vgc#roomname");
				ff.addValue(subject);
				
				submitForm.addField(ff);
				
				multiUserChat.sendConfigurationForm(submitForm, "vgc#owner");
				
		        Log.i(TAG, "insert at createroom " + subject +" username " + username);
			    // The group row and the map entry are written only after both the create and the
			    // configuration calls succeed, so a failed creation leaves nothing local.
			    GroupsDAO.insertGroup(mPacketManager.getContext(), toId, subject, null);
			    mMultiUserChatMap.put(toId, multiUserChat);
			} catch (XMPPException e) {
				e.printStackTrace();
				Log.d(TAG, e.getMessage());
				// Uses the server's error text when there is one; otherwise it returns the generic
				// message.
				if(e.getXMPPError() != null && e.getXMPPError().getMessage() != null) {
					returnMessage = e.getXMPPError().getMessage();
				} else {
					returnMessage = "Cannot Create Room!";
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				Log.d(TAG, "Illegal " + e.getMessage());
				returnMessage = "Cannot Create Room!";
			}
		}
		
		return returnMessage;
	}
	
	@Override
	public void addInvitationListener() throws RemoteException {
		Connection connection = mPacketManager.getConnection();
		
		if(connection == null) {
			Log.d(TAG, "Connection is null, failed to add invitation listener");
		} else {
			try {
				// The listener is registered per connection, not per room, so it handles
				// invitations to any room.
				MultiUserChat.addInvitationListener(connection, new InvitationListener() {
					
					@Override
					public void invitationReceived(Connection conn, String room, String inviter, String reason,
							String password, Message message) {
						try {
							BabbleIMApplication context = (BabbleIMApplication) mPacketManager.getContext().getApplicationContext();
							String username = context.getUsername();
							Log.d(TAG, "inviter: " + inviter + " |to: " + room + " joining user: " + username);
							// The room is joined with the app username as nickname. joinRoom
							// catches its own XMPP errors, so the sticky notification is posted
							// even when the join failed.
							joinRoom(username, room);
							mPacketManager.sendStickyNotification(inviter, room, "");
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				});
			} catch (NullPointerException e) {
				Log.d(TAG, "Connection must be null");
			}
		}
	}
	
	@Override
	public void sendVcard(String packetId, String vcard, String roomName, String mimeType) throws RemoteException {
		// roomName is used unchanged as the map key. The message is sent only when that room is
		// already cached; otherwise it is dropped, and nothing is stored locally either way.
		if(mPacketManager != null) {
			Message newMessage = new Message(roomName, Message.Type.vgc);
			// When packetId is null, the message keeps the ID it was given at construction.
			if(packetId != null) {
				newMessage.setPacketID(packetId);
			}
			
			// The vcard travels as the single value of a "vcard" field in a "form" DataForm.
			DataForm dataForm = new DataForm("form");
			FormField attachmentField = new FormField("vcard");
			
			
			attachmentField.addValue(vcard);
			dataForm.addField(attachmentField);
			
			newMessage.addExtension(dataForm);
			
			MultiUserChat muc = mMultiUserChatMap.get(roomName);
			if(muc != null) {
				try {
					muc.sendMessage(newMessage);
				} catch (XMPPException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void sendLocation(String packetId, String location, String roomName,
			String mimeType) throws RemoteException {
		if(mPacketManager != null) {
			Message newMessage = new Message(roomName, Message.Type.vgc);
			if(packetId != null) {
				newMessage.setPacketID(packetId);
			}
			
			// Same pattern as sendVcard: a single "location" field holds the location string, and
			// the message is sent only if the room is cached.
			DataForm dataForm = new DataForm("form");
			FormField attachmentField = new FormField("location");
			
			attachmentField.addValue(location);
			dataForm.addField(attachmentField);
			
			newMessage.addExtension(dataForm);
			
			Log.d("ThumbThumb", newMessage.toXML());
			
			MultiUserChat muc = mMultiUserChatMap.get(roomName);
			if(muc != null) {
				try {
					muc.sendMessage(newMessage);
				} catch (XMPPException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	@Override
	public void sendSticker(String packetId, String sticker, String roomName,
			String mimeType) throws RemoteException {
		if(mPacketManager != null) {
			Message newMessage = new Message(roomName, Message.Type.vgc);
			if(packetId != null) {
				newMessage.setPacketID(packetId);
			}
			
			// Same pattern again, with the sticker string as the only value of the "stickeR"
			// field.
			DataForm dataForm = new DataForm("form");
			FormField attachmentField = new FormField("stickeR");
			
			attachmentField.addValue(sticker);
			dataForm.addField(attachmentField);
			
			newMessage.addExtension(dataForm);
			
			Log.d("ThumbThumb", newMessage.toXML());
			
			MultiUserChat muc = mMultiUserChatMap.get(roomName);
			if(muc != null) {
				try {
					muc.sendMessage(newMessage);
				} catch (XMPPException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	@Override
	public void sendAttachment(String packetId, String remoteUrl, String localUrl, 
			String roomName, String mimeType) throws RemoteException {
		// Unlike sendMessage, nothing is stored unless the connection is present and connected.
		// Then the rows are written before the send.
		BabbleIMApplication context = (BabbleIMApplication) mPacketManager.getContext().getApplicationContext();
		String username = context.getUsername();
		
		try {
			Log.d(TAG, roomName);
			if(!roomName.contains("@")){
				roomName = roomName.concat(IMConstants.IM_GROUP_SUFFIX);
			}
			MultiUserChat muc = mMultiUserChatMap.get(roomName);
			// A room object is created only when a connection exists, so with no connection muc
			// stays null and the method does nothing.
			if(muc == null && mPacketManager.getConnection() != null){
				muc = new MultiUserChat(mPacketManager.getConnection(), roomName);
				mMultiUserChatMap.put(roomName, muc);
				Log.d(TAG, "the muc is null for " + roomName);
			}
			
	        if(muc != null && mPacketManager.getConnection() != null){
	            if(mPacketManager.getConnection().isConnected()){
	            	Message newMessage = new Message();
	            	if(packetId != null) {
	    				newMessage.setPacketID(packetId);
	    			}
	            	newMessage.setTo(roomName);
	            	newMessage.setType(Message.Type.vgc);
	            	
	            	// The form carries two fields: "attachment", with the remote URL and mime type
	            	// as a media URI, and "thumbnail", with whatever string ThumbnailUtil builds
	            	// from packetId, localUrl and mimeType.
	            	DataForm dataForm = new DataForm("form");
	    			FormField attachmentField = new FormField("attachment");
	    			FormField.Media media = new FormField.Media();
	    			FormField.Media.Uri uri = new FormField.Media.Uri();
	    			uri.setValue(remoteUrl);
	    			uri.setType(mimeType);
	    			media.addUri(uri);
	    			attachmentField.setMedia(media);
	    			
	    			dataForm.addField(attachmentField);
	    			
	    			//generate thumbnail  
	    			String base64Data = ThumbnailUtil.generateThumbnail(packetId, localUrl, mimeType);
	    			
	    			FormField thumbnailField = new FormField("thumbnail");
	            	thumbnailField.addValue(base64Data);
	    			dataForm.addField(thumbnailField);
	    			
	    			String timeStamp = "" + System.currentTimeMillis();
	    			
	    			newMessage.addExtension(dataForm);
	    			Log.d("IMMessageManager", "Inserting attachment localUrl " + localUrl);
	    			// The row records the mimeType and the remote and local URLs, with an empty
	    			// status string where sendMessage writes "unsent".
	    			MultiUserMessagesDAO.insertMessage(mPacketManager.getContext().getApplicationContext(), 
	    				newMessage.getPacketID(), newMessage.getTo(), username, newMessage.getSubject(), newMessage.getBody(), 
	    				"outgoing", timeStamp, mimeType, remoteUrl, localUrl, "", 1);
	    			// This text shows in the conversation list. For example, "text/vcard" gives
	    			// "Vcard" and "image/jpeg" falls through to "Attachment". A null mimeType
	    			// would already have thrown NullPointerException here.
	    			String snippet = "";
	    			if(mimeType.equals("text/location")) {
	    				snippet = "Location";
	    			} else if(mimeType.equals("text/vcard")) {
	    				snippet = "Vcard";
	    			} else {
	    				snippet = "Attachment";
	    			}
	    			
	    			ConversationsDAO.insertConversation(mPacketManager.getContext().getApplicationContext(), 
	    				newMessage.getTo(), newMessage.getSubject(), snippet, "group_chat", timeStamp, 0, newMessage.getPacketID());
	    			// The send comes after both inserts, so the rows stay even if the send throws.
	    			muc.sendMessage(newMessage);
	            }
	      	}
		} catch (XMPPException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * @param username
	 * @param roomName
	 * @return the owner
	 * @throws RemoteException
	 */
	@Override
	public String getOwner(String username, String roomName) throws RemoteException {
		// Returns the JID of the last room item whose affiliation is "owner". It returns "" when
		// the room is reachable but has no owner item, and null when no room object is available
		// or the query fails. Every item returned is also saved as a participant.
		Log.i(TAG, "username for " + username);
		Log.i(TAG, "isowner for " + roomName);
		String owner = "";
		
		if(!username.contains("@")) {
			username.concat(IMConstants.IM_SUFFIX);
		}
		
		if(!roomName.contains("@")){
			roomName = roomName.concat(IMConstants.IM_GROUP_SUFFIX);
		}
		
		MultiUserChat mulChat = mMultiUserChatMap.get(roomName);
		// A room object is created only when connected; otherwise mulChat stays null and the else
		// branch below returns null.
		if (mulChat == null && (mPacketManager.getConnection() != null) && mPacketManager.getConnection().isConnected()) {
			try {
				mulChat = new MultiUserChat(mPacketManager.getConnection(), roomName);
				mMultiUserChatMap.put(roomName, mulChat);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		if (mulChat != null && mPacketManager.getConnection() != null && mPacketManager.getConnection().isConnected()) {
			try {
				// getRoomItems asks the server for the room's items through service discovery. The
				// request names the room JID, not the cached object.
				Iterator<org.jivesoftware.smackx.packet.DiscoverItems.Item> it = MultiUserChat.getRoomItems(mPacketManager.getConnection(), roomName);
				while(it.hasNext()) {
					DiscoverItems.Item item = it.next();
					
					String aff_jid = item.getEntityID();
					String aff = item.getAffiliation();
					
					if(aff != null && aff.equals("owner")) {
						owner = aff_jid;
					}
					
					BabbleIMApplication context = (BabbleIMApplication) mPacketManager.getContext().getApplicationContext();
			    	// Each participant takes the current color index, and the index is then
			    	// incremented. For example, starting at 3 with two items gives colors 3 and 4
			    	// and leaves the index at 5.
			    	int color_index = context.getColorIndex();
			    	
					// insert into group_participants table
					ParticipantsDAO.insertParticipant(mPacketManager.getContext(), roomName, aff_jid, "", true, color_index);
					
					context = (BabbleIMApplication) mPacketManager.getContext().getApplicationContext();
			    	context.incrementColorIndex();
				}
			} catch (XMPPException e) {
				owner = null;
				e.printStackTrace();
			} catch (IllegalStateException e) {
				owner = null;
				e.printStackTrace();
			} catch (NullPointerException e) {
				owner = null;
				e.printStackTrace();
			}
		} else {
			Log.i(TAG, "muc null for " + roomName);
			owner = null;
		}
	
		return owner;
	}
	
	/**
	 * 
	 * @param roomName
	 * @param userName
	 * @return null if no error, otherwise contains error message.
	 * @throws RemoteException
	 */
	@Override
	public String inviteUsers(String roomName, String[] userName) throws RemoteException {
		// Returns null on success and a message otherwise. One IQ grants the "member" affiliation
		// to every JID in the array at once.
		Connection connection = mPacketManager.getConnection();
		String returnMessage = null;
		
		if ((connection == null) || (roomName == null)) {
			Log.d(TAG, "Connection is null, failed to set members list");
			returnMessage = "Please check your internet connection!";
		} else {  
			// An empty array returns the message without sending anything. A null array passes
			// this check and throws NullPointerException in the loop below.
			if ((userName != null) && (userName.length == 0)) {
				returnMessage = "Please check your internet connection!";
			} else {
				MUCAdmin admin = new MUCAdmin("vgc#owner");
				admin.setTo(roomName);
				admin.setType(IQ.Type.SET);
				
				for(String invitee: userName) {
					MUCAdmin.Item item = new MUCAdmin.Item("member",null);
					item.setJid(invitee);
					admin.addItem(item);
				}
				
				Log.d(TAG, admin.toXML());
			                
				// The collector is created before the IQ is sent, so a fast reply with this packet
				// ID cannot be missed. cancel then unregisters it from the connection.
				PacketFilter filter = new AndFilter(
						new PacketIDFilter(admin.getPacketID()),
						new PacketTypeFilter(IQ.class));
		        PacketCollector collector = connection.createPacketCollector(filter);
		        mPacketManager.sendPacket(admin);
			    // nextResult returns null when the reply timeout passes, and that case is reported
			    // as a connection problem.
			    IQ result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
			    collector.cancel(); 
			     
			    if (result == null) {
			        Log.d(TAG, "Not Connected to Server");
			        returnMessage = "Please check your internet connection!";
			    } else if (result.getType() == IQ.Type.ERROR) {
			         Log.d(TAG, "ERROR: " + result.getError());
			         returnMessage = result.getError().toString();
			    } else { 
			         Log.d(TAG, "Success");
			         // Participants are added locally only after the server accepts, each with the
			         // next color index.
			         for(String invitee: userName) {
			        	 BabbleIMApplication context = (BabbleIMApplication) mPacketManager.getContext().getApplicationContext();
			        	 int color_index = context.getColorIndex();
			        	 
			        	 ParticipantsDAO.insertParticipant(mPacketManager.getContext(), roomName, invitee, "", true, color_index);
			        	 
			        	 context = (BabbleIMApplication) mPacketManager.getContext().getApplicationContext();
			        	 context.incrementColorIndex();
			         }
			    }
			}
		}
		
		return returnMessage;
	}
	
	@Override
	public void addMucToMap(String roomName, String subject) throws RemoteException{
		// Registers an unjoined room object. Map.put replaces any existing entry for the key,
		// including a joined one.
		Connection connection = mPacketManager.getConnection();
		
		if (connection == null) {
			Log.d(TAG, "Connection is null, failed to join room");
		} else {
			if(!roomName.contains("@")) {
				roomName = roomName.concat(IMConstants.IM_GROUP_SUFFIX);
			}
			MultiUserChat multiUserChat = new MultiUserChat(connection, roomName);
			mMultiUserChatMap.put(roomName, multiUserChat);
			
			// The group row is skipped when the room's local part equals the current username, or
			// when the subject is empty. For example, "alice@host" with username "alice" is not
			// inserted.
			if (!roomName.contains("@") || (!roomName.split("@")[0].equals(username))) {
				if (!TextUtils.isEmpty(subject)) {
					GroupsDAO.insertGroup(mPacketManager.getContext(), roomName, subject, null);
				}
			}
		}
	}
	
	@Override
	public boolean kickUser(String group_jid, String jid) throws RemoteException {
		boolean success = false;
		
		Connection connection = mPacketManager.getConnection();
		if(connection == null || connection.isConnected() == false) {
			throw new RemoteException();
		}
		
		// A null group_jid sends nothing and returns false.
		if (group_jid == null) {
			Log.d(TAG, "Connection is null, failed to set members list");
		} else {
			if(!group_jid.contains("@")){
				group_jid = group_jid.concat(IMConstants.IM_GROUP_SUFFIX);
			}
			
			MUCAdmin admin = new MUCAdmin("vgc#owner");
			admin.setTo(group_jid);
			admin.setType(IQ.Type.SET);
			
			MUCAdmin.Item item = new MUCAdmin.Item("none",null);
			item.setJid(jid);
			admin.addItem(item);
			
			Log.d(TAG, admin.toXML());
	                
			PacketFilter filter = new AndFilter(
					new PacketIDFilter(admin.getPacketID()),
					new PacketTypeFilter(IQ.class));
	        // The collector is created before the send so the reply is captured. A timeout or an
	        // error reply leaves success false and keeps the local participant row.
	        PacketCollector collector = connection.createPacketCollector(filter);
	        mPacketManager.sendPacket(admin);
		    IQ result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		    collector.cancel(); 
		     
		    if (result == null) {
		        Log.d(TAG, "Not Connected to Server");
		        // Error
		    } else if (result.getType() == IQ.Type.ERROR) {
		         Log.d(TAG, "ERROR: " + result.getError());
		         // Error
		    } else { 
		         Log.d(TAG, "Success");
		         ParticipantsDAO.deleteParticipant(mPacketManager.getContext(), group_jid, jid);
		         success = true;
		    }
		}
		return success;
	}
	
	@Override
	public boolean changeSubject(String jid, String subject) {
		boolean isChangingSubjectSuccess = false;
		
		
		if (mMultiUserChatMap == null) {
            Log.d(TAG, "mMultiUserChatMap is null");
        } 
		
		// jid is used unchanged as the key. A missing entry becomes an unjoined room object,
		// unless there is no connection, in which case the method returns false.
		MultiUserChat mulChat = mMultiUserChatMap.get(jid);
		if (mulChat == null) {
			if (mPacketManager.getConnection() == null) return isChangingSubjectSuccess;
			mulChat = new MultiUserChat(mPacketManager.getConnection(), jid);
			mMultiUserChatMap.put(jid, mulChat);
			Log.d(TAG, "the muc is null for " + jid);
		}
		
		try {
			// Change the group subject
			mulChat.changeSubject(subject, Message.Type.vgc);
			
			// Change subject in sqlite
			GroupsDAO.setGroupName(mPacketManager.getContext(), jid, subject);
			
			// Insert a system message
			String systemMessage = "You changed the subject to \"" + subject + "\"";
			
			String currentTime = "" + System.currentTimeMillis();
			
			// This presence is never sent. It only supplies a fresh packet ID for the system
			// message row, whose sender is "member_presence".
			Presence presence = new Presence(Presence.Type.available);
			MultiUserMessagesDAO.insertMessage(mPacketManager.getContext(), presence.getPacketID(), 
					jid, 
					"member_presence", 
					null, systemMessage, 
					null, 
					currentTime, 
					null, 
					null, 
					null, 
					null, 
					1);
			isChangingSubjectSuccess = true;
			
		} catch (XMPPException e) {
			isChangingSubjectSuccess = false;
			e.printStackTrace();
		} catch (IllegalStateException e) {
			isChangingSubjectSuccess = false;
			e.printStackTrace();
		}
		
		return isChangingSubjectSuccess;
	}
	
	@Override
	public void getRoomSubject(String group_jid) throws RemoteException {
		try {
			// Reads the room's discovery info and stores its subject as the group name only when
			// the subject is non-empty.
			RoomInfo info = MultiUserChat.getRoomInfo(mPacketManager.getConnection(), group_jid);
			String subject = info.getVgcSubject();
			Log.d(TAG, "subject from config:" + subject);
			if (!TextUtils.isEmpty(subject)) {
				GroupsDAO.insertGroup(mPacketManager.getContext(), group_jid, subject, null);
			}
		} catch (XMPPException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void getRoomSubjectAndNotify(String group_jid) throws RemoteException {
		try {
			RoomInfo info = MultiUserChat.getRoomInfo(mPacketManager.getConnection(), group_jid);
			String subject = info.getVgcSubject();
			Log.d(TAG, "subject from config:" + subject);
			if (!TextUtils.isEmpty(subject)) {
				GroupsDAO.insertGroup(mPacketManager.getContext(), group_jid, subject, null);
				
				String systemMessage = "You have been added to " + subject;
				String currentTime = "" + System.currentTimeMillis();
				// Create a sticky notification
				mPacketManager.sendNewGroupNotification(group_jid, systemMessage);
				
				// Insert system message
				Presence presence = new Presence(Presence.Type.available);
				MultiUserMessagesDAO.insertMessage(mPacketManager.getContext(), presence.getPacketID(), 
						group_jid, "member_presence", null, 
						systemMessage, null, currentTime, null, 
						null, null, null, 
						1);
				
				// Update Conversations table
				ConversationsDAO.insertConversation(mPacketManager.getContext(), 
						group_jid, 
						"", 
						systemMessage, 
						"group_chat", 
						currentTime, 
						0, 
						presence.getPacketID());
			}
		} catch (XMPPException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 	Fetches the joined rooms in the background and
	 * 	registers them in the map and the groups table.
	 * */
	private class AsyncGetJoinedRooms extends AsyncTask<String, Void, String> {
		/**
		 * All DAO and map work runs on the background thread. The null result is not used, since
		 * no main-thread step is defined.
		 */
		@Override
		protected String doInBackground(String... params) {
			if(mPacketManager != null) {
				BabbleIMApplication context = (BabbleIMApplication) mPacketManager.getContext().getApplicationContext();
		    	String currentUserJID = context.getJID();
				Connection connection = mPacketManager.getConnection();
				if(connection == null) {
					Log.d(TAG, "Connection is null");
				} else if(currentUserJID == null){
					Log.d(TAG, "currentUserIDz is null");
				}
				else {
					Log.d(TAG, "currentUserID " + currentUserJID);
					
					Log.d(TAG, "Retreiving joined rooms for " + currentUserJID);

					try {
						// Each entry is expected as "roomJid|name". The pipe is escaped because
						// split takes a regex. For example, "room1@host|Friends" gives the room
						// key "room1@host" and the name "Friends"; entries that do not split into
						// exactly two parts are skipped.
						Iterator<String> groups = MultiUserChat.getJoinedRoomNames(connection, IMConstants.IM_GROUP_JID);
						GroupsJoined groupJoined = new GroupsJoined(groups);
						if(groups != null) {
							 // The groups table is cleared only when a list came back, so rooms
							 // the server no longer reports disappear locally.
							 GroupsDAO.deleteGroups(mPacketManager.getContext());

							 for(String group: groupJoined) {
								Log.i(TAG, "group joined: " + group);
								String[] groupinfo = group.split("\\|");
								if(groupinfo.length == 2){
									final MultiUserChat multiUserChat = new MultiUserChat(connection, groupinfo[0]);
									
									//Do not join my personal room!
									Log.d("RAR", "group: " + group + " , roomanme: " + groupinfo[1]);
									// Skips the room named after the local part of the user's JID.
									// For example, with JID "bob@host", "x@host|bob" is neither
									// stored nor mapped.
									if (groupinfo[1].equals(currentUserJID.split("@")[0])) {
										Log.d("RAR", "Skipped my room");
										continue;
									}
									
									//insert into groups
									GroupsDAO.insertGroup(mPacketManager.getContext(), groupinfo[0], groupinfo[1], null);
									
									multiUserChat.addInvitationRejectionListener(new InvitationRejectionListener() {
										
										@Override
										public void invitationDeclined(String invitee, String reason) {
											Log.d(TAG, invitee + " : " + reason);
										}
									});
									
									multiUserChat.addParticipantListener(new PacketListener() {
										@Override
										public void processPacket(Packet packet) {
											if(packet instanceof Presence){
												Presence p = (Presence) packet;
												
												Log.d(TAG, "MultiUser Presence of " + p.getFrom() + ": " 
														+ p.getStatus() + "; isAvailable: " + p.isAvailable());
												
											}
										}
									});
									
									Log.d(TAG, "Inserting :" + group + " isJoined: " + multiUserChat.isJoined());
									// The room object is registered with listeners but not joined,
									// and it replaces any existing entry under the same key.
									mMultiUserChatMap.put(groupinfo[0], multiUserChat);
									context = (BabbleIMApplication) mPacketManager.getContext().getApplicationContext();
									context.setIsFresh(false);
									
									// The throttle timestamp is set once per registered room, so
									// it changes only when at least one room gets through the
									// filters.
									lastGetJoinedRoom = System.currentTimeMillis();
								}
								
							 }
						}
					} catch(NullPointerException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}
	}



}
