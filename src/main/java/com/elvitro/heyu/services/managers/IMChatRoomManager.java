/*
 * Connects an AIDL chat-room service to Smack multi-user chat by keeping one cached MultiUserChat
 * per room JID in mMultiUserChatMap. joinRoom, addMucToMap and the background joined-rooms sync
 * fill that cache, and the send, nickname, owner and isJoined calls read from it. Several entry
 * points append IM_CHATROOM_SUFFIX to ids without "@" so that cache keys match full room JIDs.
 * Outgoing text and attachments are also written to ChatroomMessagesDAO, and leaving a room clears
 * its local tables. Rooms marked idle carry a timestamp, and a daemon timer sweep leaves any room
 * that has been idle for at least 15 minutes.
 */
package com.elvitro.heyu.services.managers;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.elvitro.heyu.BabbleIMApplication;
import com.elvitro.heyu.dao.ChatroomMessagesDAO;
import com.elvitro.heyu.dao.ChatroomParticipantsDAO;
import com.elvitro.heyu.dao.ChatroomsDAO;
import com.elvitro.heyu.dao.ConversationsDAO;
import com.elvitro.heyu.dao.ParticipantsDAO;
import com.elvitro.heyu.services.aidls.IMChatRoomInterface;
import com.elvitro.heyu.services.constants.IMConstants;
import com.elvitro.heyu.services.interfaces.PacketManager;
import com.elvitro.heyu.utilities.ThumbnailUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DataForm;
import org.jivesoftware.smackx.packet.DiscoverItems;

/**
 * Manages the multi-user chat rooms of the current user.
 *
 */
public class IMChatRoomManager extends IMChatRoomInterface.Stub {
	private final static String TAG = IMChatRoomManager.class
            .getSimpleName();
	/**
	 * Daemon timer that drives the idle sweep; null means no sweep is pending. It is only read or
	 * replaced while holding this manager's monitor, in addIdleRomm and at the end of
	 * LeaveIdleRoomTask.
	 */
	Timer timer = null;
	/**
	 * Keys are full room JIDs. Single get/put calls are atomic, but check-then-act sequences lock
	 * the map itself, as leaveRoom and addMucToMap do.
	 */
	private final Map<String, MultiUserChat> mMultiUserChatMap = Collections.synchronizedMap(new HashMap<String, MultiUserChat>());
	/**
	 * Room JID mapped to the millisecond time it was marked idle. It is a concurrent map because
	 * the timer thread iterates it while binder calls add and remove entries.
	 */
	private final ConcurrentHashMap<String, Long> mIdleRoomMap = new ConcurrentHashMap<String, Long>();
	private PacketManager mPacketManager;
	/**
	 * Captured once at construction; resendMessage uses this copy, while sendMessage and
	 * sendAttachment read the username from the application again on every call.
	 */
	private String username;

	/**
	 * The application context must be a BabbleIMApplication, or the cast fails during
	 * construction.
	 */
	IMChatRoomManager(PacketManager packetManager) {
		this.mPacketManager = packetManager;
		this.username = ((BabbleIMApplication) mPacketManager.getContext()
				.getApplicationContext()).getUsername();
	}

	@Override
	public synchronized void addIdleRomm(String jid) {
		mIdleRoomMap.put(jid, System.currentTimeMillis());
		for(String key: mIdleRoomMap.keySet()) {
			Log.d(TAG, key);
		}
		if(timer == null) {
			Log.d(TAG, "timer started");
			timer = new Timer(true);
			timer.schedule(new LeaveIdleRoomTask(), 300000);
		} else {
			Log.d(TAG, "timer ");
		}
	}

	@Override
	public void removeIdleRoom(String jid) {
		mIdleRoomMap.remove(jid);
		for(String key: mIdleRoomMap.keySet()) {
			Log.d(TAG, key);
		}
	}

	/**
	 * Requests the server to join a chat room
	 * @param displayname of the user
	 * @param roomId of the requested chat room
	 * @return null if successful, or an error message if encountered an error
	 */
	@Override
	public String joinRoom(String displayname, String roomId) throws RemoteException {
		String errMsg = null;
		Connection connection = mPacketManager.getConnection();
		if (connection != null) {
			// Append the chat room suffix if missing
			if (!roomId.contains("@")) {
				roomId = roomId.concat(IMConstants.IM_CHATROOM_SUFFIX);
			}

			// An existing cached instance is reused, so joining a room twice goes through the same
			// MultiUserChat.
			MultiUserChat muc = mMultiUserChatMap.get(roomId);

			if (muc == null) {
				// Create Multi User Chat
				muc = new MultiUserChat(connection, roomId);
			}

			// The entry is stored before the join is tried, so it stays cached even when the join
			// fails; isJoined then relies on the instance's own joined state.
			mMultiUserChatMap.put(roomId, muc);

			try {
				// Join the chat room.
				muc.join(displayname);
			} catch (XMPPException e) {
				e.printStackTrace();
				// Uses the server's error text when there is one, else a generic message; any
				// non-null return means failure to the caller.
				if(e.getXMPPError() != null) {
					if(e.getXMPPError().getMessage() != null) {
						errMsg = e.getXMPPError().getMessage();
					} else {
						errMsg = "Unable to join room";
					}
				} else {
					errMsg = "Unable to join room";
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				errMsg = "Unable to join room";
			}
		} else {
			Log.d(TAG, "Connection is null, failed to join room");
			errMsg = "No Internet connection. Please try again.";
		}
		return errMsg;
	}

    /**
     * Wraps one iterator and returns that same instance from every iterator() call, so it can be
     * traversed only once.
     */
    public class GroupsJoined implements Iterable<String>{
        Iterator<String> mIterator;
        
        GroupsJoined(Iterator<String> iterator){
            mIterator = iterator;
        }
        
        @Override
        public Iterator<String> iterator() {
            return mIterator;
        }
        
    }

	/**
	 * Asynchronously retrieves all the chat rooms joined of the current user.
	 *
	 */
    private class AsyncGetJoinedRooms extends AsyncTask<String, Void, String>{

        @Override
        protected String doInBackground(String... params) {
			// Return convention: null means no packet manager, no connection or not connected; an
			// empty string means the sync ran, including the cases caught as errors. Only null
			// makes onPostExecute act.
			String errMsg = null;
			if (mPacketManager != null) {
				String currentUserIDz = ((BabbleIMApplication) mPacketManager.getContext()
						.getApplicationContext()).getJID();
				Connection connection = mPacketManager.getConnection();
				if(connection == null) {
					Log.d(TAG, "Connection is null");
					errMsg = null;
				} else {
					if(currentUserIDz == null) {
						Log.d(TAG, "currentUserIDz is null");
						errMsg = "";
					} else {
						Log.d(TAG, "currentUserID "+currentUserIDz);
						if (connection.isConnected()){

							Log.d(TAG, "Retreiving joined rooms for " + currentUserIDz);
							try {
								// Get the collection of rooms the user has joined
							    Iterator<String> groups = MultiUserChat.getJoinedRoomNames(connection, IMConstants.IM_CHATROOM_JID);
                                GroupsJoined groupsJoined = new GroupsJoined(groups);
								if (groups == null) {
									errMsg = "";
								} else {
									// Starts as every locally stored chatroom id. Each room the
									// server reports is struck off, so what remains are local
									// rooms no longer joined, and those are deleted below.
									// Example: local {a, b}, server {a|A, c|C} gives inserts for a
									// and c and a delete for b.
									ArrayList<String> groupsToRemove = new ArrayList<String>();
									ArrayList<RoomObject> groupsToAdd = new ArrayList<RoomObject>();
									Cursor cursor = ChatroomsDAO.queryChatrooms(mPacketManager.getContext());
									while(cursor.moveToNext()) {
										groupsToRemove.add(cursor.getString(cursor.getColumnIndex("_id")));
									}
									cursor.close();
									for (Iterator<String> iterator = groupsJoined.iterator(); iterator.hasNext();) {
										String groupInfo = iterator.next();
										Log.i(TAG, "group joined: "+groupInfo);
										if(groupInfo != null) {
											// Entries have the form "jid|name"
											String[] stringArray = groupInfo.split("\\|");

											// Get the room id
											String groupJid = stringArray[0];

											String groupName = stringArray[1];

											MultiUserChat muc = mMultiUserChatMap.get(groupJid);

											if (muc == null) {
												muc = new MultiUserChat(connection, groupJid);

											}
											mMultiUserChatMap.put(groupJid, muc);
											
											// Removes by value through the Object overload, so a
											// room id that is not stored is simply ignored.
											groupsToRemove.remove(groupJid);
											// Compares the room JID with the local part of the
											// user's JID. With a user JID of "alice@host", a room
											// "alice" stays cached but is not written to the
											// chatroom table.
											if(groupJid.equals(currentUserIDz.split("@")[0])) {
												Log.d("RAR", "Skipped my room");
												continue;
											}
											groupsToAdd.add(new RoomObject(groupJid, groupName));
										}
									}

									// Inserts run before the deletes, so rooms still joined are
									// stored even if a later delete fails.
									ChatroomsDAO.bulkInsertChatrooms(mPacketManager.getContext(), groupsToAdd);
									// delete your leftover joined chatrooms
									for(String jid: groupsToRemove) {
										ChatroomsDAO.deleteChatroom(mPacketManager.getContext(), jid);
									}
									errMsg = "";
								}
							}  catch (NullPointerException e) {
								errMsg = "";
								e.printStackTrace();
							} catch (IllegalStateException e) {
								errMsg = "";
								e.printStackTrace();
	 
							}
						} else {
							errMsg = null;
							Log.d(TAG, "Connection not connected");
						}
					}
				}
			} else {
				errMsg = null;
			}
			return errMsg;
        }
        
        @Override
        protected void onPostExecute(String errMsg) {
        	// Runs on the thread that owns the task. The Handler binds to that thread's looper and
        	// only logs, and only for the null "no connection" result.
        	if(errMsg == null) {
        		Handler handler = new Handler();
            	handler.post(new Runnable() {
            		@Override
            		public void run() {

            			Log.d(TAG, " Toast Connection Lost");
            		}
            	});
        	}
        }
        
    }

    /**
     * jid/name pair collected during the sync and handed to ChatroomsDAO.bulkInsertChatrooms.
     */
    public class RoomObject {
		public String jid;
		public String name;
		
		RoomObject(String jid, String name) {
			this.jid = jid;
			this.name = name;
		}
	}

	/**
	 * Works in two passes: it first collects the expired room keys, then leaves each one, and
	 * finally decides whether to schedule another sweep.
	 */
	private class LeaveIdleRoomTask extends TimerTask {

		@Override
		public void run() {

			HashSet<String> idleList = new HashSet<String>();
			for(Iterator<String> it = mIdleRoomMap.keySet().iterator(); it.hasNext();) {
				String key = it.next();
				Long stamp = mIdleRoomMap.get(key);
				// Idle threshold is 900000 ms (15 minutes). Example: marked at 1000 ms, the room
				// becomes eligible once the clock reaches 901000.
				if(stamp != null && stamp + 900000 <= System.currentTimeMillis()) {
					Log.d(TAG, "room is idle "+key);
					idleList.add(key);
				}
			}
			for(Iterator<String> it = idleList.iterator(); it.hasNext();) {
				String key = it.next();
				try {
					// The entry is removed only after leaveRoom returns, so a RemoteException
					// leaves it in the map and the next sweep tries again.
					leaveRoom(key);
					mIdleRoomMap.remove(key);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			// Uses the same monitor as addIdleRomm, so timer is never replaced concurrently. While
			// rooms remain marked, a new sweep follows in 10000 ms. Once the map is empty, timer
			// returns to null and the next mark waits the full 5 minutes again.
			synchronized (IMChatRoomManager.this) {
				if(!mIdleRoomMap.isEmpty()) {
					timer = new Timer(true);
					timer.schedule(new LeaveIdleRoomTask(), 10000);
				} else {
					timer = null;
				}
			}
		}
		
	}

	@Override
	public void leaveRoom(String room_jid) throws RemoteException {
		if (!room_jid.contains("@")) {
			room_jid = room_jid.concat(IMConstants.IM_CHATROOM_SUFFIX);
		}
		Log.d(TAG, "room is leaving: "+room_jid);
		Presence quitPresence = new Presence(Presence.Type.unavailable);
		quitPresence.setTo(room_jid);
		mPacketManager.sendPacket(quitPresence);
		// The map is locked so the lookup and removal happen as one step.
		synchronized (mMultiUserChatMap) {
			if(mMultiUserChatMap != null && mMultiUserChatMap.get(room_jid) != null) {
				mMultiUserChatMap.remove(room_jid);
			}
		}
		ChatroomsDAO.updateChatroom(mPacketManager.getContext(), room_jid, null);
		ParticipantsDAO.deleteParticipants(mPacketManager.getContext(), room_jid);
		ConversationsDAO.deleteConversation(mPacketManager.getContext(), room_jid);
	}

	@Override
	public void flushRooms() {
		// Only empties the cache; idle timestamps and the sweep timer are untouched, so a later
		// sweep may still call leaveRoom for these rooms.
		mMultiUserChatMap.clear();
	}

	@Override
	public void clearRoom(String room_jid) throws RemoteException {
		if (!room_jid.contains("@")) {
			room_jid = room_jid.concat(IMConstants.IM_CHATROOM_SUFFIX);
		}
		if(mMultiUserChatMap != null && mMultiUserChatMap.get(room_jid) != null) {
			ParticipantsDAO.deleteParticipants(mPacketManager.getContext(), room_jid);
			ChatroomMessagesDAO.deleteAllFromGroup(mPacketManager.getContext(), room_jid);
			ConversationsDAO.deleteConversation(mPacketManager.getContext(), room_jid);
		}
	}

	/**
	 * Sends a message to a chat room.
	 * @param jid of the receiving chat room
	 * @param message text to be sent
	 * @param displayName of the sender (unused)
	 */
	@Override
	public void sendMessage(String jid, String message, String displayName) throws RemoteException{
		String myID = ((BabbleIMApplication) mPacketManager.getContext()
				.getApplicationContext()).getUsername();
		if(!jid.contains("@")) {
			jid = jid.concat(IMConstants.IM_CHATROOM_SUFFIX);
		}
		Message msg = new Message(jid, Message.Type.groupchat);
		msg.setBody(message);
		// The timestamp is stored as a decimal string of epoch milliseconds.
		String currentDateTime = System.currentTimeMillis() + "";
		// The row is written as "unsent" before any send attempt, so it exists even when the room
		// is not cached or the connection is down; this method never changes that status. The
		// packet id generated by the Message becomes the row key.
		ChatroomMessagesDAO.insertMessage(mPacketManager.getContext(), msg.getPacketID(), jid, myID, "", message, "outgoing", currentDateTime, "", "", "", "unsent");

		try {
			MultiUserChat muc = mMultiUserChatMap.get(jid);
			if(muc == null) {
				Log.d(TAG, "the muc is null for "+jid);
			} else {
				// When offline, nothing is sent and no error reaches the caller; only the stored
				// row records the attempt.
				if (mPacketManager.getConnection() != null && mPacketManager.getConnection().isConnected()) {
					// Send to the chat room.
					muc.sendMessage(msg);
				} 
			}
		} catch (XMPPException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}		
		Log.i(TAG, "send group message packetid: "+msg.getPacketID());
	}

	@Override
	public void resendMessage(String packetId, String to,
			String body) throws RemoteException {
		if(!to.contains("@")) {
			to = to.concat(IMConstants.IM_CHATROOM_SUFFIX);
		}
		// The caller's packetId is reused, so the resent message carries the same id as the first
		// attempt.
		Message msg = new Message(to, Message.Type.groupchat);
		msg.setBody(body);
		msg.setPacketID(packetId);
		try {
			MultiUserChat muc = mMultiUserChatMap.get(to);
			if(muc == null) {
				Log.d(TAG, "the muc is null for "+to);
			} else {
				if (mPacketManager.getConnection().isConnected()) {
					// Send to the chat room.
					muc.sendMessage(msg);
				} 
			}
		} catch (XMPPException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		String currentDateTime = System.currentTimeMillis() + "";
		Log.i(TAG, "resend group message packetid: "+msg.getPacketID());
		// Unlike sendMessage, the row is inserted after the send attempt; it is still marked
		// "unsent".
		ChatroomMessagesDAO.insertMessage(mPacketManager.getContext(), msg.getPacketID(), to, username, "", body, "outgoing", currentDateTime, "", "", "", "unsent");
	}

	@Override
	public void sendVcard(String packetId, String vcard, String jid, String userDisplayname) throws RemoteException {
		if (mPacketManager != null) {
			Message newMessage = new Message(jid, Message.Type.groupchat);
			if(packetId != null) {
				newMessage.setPacketID(packetId);
			}

			DataForm dataForm = new DataForm("form");
			FormField field = new FormField("vcard");
			field.addValue(vcard);
			dataForm.addField(field);

			newMessage.addExtension(dataForm);

			MultiUserChat muc = mMultiUserChatMap.get(jid);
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
	public void sendLocation(String packetId, String location, String jid, String userDisplayname) throws RemoteException {
		if (mPacketManager != null) {
			Message newMessage = new Message(jid, Message.Type.groupchat);
			if(packetId != null) {
				newMessage.setPacketID(packetId);
			}

			DataForm dataForm = new DataForm("form");
			FormField field = new FormField("location");
			field.addValue(location);
			dataForm.addField(field);

			newMessage.addExtension(dataForm);

			MultiUserChat muc = mMultiUserChatMap.get(jid);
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
	public void sendSticker(String packetId, String stickerName, String jid, String userDisplayname) throws RemoteException {
		if (mPacketManager != null) {
			Message newMessage = new Message(jid, Message.Type.groupchat);
			if(packetId != null) {
				newMessage.setPacketID(packetId);
			}

			DataForm dataForm = new DataForm("form");
			FormField field = new FormField("stickeR");

			field.addValue(stickerName);

			dataForm.addField(field);

			newMessage.addExtension(dataForm);

			MultiUserChat muc = mMultiUserChatMap.get(jid);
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

	/**
	 * Sends an attachment to a chat room.
	 * @param packetId of the message, or null to use a generated one
	 * @param attachmentUrl url of the uploaded attachment
	 * @param localUrl of the attachment on the device
	 * @param jid of recipient room
	 * @param mimeType of the attachment
	 */
	@Override
	public void sendAttachment(String packetId, String attachmentUrl, String localUrl, String jid, String mimeType) throws RemoteException{

		//Set owner of new attachment message. (username)
		String myID = ((BabbleIMApplication) mPacketManager.getContext()
				.getApplicationContext()).getUsername();

		// Unlike sendMessage, nothing is stored when the room is not cached or the connection is
		// down; the local row is written only just before sending.
		try {
			Log.d(TAG, jid);
			// Test and append the @conference host name. It should look like 
			// "room@conference.server.example"
			if (!jid.contains("@")) {
				jid = jid.concat(IMConstants.IM_CHATROOM_SUFFIX);
			}
			MultiUserChat muc = mMultiUserChatMap.get(jid);
			if(muc == null) {
				Log.d(TAG, "the muc is null!");
			} else {
				if (mPacketManager.getConnection() != null && mPacketManager.getConnection().isConnected()) {
					Message msg = new Message();
					//If packetId has been set, then use that ID for the message//
					if(packetId!=null) msg.setPacketID(packetId);
					msg.setTo(jid);
					msg.setType(Message.Type.groupchat);
					//Create a DataForm to attach URL to message.
					DataForm dataForm = new DataForm("form");
					// The attachment field carries a media element holding one URI, with the
					// uploaded URL as its value and the MIME type as its type.
					FormField field = new FormField("attachment");
					FormField.Media mediaField = new FormField.Media();
					FormField.Media.Uri uriType = new FormField.Media.Uri();
					uriType.setValue(attachmentUrl);
					uriType.setType(mimeType);
					mediaField.addUri(uriType);
					field.setMedia(mediaField);
					dataForm.addField(field);
					//Create a thumbnail image to send with message//
					String thumb = ThumbnailUtil.generateThumbnail(packetId, localUrl, mimeType);
					FormField thumbField = new FormField("thumbnail");
					thumbField.addValue(thumb); // base64-encoded thumbnail

					dataForm.addField(thumbField); //add thumbnail to DataForm
					String currentDateTime = ""+System.currentTimeMillis();
					msg.addExtension(dataForm);	//adds dataForm to msg
					Log.d("IMMessageManager", "Inserting attachment localUrl "+localUrl);
					// Subject and body are taken from a message that sets neither. The status
					// column is an empty string rather than "unsent", and the MIME type plus the
					// remote and local URLs fill the attachment columns.
					ChatroomMessagesDAO.insertMessage(mPacketManager.getContext().getApplicationContext(), msg.getPacketID(), msg.getTo(), myID, msg.getSubject(), msg.getBody(), "outgoing", currentDateTime, mimeType, attachmentUrl, localUrl, "");
					muc.sendMessage(msg);	//sends message.
				}
			}
		} catch (XMPPException e) {
			e.printStackTrace();
		}	catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void addMucToMap(String roomJid, String name) throws RemoteException {
		Connection connection = mPacketManager.getConnection();
		if(connection == null) {
			Log.d(TAG, "Connection is null, failed to join room");
		} else {
			if (!roomJid.contains("@")) {
				roomJid = roomJid.concat(IMConstants.IM_CHATROOM_SUFFIX);
			}
			
			synchronized (mMultiUserChatMap) {
				if(!mMultiUserChatMap.containsKey(roomJid)) {
					MultiUserChat muc = new MultiUserChat(connection, roomJid);
					mMultiUserChatMap.put(roomJid, muc);
				}
			}
		}
	}

	@Override
	public void getChatRooms() throws RemoteException {
		// Returns at once; the sync's results appear only in the chatroom table and the cache.
		new AsyncGetJoinedRooms().execute();
	}

	@Override
	public void changeNickname(String jid, String displayname) throws RemoteException {
		// The jid is not normalized; an uncached room is ignored, and server errors are only
		// printed.
		MultiUserChat mul_chat = mMultiUserChatMap.get(jid);
		try {
			if(mul_chat != null) {
				mul_chat.changeNickname(displayname);
			}
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getNickname(String jid) throws RemoteException {
		// Null when the room is not cached.
		MultiUserChat mul_chat = mMultiUserChatMap.get(jid);
		String nickname = mul_chat == null ? null : mul_chat.getNickname();
		return nickname;
	}

	@Override
	public String getOwner(String userID, String recipientId) throws RemoteException {
		Log.i(TAG, "username for "+userID);
		Log.i(TAG, "isowner for "+recipientId);
		String result = "";
		if(!userID.contains("@")) {
			userID.concat(IMConstants.IM_SUFFIX);
		}
		if(!recipientId.contains("@")) {
			recipientId = recipientId.concat(IMConstants.IM_CHATROOM_SUFFIX);
		}
		MultiUserChat mulChat = mMultiUserChatMap.get(recipientId);
		if(mulChat != null && mPacketManager.getConnection() != null && mPacketManager.getConnection().isConnected()) {
			try {
				// Block flags are read before the participant rows are deleted below, so they can
				// be reapplied when the list is rebuilt.
				Cursor blockedCursor = ChatroomParticipantsDAO.getBlockedParticipants(mPacketManager.getContext(), recipientId);
				HashSet<String> blockedParticipants = new HashSet<String>();
				while(blockedCursor.moveToNext()) {
					blockedParticipants.add(blockedCursor.getString(blockedCursor.getColumnIndex("username")));
				}
				blockedCursor.close();
				Iterator<DiscoverItems.Item> occupantIterator = MultiUserChat.getRoomItems(mPacketManager.getConnection(), recipientId);
				ChatroomParticipantsDAO.deleteParticipants(mPacketManager.getContext(), recipientId);
				while (occupantIterator.hasNext()) {
					DiscoverItems.Item item = occupantIterator.next();
					String aff_jid = item.getEntityID();
					String aff = item.getAffiliation();
					if(aff != null && aff.equals("owner")) {
						result = aff_jid;
					} 
					Log.i(TAG, "members: "+aff_jid +" "+aff);
					// The part after "/" is taken as the display name; "room@host/bob" gives
					// "bob", which is also the key looked up in the blocked set.
					String displayname = aff_jid.split("/")[1];
					String blocked = blockedParticipants.contains(displayname)?"blocked":"";
					// Each inserted participant takes the current color index, which is then
					// advanced, so participants get successive colors.
					ChatroomParticipantsDAO.insertParticipant(mPacketManager.getContext(), recipientId, displayname, "", true, ((BabbleIMApplication)mPacketManager.getContext().getApplicationContext()).getColorIndex(), blocked);
					((BabbleIMApplication)mPacketManager.getContext().getApplicationContext()).incrementColorIndex();
				}
			} catch (XMPPException e) {
				result = null;
				e.printStackTrace();
			} catch (IllegalStateException e) {
				result = null;
				e.printStackTrace();
			}
		} else {
			Log.i(TAG, "muc null for "+recipientId);
			result = null;
		}
		return result;
	}

	@Override
	public boolean isJoined(String jid) throws RemoteException {
		// Test and append the @conference host name. It should look like 
				// "room@conference.server.example"
				if (!jid.contains("@")) {
					jid = jid.concat(IMConstants.IM_CHATROOM_SUFFIX);
				}
				MultiUserChat muc = mMultiUserChatMap.get(jid);
				// False when the room is not cached; otherwise the cached instance's own joined
				// state decides.
				boolean result = muc==null?false:muc.isJoined();
				return result;
	}

}
