/*
 * Drives the signed-in messenger through four scenarios, each test first calling
 * host.signInOnScreen and storing the result in main, which the teardown needs to end the session.
 * The tests cover a disconnect on the sleep broadcast and a reconnect on resume, a log out from
 * settings followed by a second account's sign-in, an ACTION_SEND text routed through
 * LoginActivity to a conversation, and SMS broadcasts that become incoming chat rows only while
 * the settings check box is ticked. Waits go through host.waitFor with a timeout, and host.pump
 * hands back the activity a click has brought up.
 */
package com.elvitro.heyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.elvitro.heyu.activities.registration.VerificationActivity;
import com.elvitro.heyu.activities.registration.login.LoginActivity;
import com.elvitro.heyu.activities.settings.SettingsActivity;
import com.elvitro.heyu.dao.MessagesDAO;
import com.elvitro.heyu.dao.RosterDAO;
import com.elvitro.heyu.services.BabbleIMService;
import com.elvitro.heyu.services.constants.IMConstants;
import com.gartevex.connect.receiver.SMSReceiverTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The messenger after its sign-in on the verification screen: back from sleep, another account after a log out, a
 * text shared into a chat, and SMS shown in the app (local prosody and LocalServer; `bash stubs/servers.sh start`).
 */
@RunWith(RobolectricTestRunner.class)
public class ComingBackAndSharingTest {
	/**
	 * AT turns a number into the JID under which the roster, message rows and conversation extras
	 * are keyed.
	 */
	private static final String C = "+639189000003", D = "+639189000004", AT = IMConstants.IM_SUFFIX;
	private final Host host = new Host();
	private final BabbleIMApplication app = (BabbleIMApplication) host.app;
	private ViewPagerFragmentActivity main;

	@After
	public void disconnect() throws Exception {
		// The session is closed through the service manager of whichever main screen the test
		// signed in last.
		host.endSession(main.getServiceManager().getConnectionManager());
	}

	private BabbleIMService service() {
		// Casts the object host.service returns for this intent to the app's service, which holds
		// the live XMPP connection.
		return (BabbleIMService) host.service(new Intent(app, BabbleIMService.class));
	}

	private Activity settings() {
		// Clicking the settings panel must bring SettingsActivity to the front, and the assertion
		// fails the test otherwise.
		main.findViewById(R.id.settingsPanel).performClick();
		assertTrue(host.pump() instanceof SettingsActivity);
		return host.current;
	}

	@Test
	public void theMainScreenBroughtBackAfterSleepIsOnlineAgain() throws Exception {
		main = host.signInOnScreen(C, "password3");
		// Pausing first puts the main screen in the background before the sleep trigger arrives.
		host.controller(main).pause();
		// what the app's timer sends after tts in the background
		app.sendBroadcast(new Intent(BabbleIMService.SLEEP_MODE_TRIGGERED));
		// Only a dropped connection shows that the broadcast took effect; the resume then has to
		// bring it back within 20 s.
		assertTrue("asleep", host.waitFor(10000, () -> !service().getConnection().isConnected()));
		host.controller(main).resume();
		assertTrue("online again", host.waitFor(20000, host::online));
	}

	@Test
	public void anotherAccountSignedInAfterTheLogOutComesOnline() throws Exception {
		main = host.signInOnScreen(C, "password3");
		// Per the test's name this settings row logs out, and the app must land on the
		// verification screen.
		settings().findViewById(R.id.rl_item5).performClick();
		assertTrue(host.pump() instanceof VerificationActivity);
		main = host.signInOnScreen(D, "password4");
		// The connection's user must now be the second account's JID, so the first session did not
		// survive the log out.
		assertTrue(service().getConnection().getUser().startsWith(D + "@"));
	}

	@Test
	public void aTextSharedToTheAppReachesTheChatWithTheTappedContact() throws Exception {
		SystemProviders.addContact("Dee", D);
		main = host.signInOnScreen(C, "password3");
		// The contacts list only has a row once the system contact is matched to a roster JID, so
		// the test waits for that match first.
		assertTrue("matched", host.waitFor(30000, () -> RosterDAO.getUsername(app, D + AT) != null));
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this");
		// the activity the manifest's filters give the share to
		ActivityInfo target = app.getPackageManager().resolveActivity(send, 0).activityInfo;
		// Resolving the implicit intent proves the manifest sends plain-text shares to
		// LoginActivity.
		assertEquals(LoginActivity.class.getName(), target.name);
		host.launch(send.setClassName(target.packageName, target.name));
		// With a stored session, launching LoginActivity ends on the main screen, which records
		// the share as type "text".
		main = (ViewPagerFragmentActivity) host.current;
		assertEquals("text", main.getShareType());
		ListView contacts = (ListView) main.findViewById(R.id.fragmentContacts).findViewById(R.id.listView);
		// Exactly one row means the only matched contact is at position 0.
		assertTrue(host.waitFor(5000, () -> contacts.getAdapter().getCount() == 1));
		contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, 0);
		assertTrue(host.pump() instanceof ConversationActivity);
		// The conversation must be addressed to the tapped contact and open with the shared text
		// already in the input.
		assertEquals(D + AT, host.current.getIntent().getStringExtra(ConversationActivity.TO_USERNAME));
		assertEquals("look at this", ((TextView) host.current.findViewById(R.id.editText1)).getText().toString());
	}

	private boolean shown(String body) {
		// Scans every stored message row for the contact and closes the cursor whatever the
		// outcome.
		Cursor c = MessagesDAO.queryMessage(app, D + AT, "");
		try {
			while (c.moveToNext()) {
				if (body.equals(c.getString(c.getColumnIndexOrThrow("body")))
						&& "incoming".equals(c.getString(c.getColumnIndexOrThrow("direction")))) {
					return true;
				}
			}
			return false;
		} finally {
			c.close();
		}
	}

	private void sms(String text) {
		// Builds a system SMS broadcast carrying one PDU from the second number.
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { SMSReceiverTest.pdu(D, 1, 1, text) }));
	}

	@Test
	public void anSmsShowsAsAMessageOnlyWithReceiveSmsInTheApp() throws Exception {
		main = host.signInOnScreen(C, "password3");
		Activity settings = settings();
		// Ticks the receive-SMS option, so the next SMS should be stored as an incoming message.
		settings.findViewById(R.id.checkBox1).performClick();
		sms("hello by sms");
		assertTrue(host.waitFor(5000, () -> shown("hello by sms")));
		// the notice that SMSReceiver hands on, made up by another app
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(app.getPackageManager()).installPackage(other);
		// The notice comes from another package's context, and it must not produce a row.
		app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent("sms.message.intent.Main")
				.putExtra("sender", D).putExtra("body", "made up"));
		// The condition never holds, so this only lets up to a second pass before the test checks
		// that nothing arrived.
		host.waitFor(1000, () -> false);
		assertFalse(shown("made up"));
		// Unticking the option again means a real SMS must no longer show.
		settings.findViewById(R.id.checkBox1).performClick();
		sms("not in the app");
		host.waitFor(1000, () -> false);
		assertFalse(shown("not in the app"));
	}
}
