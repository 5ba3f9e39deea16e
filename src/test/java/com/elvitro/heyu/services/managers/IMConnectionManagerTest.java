package com.elvitro.heyu.services.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.elvitro.heyu.BabbleIMApplication;
import com.elvitro.heyu.Host;
import com.elvitro.heyu.activities.registration.VerificationActivity;
import com.elvitro.heyu.dao.MessagesDAO;
import com.elvitro.heyu.data.MessagesTable;
import com.elvitro.heyu.services.BabbleIMService;
import com.elvitro.heyu.services.aidls.IMConnectionInterface;
import com.elvitro.heyu.services.aidls.IMServiceInterface;
import com.elvitro.heyu.services.constants.IMConstants;

import java.util.UUID;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Two accounts of stubs/server/accounts.txt log in, one after the other, through the service's IMConnectionManager
 * against the local prosody (host and port from the app's settings); needs `bash stubs/servers.sh start`. The
 * server's refusals: accounts listed in stubs/xmpp/inactive.txt, and a login elsewhere with the same resource.
 */
@RunWith(RobolectricTestRunner.class)
public class IMConnectionManagerTest {
	private static final String A = "+639171111111", B = "+639172222222";
	private static final String OTHER = "+639181000002", INACTIVE_12 = "+639181000003", INACTIVE_13 = "+639181000004";
	private final Host host = new Host();
	private final BabbleIMApplication app = (BabbleIMApplication) host.app;
	private BabbleIMService service;
	private IMServiceInterface im;

	/** Started and bound as the main screen does (ViewPagerFragmentActivity). */
	private void bind() throws Exception {
		Intent intent = new Intent(app, BabbleIMService.class);
		app.startService(intent);
		host.pump();
		service = (BabbleIMService) host.service(intent);
		im = IMServiceInterface.Stub.asInterface(service.onBind(intent));
	}

	/** As after a switch of account: the kill switch, the new account's settings, then the main screen's turn-on. */
	private void attempt(String user, String password, String token) throws Exception {
		IMConnectionInterface connections = im.getConnectionManager();
		connections.killSwitch();
		app.setUsername(user);
		app.setPassword(password);
		app.setToken(token);
		connections.turnOffKillSwitch();
	}

	private void logIn(String user, String password, String token) throws Exception {
		attempt(user, password, token);
		assertTrue(user + " logs in", host.waitFor(20000, () -> service.getConnection() != null
				&& service.getConnection().isAuthenticated() && service.getConnection().getUser().startsWith(user + "@")
				&& app.getToken() != null && !app.getToken().equals(token)));
	}

	private boolean stored(String jid, String direction, String body) {
		Cursor c = MessagesDAO.queryMessage(app, jid, null);
		try {
			while (c.moveToNext()) {
				if (direction.equals(c.getString(c.getColumnIndexOrThrow(MessagesTable.DIRECTION)))
						&& body.equals(c.getString(c.getColumnIndexOrThrow(MessagesTable.BODY)))) {
					return true;
				}
			}
			return false;
		} finally {
			c.close();
		}
	}

	private boolean notified(String text) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
				return true;
			}
		}
		return false;
	}

	@After
	public void disconnect() throws Exception {
		if (im != null) {
			host.endSession(im.getConnectionManager());
		}
	}

	@Test
	public void chatBetweenTwoAccountsThenTokenLogin() throws Exception {
		String passwordA = Host.signIn(A, "password1"), passwordB = Host.signIn(B, "password2");
		bind();
		logIn(A, passwordA, null);
		String body = "hello from A " + UUID.randomUUID();
		im.getMessageManager().sendMessage(body, B + IMConstants.IM_SUFFIX);
		assertTrue(host.waitFor(10000, () -> stored(B + IMConstants.IM_SUFFIX, MessagesTable.OUTGOING, body)));

		// B's device: none of A's rows; the message waited on the server while B was offline
		MessagesDAO.deleteMessages(app);
		logIn(B, passwordB, null);
		assertTrue("A's message lands in B's MessagesProvider",
				host.waitFor(10000, () -> stored(A + IMConstants.IM_SUFFIX, MessagesTable.INCOMING, body)));

		// with a password the server does not know, only the token that the success element gave can log in
		logIn(B, "not-the-password", app.getToken());
	}

	@Test
	public void inactiveAccountsAreRefused() throws Exception {
		String password12 = Host.signIn(INACTIVE_12, "password3"), password13 = Host.signIn(INACTIVE_13, "password4");
		bind();
		// account-inactive-12: switched off, the account kept
		attempt(INACTIVE_12, password12, null);
		assertTrue(host.waitFor(20000, () -> notified(
				"This account has been temporarily disabled. Please contact customer support")));
		assertFalse(service.getConnection().isConnected());
		assertEquals(password12, app.getPassword());

		// account-inactive-13: logged out, back to the sign-in
		attempt(INACTIVE_13, password13, null);
		assertTrue(host.waitFor(20000, () -> notified("This account has been disabled. Please contact customer support")
				&& host.current instanceof VerificationActivity));
		assertFalse(service.getConnection().isConnected());
		assertNull(app.getPassword());
	}

	@Test
	public void loginElsewhereReplacesTheConnection() throws Exception {
		String password = Host.signIn(OTHER, "password2");
		bind();
		logIn(OTHER, password, null);
		// another device (another process: this app's manager does not hear of its connection), same resource
		Connection.removeConnectionCreationListener((ConnectionCreationListener) im.getConnectionManager());
		ConnectionConfiguration config = new ConnectionConfiguration(app.getHost(), app.getPort(), IMConstants.IM_SERVICE_NAME);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection device = new XMPPConnection(config);
		device.connect();
		device.login(OTHER, password, IMConstants.IM_RESOURCE);
		assertTrue(host.waitFor(20000, () -> notified("Your account has been logged in to different device")
				&& host.current instanceof VerificationActivity));
		assertNull(app.getPassword());
		assertNull(app.getToken());
		assertTrue(device.isAuthenticated());
		device.disconnect();
	}
}
