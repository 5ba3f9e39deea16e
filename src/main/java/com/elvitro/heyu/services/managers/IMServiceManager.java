/*
 * Gives remote clients one entry point: the constructor builds one each of the multi-user chat,
 * chat room, connection, message and roster managers around the same PacketManager, and each
 * getter returns that same instance on every call. The two lookup methods query a user's last
 * activity through Smack's LastActivityManager on the packet manager's current connection, falling
 * back to a default value when there is no connection or the query fails.
 */
package com.elvitro.heyu.services.managers;

import android.os.RemoteException;

import com.elvitro.heyu.services.aidls.IMChatRoomInterface;
import com.elvitro.heyu.services.aidls.IMConnectionInterface;
import com.elvitro.heyu.services.aidls.IMMessageInterface;
import com.elvitro.heyu.services.aidls.IMMultiUserChatInterface;
import com.elvitro.heyu.services.aidls.IMRosterInterface;
import com.elvitro.heyu.services.aidls.IMServiceInterface;
import com.elvitro.heyu.services.constants.IMConstants;
import com.elvitro.heyu.services.interfaces.PacketManager;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.LastActivityManager;
import org.jivesoftware.smackx.packet.LastActivity;

/**
 * Follows the Facade Design Pattern
 */
public class IMServiceManager extends IMServiceInterface.Stub {

    private IMMultiUserChatManager mMultiUserChatManager;
    private IMChatRoomManager mChatRoomManager;
    private IMConnectionManager mConnectionManager;
    private IMMessageManager mMessageManager;
    private IMRosterManager mRosterManager;

    private PacketManager packetManager;

    /**
     * The managers are created once here, so state such as the message manager's secret countdown
     * list lives as long as this object.
     */
    public IMServiceManager(PacketManager packetManager) {
        mMultiUserChatManager = new IMMultiUserChatManager(packetManager);
        mChatRoomManager = new IMChatRoomManager(packetManager);
        mConnectionManager = new IMConnectionManager(packetManager);
        mMessageManager = new IMMessageManager(packetManager);
        mRosterManager = new IMRosterManager(packetManager);
        this.packetManager = packetManager;
    }

    /**
     * Not in the AIDL: for the app's own services in the same process (ResendMessagesService).
     */
    public PacketManager getPacketManager() {
        return packetManager;
    }

    @Override
    public IMConnectionInterface getConnectionManager() throws RemoteException {
        return mConnectionManager;
    }

    @Override
    public IMMessageInterface getMessageManager() throws RemoteException {
        return mMessageManager;
    }

    @Override
    public IMRosterInterface getRosterManager() throws RemoteException {
        return mRosterManager;
    }

    @Override
    public IMMultiUserChatInterface getMultiUserChatManager() throws RemoteException {
        return mMultiUserChatManager;
    }

    @Override
    public IMChatRoomInterface getChatRoomManager() throws RemoteException {
        return mChatRoomManager;
    }

    /**
     * Returns the user's idle time, or 0 when there is no connection or the lookup throws one of
     * the three caught exceptions; any other exception reaches the caller. A bare name without
     * "@", such as "user1", gets IM_SUFFIX appended first.
     */
    @Override
    public long getIdleTime(String userid) throws RemoteException {
        if (!userid.contains("@")) {
            userid = userid + IMConstants.IM_SUFFIX;
        }
        Connection connection = packetManager.getConnection();
        long lastIdle = 0;
        if (connection == null) return lastIdle;
        try {
            LastActivity lastActivity = LastActivityManager.getLastActivity(packetManager.getConnection(), userid);
            lastIdle = lastActivity.getIdleTime();
        } catch (ClassCastException e) {
            e.printStackTrace();
        } catch (XMPPException e) {
            e.printStackTrace();
        } catch (IllegalStateException ie) {
            ie.printStackTrace();
        }
        return lastIdle;
    }

    /**
     * Returns the user's last-activity status message, or "" when there is no connection or the
     * lookup throws XMPPException or IllegalStateException; userid is used as given, with no
     * suffix added.
     */
    @Override
    public String getStatusMessage(String userid) throws RemoteException {
        LastActivity lastActivity;
        String s = "";
        Connection connection = packetManager.getConnection();
        if (connection == null) return s;
        try {
            lastActivity = LastActivityManager.getLastActivity(packetManager.getConnection(), userid);
            s = lastActivity.getStatusMessage();
        } catch (XMPPException e) {
            e.printStackTrace();
        } catch (IllegalStateException ie) {
            ie.printStackTrace();
        }
        return s;
    }

}
