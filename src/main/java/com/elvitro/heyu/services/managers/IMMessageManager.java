/*
 * Serves the remote message interface for the core service: each send method builds a Smack
 * Message and hands it to the shared PacketManager. sendMessage stores a row only when it cannot
 * send, while sendAttachment and sendSecretAttachment write the outgoing row to MessagesDAO every
 * time before sending. Secret messages are tracked in a list of packet ids guarded by the instance
 * lock, and one daemon Timer broadcasts each id's remaining lifespan every second and deletes the
 * stored message after ten seconds. Delivery events arrive through a MessageEventManager that
 * initMessageEventListener must create before either listener method is called, and the delivered
 * and displayed callbacks update the stored status.
 */
package com.elvitro.heyu.services.managers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import com.elvitro.heyu.dao.ConversationsDAO;
import com.elvitro.heyu.dao.MessagesDAO;
import com.elvitro.heyu.services.aidls.IMMessageInterface;
import com.elvitro.heyu.services.constants.IMConstants;
import com.elvitro.heyu.services.interfaces.PacketManager;
import com.elvitro.heyu.utilities.ThumbnailUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.DefaultMessageEventRequestListener;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.MessageEventManager;
import org.jivesoftware.smackx.MessageEventNotificationListener;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.DataForm;

/**
 * Used by Core Service's Packet manager for message management
 */
public class IMMessageManager extends IMMessageInterface.Stub {

    /**
     * Broadcast action for the secret countdown; getPackage() yields a Package object whose
     * toString begins with "package ", so receivers should compare against this constant rather
     * than a hand-written string.
     */
    public final static String SECRET_MESSAGE_UPDATE = IMMessageManager.class.getPackage()+".SECRET_MESSAGE_UPDATE";
    /**
     * Intent extra keys: ID carries the packet id and VALUE the remaining lifespan in milliseconds
     * as an Integer.
     */
    public final static String ID = "id";
    public final static String VALUE = "value";
    private PacketManager mPacketManager;
    private Context context;
    /**
     * Thread id set and read by remote callers; nothing else in this class uses it.
     */
    private String activeThread = null;
    private MessageEventManager messageEventManager;
    /**
     * Packet ids whose countdown is running; guarded by this object's lock, which both the
     * synchronized methods and the timer's delete task take.
     */
    private ArrayList<String> secretMessageMap = new ArrayList<String>();
    /**
     * One daemon timer thread runs every countdown and delete task in turn, and as a daemon it
     * does not keep the process alive.
     */
    private Timer secretMessageTimer;
    /**
     * Lifespan of a secret message in milliseconds, and the start value of each countdown.
     */
    private final int SECRET_MESSAGE_LIFESPAN = 10000;

    /**
     * The context is read once here, so packetManager must be non-null, and this captured context
     * is the one most database writes below use.
     */
    public IMMessageManager(PacketManager packetManager) {
        mPacketManager = packetManager;
        context = mPacketManager.getContext();
        secretMessageTimer = new Timer(true);
    }

    /**
     * Starts a secret message's countdown once per packet id: a repeat call while the id is in the
     * list does nothing. It marks the stored row read, broadcasts the remaining time each second,
     * and after SECRET_MESSAGE_LIFESPAN deletes the row, stops the broadcasts and drops the id
     * from the list.
     */
    @Override
    public synchronized void handleSecretMessages(final String packetId) {

        if (!secretMessageMap.contains(packetId)) {
            // broadcasts the remaining lifespan every second
            final TimerTask updateTask = new TimerTask() {
                // Remaining lifespan sent with each tick; with a 1000 ms period the broadcasts
                // carry 10000, 9000, 8000 and so on down toward 0.
                Integer value = SECRET_MESSAGE_LIFESPAN;
                @Override
                public void run() {

                    Intent intent = new Intent(SECRET_MESSAGE_UPDATE);
                    intent.putExtra(ID,packetId);
                    intent.putExtra(VALUE,value);
                    // Decremented after the value is put in the intent, so the first broadcast,
                    // sent at once because of the zero delay, carries the full lifespan.
                    value -= 1000;
                    mPacketManager.sendManagerBroadcast(intent);

                }
            };
            // Fixed rate with no initial delay: the first tick runs immediately and later ticks
            // keep to whole seconds from that start.
            secretMessageTimer.scheduleAtFixedRate(updateTask,0,1000);

            ContentValues values = new ContentValues();
            values.put("status", "read");
            // The row is marked read before the delete is scheduled; the returned count is only
            // logged.
            int result = MessagesDAO.updateSecretMessage(context, values, packetId);
            Log.d("rar", "triggered " + result);
            // deletes the message once its lifespan is over
            TimerTask task = new TimerTask() {
                @Override
                public void run() {

                    MessagesDAO.deleteMessage(mPacketManager.getContext(), packetId);

                    // Cancelling here ends the per-second broadcasts; without it the update task
                    // would keep firing with negative values.
                    updateTask.cancel();
                    // Runs on the timer thread, so it takes the same lock as the synchronized
                    // methods before touching the list.
                    synchronized (IMMessageManager.this) {
                        if (secretMessageMap != null) {
                            // remove returns false when isMessageTicking has already taken the id
                            // out; either way the id is gone afterwards.
                            if (secretMessageMap.remove(packetId)) {

                            }
                        }
                    }
                }
            };
            secretMessageTimer.schedule(task, SECRET_MESSAGE_LIFESPAN);
            // Added only after both tasks are scheduled; the method holds the lock, so the delete
            // task cannot try to remove the id before it is added.
            secretMessageMap.add(packetId);
        }
    }

    /**
     * Answers true once for an id in the countdown list and removes it at the same time, so a
     * second call for that id returns false and handleSecretMessages will accept the id again.
     */
    @Override
    public synchronized boolean isMessageTicking(String packetId) {
        if (secretMessageMap != null) {
            if (secretMessageMap.remove(packetId)) {
                return true;
            }
            else {
                return false;
            }
        }
        return false;
    }

    @Override
    public void cleanSecretMessages() {
    }

    /**
     * Sends a chat message when the connection is up and authenticated, storing nothing here;
     * otherwise it saves the text as an unsent outgoing row plus a conversation entry under a
     * fresh packet id.
     */
    @Override
    public void sendMessage(String message, String to) throws RemoteException {
        // Taken before any branch so the stored row and the conversation entry share one
        // timestamp.
        long date = System.currentTimeMillis();
        if (mPacketManager != null && mPacketManager.getConnection() != null) {
            // A connection that exists but is not authenticated also counts as offline and takes
            // the storing branch below.
            if (mPacketManager.getConnection().isConnected()
                    && mPacketManager.getConnection().isAuthenticated()) {
                Message newMessage = new Message();
                newMessage.setBody(message);
                newMessage.setTo(to);
                newMessage.setType(Message.Type.chat);
                newMessage.setThread(null);
                mPacketManager.sendPacket(newMessage);

            } else {
                // we can not send message when we are offline
                mPacketManager.sendBroadcast("You are offline, cannot send Message");
                // This new Message's packet id keys both the message row and the conversation
                // entry, so both point at the same message.
                Message newMessage = new Message();

                // even if we cant send save the message
                newMessage.getPacketID();
                Log.i("IMMessageManager", "no connection. cant send message " + newMessage.getPacketID());
                // A recipient containing IM_CHATROOM_SUFFIX is stored with subject and
                // conversation type "private_message"; any other gets a null subject and type
                // "one-to-one".
                if (to.contains(IMConstants.IM_CHATROOM_SUFFIX)) {
                    MessagesDAO.insertMessage(mPacketManager.getContext(),
                            newMessage.getPacketID(),
                            to,
                            "private_message",
                            message,
                            "outgoing",
                            "" + date,
                            null,
                            null,
                            null,
                            "unsent",
                            1);

                    ConversationsDAO.insertConversation(context,
                            to,
                            "",
                            message,
                            "private_message",
                            "" + date,
                            0,
                            newMessage.getPacketID());
                } else {
                    MessagesDAO.insertMessage(mPacketManager.getContext(),
                            newMessage.getPacketID(),
                            to,
                            null,
                            message,
                            "outgoing",
                            "" + date,
                            null,
                            null,
                            null,
                            "unsent",
                            1);

                    ConversationsDAO.insertConversation(context,
                            to,
                            "",
                            message,
                            "one-to-one",
                            "" + date,
                            0,
                            newMessage.getPacketID());
                }
            }
        }
        else {
            // Without a packet manager or connection the user gets no offline broadcast; the
            // message is stored only if a context was captured.
            if (context != null) {
                // insert to DB
                Message newMessage = new Message();

                newMessage.getPacketID();
                Log.i("IMMessageManager", "no connection. cant send message " + newMessage.getPacketID());
                if (to.contains(IMConstants.IM_CHATROOM_SUFFIX)) {
                    MessagesDAO.insertMessage(context,
                            newMessage.getPacketID(),
                            to,
                            "private_message",
                            message,
                            "outgoing",
                            "" + date,
                            null,
                            null,
                            null,
                            "unsent",
                            1);

                    ConversationsDAO.insertConversation(context,
                            to,
                            "",
                            message,
                            "private_message",
                            "" + date,
                            0,
                            newMessage.getPacketID());
                } else {
                    MessagesDAO.insertMessage(context,
                            newMessage.getPacketID(),
                            to,
                            null,
                            message,
                            "outgoing",
                            "" + date,
                            null,
                            null,
                            null,
                            "unsent",
                            1);

                    ConversationsDAO.insertConversation(context,
                            to,
                            "",
                            message,
                            "one-to-one",
                            "" + date,
                            0,
                            newMessage.getPacketID());
                }
            }
        }
    }

    /**
     * Sends as the secret type only when connected and authenticated; otherwise the text is
     * neither sent nor stored. Unlike sendMessage it does not check mPacketManager for null and
     * writes no database row.
     */
    @Override
    public void sendSecretMessage(String message, String to) {
        if (mPacketManager.getConnection() != null) {
            if (mPacketManager.getConnection().isConnected()
                    && mPacketManager.getConnection().isAuthenticated()) {
                Message newMessage = new Message();
                newMessage.setBody(message);
                newMessage.setTo(to);
                newMessage.setType(Message.Type.secret);
                newMessage.setThread(null);
                mPacketManager.sendPacket(newMessage);
            }
        }
    }

    /**
     * Sends an attachment as a secret message and stores the outgoing row with an empty status and
     * no conversation entry. The caller's uniqueID, when given, becomes the packet id so the
     * stored row and later status events share it; otherwise Smack's generated id is used. The row
     * is written and the packet sent whether or not the connection is up.
     */
    @Override
    public void sendSecretAttachment(String uniqueID, String remoteUrl, String localUrl, String to_jid, String attachmentType) throws RemoteException {

        if (mPacketManager != null) {

            Message newMessage = new Message();
            newMessage.setTo(to_jid);
            newMessage.setType(Message.Type.secret);
            if (uniqueID != null) {
                newMessage.setPacketID(uniqueID);
            }
            // The attachment travels as a "form" DataForm with one "attachment" field whose media
            // URI holds remoteUrl and the MIME type from attachmentType.
            DataForm df = new DataForm("form");
            FormField formField = new FormField("attachment");
            FormField.Media media = new FormField.Media();
            FormField.Media.Uri uri = new FormField.Media.Uri();
            uri.setValue(remoteUrl);
            uri.setType(attachmentType);
            media.addUri(uri);
            formField.setMedia(media);
            df.addField(formField);
            String currentTimeDate = "" + System.currentTimeMillis();

            newMessage.addExtension(df);
            // attachmentType must not be null. Location and vcard payloads get no body, so their
            // stored body is null; every other type carries the body "secret".
            if (!attachmentType.equals("text/location") &&
                    (!attachmentType.equals("text/vcard"))) {
                newMessage.setBody("secret"); // Sending a secret message
            }

            MessagesDAO.insertMessage(mPacketManager.getContext().getApplicationContext(),
                    newMessage.getPacketID(),
                    newMessage.getTo(),
                    newMessage.getSubject(),
                    newMessage.getBody(),
                    "outgoing",
                    currentTimeDate,
                    attachmentType,
                    remoteUrl,
                    localUrl,
                    "",
                    1);

            mPacketManager.sendPacket(newMessage);

        }
    }

    @Override
    public void setActiveThread(String thread) throws RemoteException {
        activeThread = thread;
    }

    @Override
    public String getActiveThread() throws RemoteException {
        return activeThread;
    }

    /**
     * Sends a chat state with an empty body to to_jid, and returns quietly when the manager or
     * connection is absent, down or unauthenticated.
     */
    @Override
    public void sendChatState(String to_jid, int chatState) throws RemoteException {
        if (mPacketManager == null) return;

        Connection connection = mPacketManager.getConnection();
        if (connection == null ||
                !connection.isConnected() ||
                !connection.isAuthenticated())
            return;
        Message newMessage = new Message();
        newMessage.setBody("");
        newMessage.setTo(to_jid);

        ChatState rChatState;
        // Only 1 maps to composing; every other number, for example 0 or 2, sends paused.
        switch (chatState) {
            case 1:
                rChatState = ChatState.composing;
                break;
            default:
                rChatState = ChatState.paused;
                break;
        }

        final ChatStateExtension chatStateExtension = new ChatStateExtension(rChatState);
        newMessage.addExtension(chatStateExtension);
        mPacketManager.sendPacket(newMessage);
    }

    /**
     * Like sendSecretAttachment but as a chat message with an added thumbnail field, and it
     * records both the message row and a conversation entry before sending.
     */
    @Override
    public void sendAttachment(String uniqueID, String remoteUrl, String localUrl, String to_jid, String attachmentType) throws RemoteException {

        if (mPacketManager != null) {

            Message newMessage = new Message();
            newMessage.setTo(to_jid);
            newMessage.setType(Message.Type.chat);
            if (uniqueID != null) {
                newMessage.setPacketID(uniqueID);
            }
            DataForm df = new DataForm("form");
            FormField formField = new FormField("attachment");
            FormField.Media media = new FormField.Media();
            FormField.Media.Uri uri = new FormField.Media.Uri();
            uri.setValue(remoteUrl);
            uri.setType(attachmentType);
            media.addUri(uri);
            formField.setMedia(media);
            df.addField(formField);

            // uniqueID is passed as given, even when null; the returned string becomes the value
            // of a second form field named "thumbnail".
            String base64string = ThumbnailUtil.generateThumbnail(uniqueID, localUrl, attachmentType);
            FormField thumbnail = new FormField("thumbnail");
            thumbnail.addValue(base64string);
            df.addField(thumbnail);

            String currentTimeDate = "" + System.currentTimeMillis();

            newMessage.addExtension(df);

            // Text shown in the conversation entry in place of the body, which this method never
            // sets: "text/location" gives "Location", "text/vcard" gives "Vcard", any other type
            // "Attachment".
            String conversationSnippet = "";
            if (attachmentType.equals("text/location"))
                conversationSnippet = "Location";
            else if (attachmentType.equals("text/vcard"))
                conversationSnippet = "Vcard";
            else
                conversationSnippet = "Attachment";

            // Stored unsent while the connection is down, as sendPacket then drops the message: the
            // resend after the next login sends it.
            Connection connection = mPacketManager.getConnection();
            // Only isConnected is checked, so a connected but unauthenticated link stores status
            // "".
            String status = connection != null && connection.isConnected() ? "" : "unsent";

            // Chatroom recipients, found by IM_CHATROOM_SUFFIX in the address, store subject and
            // conversation type "private_message"; others store the message's subject, never set
            // here, and type "one-to-one".
            if (newMessage.getTo().contains(IMConstants.IM_CHATROOM_SUFFIX)) {

                MessagesDAO.insertMessage(mPacketManager.getContext().getApplicationContext(),
                        newMessage.getPacketID(),
                        newMessage.getTo(),
                        "private_message",
                        newMessage.getBody(),
                        "outgoing",
                        currentTimeDate,
                        attachmentType,
                        remoteUrl,
                        localUrl,
                        status,
                        1);
                ConversationsDAO.insertConversation(mPacketManager.getContext().getApplicationContext(),
                        newMessage.getTo(),
                        newMessage.getSubject(),
                        conversationSnippet,
                        "private_message",
                        currentTimeDate,
                        0,
                        newMessage.getPacketID());
            } else {
                MessagesDAO.insertMessage(mPacketManager.getContext().getApplicationContext(),
                        newMessage.getPacketID(),
                        newMessage.getTo(),
                        newMessage.getSubject(),
                        newMessage.getBody(),
                        "outgoing",
                        currentTimeDate,
                        attachmentType,
                        remoteUrl,
                        localUrl,
                        status,
                        1);

                ConversationsDAO.insertConversation(mPacketManager.getContext().getApplicationContext(),
                        newMessage.getTo(),
                        newMessage.getSubject(),
                        conversationSnippet,
                        "one-to-one",
                        currentTimeDate,
                        0,
                        newMessage.getPacketID());
            }

            // Sent after both rows exist, so a status event for this packet id finds a stored row
            // to update.
            mPacketManager.sendPacket(newMessage);
        }
    }

    /**
     * Uses a short-lived MessageEventManager separate from the field and destroys it straight
     * after the notification is sent.
     */
    @Override
    public void sendDisplayedNotification(String to_jid, String uid) throws RemoteException {
        if (mPacketManager != null) {
            if (mPacketManager.getConnection() != null) {
                if (mPacketManager.getConnection().isConnected()
                        && mPacketManager.getConnection().isAuthenticated()) {
                    MessageEventManager messageEventManager = new MessageEventManager(mPacketManager.getConnection());
                    messageEventManager.sendDisplayedNotification(to_jid, uid);
                    messageEventManager.destroy();
                }
            }
        }
    }

    /**
     * initMessageEventListener must run first, as the field is null until then. The default
     * listener's handling of a delivered request is kept through the super call; this override
     * only adds a log line.
     */
    @Override
    public void addEventRequestListener() throws RemoteException {
        messageEventManager.addMessageEventRequestListener(new DefaultMessageEventRequestListener() {

            @Override
            public void deliveredNotificationRequested(String from, String packetID,
                                                       MessageEventManager messageEventManager) {
                super.deliveredNotificationRequested(from, packetID, messageEventManager);
                Log.d("EVENT", "Delivered Notification Requested (" + from + ", " + packetID + ")");
            }

        });
    }

    /**
     * Also needs initMessageEventListener to have run first; the callbacks update the stored row
     * whose id matches the event's packetID.
     */
    @Override
    public void addEventNotificationListener() throws RemoteException {
        if (mPacketManager != null) {
            messageEventManager.addMessageEventNotificationListener(new MessageEventNotificationListener() {

                @Override
                public void deliveredNotification(String from, String packetID) {
                    Log.i("EVENT", "The message has been delivered (" + from + ", " + packetID + ")");
                    String currentStatus = MessagesDAO.getStatus(IMMessageManager.this.mPacketManager.getContext(), packetID);
                    // A delivered event never overwrites a message already marked displayed, so a
                    // late delivered event cannot move the status backwards; getStatus must return
                    // a non-null string here.
                    if (!currentStatus.equals("displayed")) {
                        Log.i("EVENT", "updating status to delivered");
                        MessagesDAO.updateMessage(IMMessageManager.this.mPacketManager.getContext(), packetID, null, null, null, null, null, null, null, null, null, null, "delivered", 1);
                    } else {
                        Log.i("EVENT", "not updating status to delivered");
                    }
                }

                @Override
                public void displayedNotification(String from, String packetID) {
                    Log.i("EVENT", "The message has been displayed (" + from + ", " + packetID + ")");
                    // Displayed is set without checking the current status, as it is the furthest
                    // state these callbacks record.
                    MessagesDAO.updateMessage(IMMessageManager.this.mPacketManager.getContext(), packetID, null, null, null, null, null, null, null, null, null, null, "displayed", 1);
                }

                // The remaining callbacks only log.
                @Override
                public void composingNotification(String from, String packetID) {
                    Log.i("EVENT", "The message's receiver is composing a reply (" + from + ", " + packetID + ")");
                }

                @Override
                public void offlineNotification(String from, String packetID) {
                    Log.i("EVENT", "The message's receiver is offline (" + from + ", " + packetID + ")");
                }

                @Override
                public void cancelledNotification(String from, String packetID) {
                    Log.i("EVENT", "The message's receiver cancelled composing a reply (" + from + ", " + packetID + ")");
                }

            });
        }
    }

    /**
     * Binds the shared MessageEventManager to whatever connection the packet manager holds now,
     * which may be null; call it before the two listener methods, and again after the connection
     * object changes, since the manager keeps the connection it was created with.
     */
    @Override
    public void initMessageEventListener() throws RemoteException {
        if (mPacketManager != null) {
            messageEventManager = new MessageEventManager(mPacketManager.getConnection());
        }

    }

    @Override
    public void sendUnsents() throws RemoteException {
    }

    /**
     * Sends a chat message carrying a "form" DataForm with one "vcard" field set to
     * formFieldValue; attachmentType is unused and nothing is stored here.
     */
    @Override
    public void sendVcard(String uniqueID, String formFieldValue, String to_jid, String attachmentType) throws RemoteException {
        if (mPacketManager != null) {

            Message newMessage = new Message();
            newMessage.setTo(to_jid);
            newMessage.setType(Message.Type.chat);
            if (uniqueID != null) {
                newMessage.setPacketID(uniqueID);
            }
            DataForm df = new DataForm("form");
            FormField formField = new FormField("vcard");
            formField.addValue(formFieldValue);
            df.addField(formField);
            newMessage.addExtension(df);
            mPacketManager.sendPacket(newMessage);
        }
    }

    /**
     * Same as sendVcard except the field is named "location".
     */
    @Override
    public void sendLocation(String uniqueID, String formFieldValue, String to_jid, String attachmentType) throws RemoteException {
        if (mPacketManager != null) {

            Message newMessage = new Message();
            newMessage.setTo(to_jid);
            newMessage.setType(Message.Type.chat);
            if (uniqueID != null) {
                newMessage.setPacketID(uniqueID);
            }
            DataForm df = new DataForm("form");
            FormField formField = new FormField("location");
            formField.addValue(formFieldValue);
            df.addField(formField);
            newMessage.addExtension(df);
            mPacketManager.sendPacket(newMessage);
        }
    }

    /**
     * The sticker's JSON goes in a single form field; the packet id is taken from url when given,
     * so two sends of the same url carry the same id. type is unused.
     */
    @Override
    public void sendSticker(String url, String json, String JID, String type) throws RemoteException {
        if (mPacketManager != null) {
            Message newMessage = new Message();
            newMessage.setTo(JID);
            newMessage.setType(Message.Type.chat);
            if (url != null) {
                newMessage.setPacketID(url);
            }
            DataForm df = new DataForm("form");
            FormField formField = new FormField("stickeR");
            formField.addValue(json);
            df.addField(formField);
            newMessage.addExtension(df);
            mPacketManager.sendPacket(newMessage);
        }
    }

    /**
     * Resends a stored attachment under its original uniqueID so status events update the existing
     * row; it does nothing unless connected and authenticated, adds no thumbnail and writes no
     * row.
     */
    @Override
    public void resendMessageWithAttachment(String uniqueID, String body, String to_jid, String remoteUrl, String attachmentType) throws RemoteException {
        if (mPacketManager.getConnection() != null
                && mPacketManager.getConnection().isConnected()
                && mPacketManager.getConnection().isAuthenticated()) {

            Message newMessage = new Message();
            newMessage.setBody(body);
            newMessage.setTo(to_jid);
            newMessage.setPacketID(uniqueID);
            newMessage.setType(Message.Type.chat);

            DataForm df = new DataForm("form");
            FormField formField = new FormField("attachment");
            FormField.Media media = new FormField.Media();
            FormField.Media.Uri uri = new FormField.Media.Uri();
            uri.setValue(remoteUrl);
            uri.setType(attachmentType);
            media.addUri(uri);
            formField.setMedia(media);
            df.addField(formField);

            newMessage.addExtension(df);
            mPacketManager.sendPacket(newMessage);

        }

    }

    /**
     * Resends plain text under the stored uniqueID, with no connection or null check of its own.
     */
    @Override
    public void resendMessage(String uniqueID, String body, String to_jid)
            throws RemoteException {

        Message newMessage = new Message();
        newMessage.setBody(body);
        newMessage.setTo(to_jid);
        newMessage.setPacketID(uniqueID);
        newMessage.setType(Message.Type.chat);

        mPacketManager.sendPacket(newMessage);
    }

}
