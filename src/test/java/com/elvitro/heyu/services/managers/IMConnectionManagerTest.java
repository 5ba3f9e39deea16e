package com.elvitro.heyu.services.managers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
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
import com.elvitro.heyu.ViewPagerFragmentActivity;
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
 * Two accounts of stubs/server/accounts.txt sign in, one after the other, through the service's IMConnectionManager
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
	private ViewPagerFragmentActivity main;

	/** The sign-in on the verification screen; another account first logs out of the one signed in. */
	private void logIn(String user, String password) throws Exception {
		main = host.signInOnScreen(main, user, password);
		service = (BabbleIMService) host.service(new Intent(app, BabbleIMService.class));
		assertTrue(service.getConnection().getUser().startsWith(user + "@"));
		assertTrue("the chat connection is encrypted", service.getConnection().isSecureConnection());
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
		Intent intent = new Intent(app, BabbleIMService.class);
		host.endSession(IMServiceInterface.Stub.asInterface(host.service(intent).onBind(intent)).getConnectionManager());
	}

	@Test
	public void chatBetweenTwoAccountsOfTheDevice() throws Exception {
		Host.signIn(B, "password2"); // B has a chat account, which keeps what comes while B is away
		logIn(A, "password1");
		String body = "hello from A " + UUID.randomUUID();
		main.getServiceManager().getMessageManager().sendMessage(body, B + IMConstants.IM_SUFFIX);
		assertTrue(host.waitFor(10000, () -> stored(B + IMConstants.IM_SUFFIX, MessagesTable.OUTGOING, body)));

		// B's sign-in after the log out, which leaves none of A's rows; the message waited on the server
		logIn(B, "password2");
		assertTrue("A's message lands in B's MessagesProvider",
				host.waitFor(10000, () -> stored(A + IMConstants.IM_SUFFIX, MessagesTable.INCOMING, body)));
	}

	/**
	 * Refusals at the login itself, through the service as the main screen starts and binds it: a sign-in on the screen
	 * would leave Smack's disconnect after the refusal waiting for the server to drop the socket (minutes).
	 */
	@Test
	public void inactiveAccountsAreRefused() throws Exception {
		String password12 = Host.signIn(INACTIVE_12, "password3"), password13 = Host.signIn(INACTIVE_13, "password4");
		Intent intent = new Intent(app, BabbleIMService.class);
		app.startService(intent);
		host.pump();
		service = (BabbleIMService) host.service(intent);
		IMConnectionInterface connections = IMServiceInterface.Stub.asInterface(service.onBind(intent)).getConnectionManager();
		// account-inactive-12: switched off, the account kept
		connections.killSwitch();
		app.setUsername(INACTIVE_12);
		app.setPassword(password12);
		connections.turnOffKillSwitch();
		assertTrue(host.waitFor(20000, () -> notified(
				"This account has been temporarily disabled. Please contact customer support")));
		assertFalse(service.getConnection().isConnected());
		assertEquals(password12, app.getPassword());

		// account-inactive-13: logged out, back to the sign-in
		connections.killSwitch();
		app.setUsername(INACTIVE_13);
		app.setPassword(password13);
		connections.turnOffKillSwitch();
		assertTrue(host.waitFor(20000, () -> notified("This account has been disabled. Please contact customer support")
				&& host.current instanceof VerificationActivity));
		assertFalse(service.getConnection().isConnected());
		assertNull(app.getPassword());
	}

	@Test
	public void loginElsewhereReplacesTheConnection() throws Exception {
		logIn(OTHER, "password2");
		// another device (another process: this app's manager does not hear of its connection), same resource
		Connection.removeConnectionCreationListener((ConnectionCreationListener) main.getServiceManager().getConnectionManager());
		ConnectionConfiguration config = new ConnectionConfiguration(app.getHost(), app.getPort(), IMConstants.IM_SERVICE_NAME);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		XMPPConnection device = new XMPPConnection(config);
		device.connect();
		device.login(OTHER, app.getPassword(), IMConstants.IM_RESOURCE);
		assertTrue(host.waitFor(20000, () -> notified("Your account has been logged in to different device")
				&& host.current instanceof VerificationActivity));
		assertNull(app.getPassword());
		assertNull(app.getToken());
		assertTrue(device.isAuthenticated());
		device.disconnect();
	}
}
