/*
 * Signs in through the app's verification screen, then triggers events the running service reacts
 * to. These are broadcasts, shadowed network and notification state, a forwarded socket and a
 * paused activity. Each check polls with host.waitFor. logIn sets service, im and main for the
 * test to reuse. The After method clears IS_IN_APP and hands the service's connection manager to
 * host.endSession.
 */
package com.elvitro.heyu.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elvitro.heyu.BabbleIMApplication;
import com.elvitro.heyu.ConversationActivity;
import com.elvitro.heyu.Host;
import com.elvitro.heyu.SyncAlarmHandler;
import com.elvitro.heyu.ViewPagerFragmentActivity;
import com.elvitro.heyu.dao.MessagesDAO;
import com.elvitro.heyu.dao.NotificationsDAO;
import com.elvitro.heyu.gcm.MyGCM;
import com.elvitro.heyu.services.aidls.IMServiceInterface;
import com.elvitro.heyu.services.constants.IMConstants;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * What reaches the running service from outside: network changes, the country check, messages while in the
 * background, push and boot. Logs in to the local prosody; needs `bash stubs/servers.sh start`.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceEventsTest {
	private final Host host = new Host();
	private final BabbleIMApplication app = (BabbleIMApplication) host.app;
	private BabbleIMService service;
	private IMServiceInterface im;
	private ViewPagerFragmentActivity main;

	/** The sign-in on the verification screen; another account first logs out of the one signed in. */
	private void logIn(String number, String password) throws Exception {
		// main is null on the first call and the previous main screen on later ones, which lets a
		// second logIn switch accounts.
		main = host.signInOnScreen(main, number, password);
		service = (BabbleIMService) host.service(new Intent(app, BabbleIMService.class));
		im = main.getServiceManager();
		// The user prefix check makes a second logIn wait until the new account's connection has
		// replaced the old one.
		assertTrue(number + " logs in", host.waitFor(20000, () -> loggedIn() && app.getToken() != null
				&& service.getConnection().getUser().startsWith(number + "@")));
	}

	private boolean loggedIn() {
		return service.getConnection() != null && service.getConnection().isAuthenticated();
	}

	private void networkChange() {
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@After
	public void disconnect() throws Exception {
		// A static flag, cleared after each test.
		BabbleIMApplication.IS_IN_APP = false;
		Intent intent = new Intent(app, BabbleIMService.class);
		host.endSession(IMServiceInterface.Stub.asInterface(host.service(intent).onBind(intent)).getConnectionManager());
	}

	@Test
	public void networkChangeWhileLoggedInReconnects() throws Exception {
		logIn("+639187000001", "password1");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// A null active network plus the connectivity broadcast looks to the app like going
		// offline; the saved info restores the network afterwards.
		shadowOf(cm).setActiveNetworkInfo(null);
		networkChange();
		assertTrue(host.waitFor(5000, () -> !service.getConnection().isConnected()));
		shadowOf(cm).setActiveNetworkInfo(network);
		networkChange();
		assertTrue("back online", host.waitFor(60000, this::loggedIn));
	}

	/** Forwards one connection to the local server from 127.0.0.2, which stubs/server/geo.txt places abroad. */
	private static int abroad() throws IOException {
		// Port 0 picks a free port, and the listener accepts a single connection.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (ServerSocket s = server; Socket in = s.accept();
					Socket out = new Socket("127.0.0.1", 80, InetAddress.getByName("127.0.0.2"), 0)) {
				// One thread copies client to server while this one copies server to client. Once
				// that copy ends, try-with-resources closes all three sockets, and an IOException
				// just ends the copying.
				new Thread(() -> {
					try {
						in.getInputStream().transferTo(out.getOutputStream());
					} catch (IOException e) {
					}
				}).start();
				out.getInputStream().transferTo(in.getOutputStream());
			} catch (IOException e) {
			}
		}).start();
		// The port is returned before any connection is accepted, so the URL can point at it right
		// away.
		return server.getLocalPort();
	}

	@Test
	public void countryOtherThanHomeDisconnectsWithNotice() throws Exception {
		logIn("+639187000002", "password2");
		// GEO_API is a static field, so it keeps pointing at the forwarder after this test.
		IMConstants.GEO_API = "http://127.0.0.1:" + abroad() + "/v1/country";
		networkChange();
		assertTrue(host.waitFor(10000, () -> !service.getConnection().isConnected()));
		assertFalse(app.isInPh());
		Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(10007);
		assertEquals("Sorry, HeyU may only be used within the Philippines.",
				String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// the main screen's resume asks to connect again: refused while abroad
		im.getConnectionManager().connect();
		assertFalse(service.getConnection().isConnected());
	}

	@Test
	public void messageInBackgroundPostsNotificationThatOpensConversation() throws Exception {
		String a = "+639187000003", b = "+639187000004", body = "while away " + UUID.randomUUID();
		logIn(b, "password4"); // b has a chat account, which keeps what comes while b is away
		logIn(a, "password3");
		host.waitFor(2000, () -> false); // the login's resend of unsent rows is over before the user writes
		im.getMessageManager().sendMessage(body, b + IMConstants.IM_SUFFIX);
		// Waits until the app has a message row addressed to b before switching accounts.
		assertTrue(host.waitFor(10000, () -> {
			Cursor c = MessagesDAO.queryMessage(app, b + IMConstants.IM_SUFFIX, null);
			int n = c.getCount();
			c.close();
			return n > 0;
		}));
		logIn(b, "password4"); // the log out leaves none of a's rows
		String from = a + IMConstants.IM_SUFFIX;
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Switching back to b delivers a's stored message, which posts the message notification.
		assertTrue(host.waitFor(10000, () -> notifications.getNotification(BabbleIMService.NOTIF_ID_MESSAGE) != null));
		Notification n = notifications.getNotification(BabbleIMService.NOTIF_ID_MESSAGE);
		assertEquals(body, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// Exactly one message from a is counted for its notification.
		assertEquals(1, NotificationsDAO.getMessageCount(app, from));

		// Firing the content intent stands in for the user tapping the notification; the pump lets
		// the activity start.
		n.contentIntent.send();
		host.pump();
		assertTrue(host.current instanceof ConversationActivity);
		assertEquals(from, host.current.getIntent().getStringExtra(ConversationActivity.TO_USERNAME));
		assertTrue("opened: its notification count is cleared",
				host.waitFor(5000, () -> NotificationsDAO.getMessageCount(app, from) == 0));
	}

	@Test
	public void pushWakesTheServiceAfterSleep() throws Exception {
		MyGCM.registerBackground(app); // as an earlier main screen's onCreate
		assertTrue("registration id stored", host.waitFor(5000, () -> MyGCM.getRegistrationId(app) != null));
		logIn("+639187000001", "password1");
		assertTrue("id uploaded with the token", host.waitFor(10000, () -> MyGCM.isRegIdSubmitted(app)));
		assertEquals("the server's tts", 900000, app.getPrefs().getInt(BabbleIMApplication.TTS, 0));

		// in the background for the time to sleep: what the app's timer sends then
		host.controller(main).pause();
		app.sendBroadcast(new Intent(BabbleIMService.SLEEP_MODE_TRIGGERED));
		assertTrue("asleep", host.waitFor(5000, () -> !service.getConnection().isConnected()));
		// The push broadcast carries the app's package as its category.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()));
		assertTrue("woken by the push", host.waitFor(20000, this::loggedIn));
	}

	@Test
	public void bootArmsTheTwelveHourSync() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The pump runs the receivers for the boot broadcast before the alarms are read.
		host.pump();
		boolean armed = false;
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms()) {
			// getSavedIntent reads the intent wrapped in the alarm's PendingIntent.
			Intent i = shadowOf(alarm.operation).getSavedIntent();
			// The |= keeps armed true once any alarm targets SyncAlarmHandler with the half-day
			// interval.
			armed |= i.getComponent() != null && SyncAlarmHandler.class.getName().equals(i.getComponent().getClassName())
					&& alarm.interval == AlarmManager.INTERVAL_HALF_DAY;
		}
		assertTrue(armed);
	}
}
