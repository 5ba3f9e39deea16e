/*
 * Extends Smack's PacketListener, so an implementation receives incoming packets and also handles
 * outbound work: sending packets and typed payloads, raising broadcasts and notifications, and
 * exposing the Android Context and application. The connection is injected through setConnection
 * and read back through getConnection.
 */
package com.elvitro.heyu.services.interfaces;

import android.content.Context;
import android.content.Intent;

import com.elvitro.heyu.BabbleIMApplication;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

/**
 * Packet listener that also sends IM packets, broadcasts and notifications
 *
 */
public interface PacketManager extends PacketListener {

	public void sendBroadcast(String broadcast);

	public void sendPacket(Packet packet);

	public void sendLocation(Packet packet);

	public void sendVcard(Packet packet);

	public void sendSticker(Packet packet);

	public void notify(String messageBody);

	public void notify(int notificationCode);

	/**
	 * Takes a whole Intent, unlike sendBroadcast, which takes only an action string.
	 */
	public void sendManagerBroadcast(Intent i);

	public void sendConnectivityNotification(String messageBody);

	public void sendStickyNotification(String messageBody, String ticker);

	public void sendStickyNotification(String messageBody, String ticker, String messageSender);

	public void setConnection(Connection connection);

	public Connection getConnection();

	public void sendNewGroupNotification(String jid, String message);

	public BabbleIMApplication getBabbleApplication();

	public Context getContext();
	
	public void sendGeoblockedNotif();

}
