package com.elvitro.heyu.smack.packet;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.sasl.SASLMechanism;

/**
 * Lets through the packets the IM service handles: the SASL success (token and tts),
 * presences, messages and roster pushes
 *
 */
public class IMPacketFilter implements PacketFilter {

	@Override
	public boolean accept(Packet packet) {
		return packet instanceof SASLMechanism.Success
				|| packet instanceof Presence
				|| packet instanceof Message
				|| packet instanceof RosterPacket;
	}
}
