/*
 * Answers the remote roster interface by forwarding presence packets through the PacketManager
 * handed in by the service manager.
 */
package com.elvitro.heyu.services.managers;

import android.os.RemoteException;

import com.elvitro.heyu.services.aidls.IMRosterInterface;
import com.elvitro.heyu.services.interfaces.PacketManager;

import org.jivesoftware.smack.packet.Presence;

/**
 * Used by Core Service's Packet manager for managing and updating
 * contacts/roster
 */
public class IMRosterManager extends IMRosterInterface.Stub {
    /**
     * Shared packet manager, set once by the package-private constructor.
     */
    PacketManager mPacketManager;

    IMRosterManager(PacketManager packetManager) {
        mPacketManager = packetManager;
    }

    @Override
    public void requestRoster() throws RemoteException {
    }

    @Override
    public void sendPresence(int presence) throws RemoteException {

        Presence presenceObject;
        // Both branches build the same presence, so every value, 0 or any other, announces the
        // user as available.
        switch (presence) {
            case 0:
                presenceObject = new Presence(Presence.Type.available);
                break;

            default:
                presenceObject = new Presence(Presence.Type.available);
                break;
        }

        mPacketManager.sendPacket(presenceObject);
    }
}
