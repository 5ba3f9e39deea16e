/*
 * Each test signs a number in on the verification screen through Host, which leaves `main` as the
 * main screen with the account online, then reads list adapters and clicks rows, pumping the host
 * so that whatever the app started runs. Rows a test needs are written through the DAOs before
 * sign-in, so the main screen finds them when it loads. Started activities are either read
 * straight from the shadow application, which launches nothing and leaves `main` current, or
 * launched with `host.pump()`. The @After step ends the session only if a main screen with a bound
 * service manager exists, because `endSession` needs its connection manager.
 */
package com.elvitro.heyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvitro.heyu.activities.registration.VerificationActivity;
import com.elvitro.heyu.activities.settings.SettingsActivity;
import com.elvitro.heyu.dao.ConversationsDAO;
import com.elvitro.heyu.dao.MessagesDAO;
import com.elvitro.heyu.dao.RosterDAO;
import com.elvitro.heyu.services.constants.IMConstants;
import com.gartevex.connect.Engine;


import org.fenvavia.ngn.sip.NgnAVSession;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen after the sign-in on the verification screen, on the local servers:
 * conversations, phone and app contacts with their search, and the buddy match; needs `bash stubs/servers.sh start`.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * International form of the contact that tests add as "0918 200 0002". The buddy match is
	 * expected to store the roster entry under this form plus the IM suffix.
	 */
	private static final String BEA = "+639182000002";
	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh Host with its own
	 * service and activity bookkeeping.
	 */
	private final Host host = new Host();
	private final BabbleIMApplication app = (BabbleIMApplication) host.app;
	/**
	 * Stays null until `start` returns, so `disconnect` skips teardown after a failed sign-in.
	 */
	private ViewPagerFragmentActivity main;

	private void start(String number, String password) throws Exception {
		main = host.signInOnScreen(number, password);
	}

	/**
	 * The lookup starts from the fragment's root, because each fragment holds its own view with
	 * the `listView` id.
	 */
	private ListView list(int fragmentId) {
		return (ListView) main.findViewById(fragmentId).findViewById(R.id.listView);
	}

	/**
	 * Binds a fresh row with a null convertView, so the row can be read whether or not the
	 * ListView has laid it out.
	 */
	private static String text(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@After
	public void disconnect() throws Exception {
		if (main != null && main.getServiceManager() != null) {
			host.endSession(main.getServiceManager().getConnectionManager());
		}
	}

	@Test
	public void mainScreenListsStoredConversationAndOpensItByType() throws Exception {
		String jid = "+639182000004" + IMConstants.IM_SUFFIX, group = "friends@vgc.im-service.example";
		long now = System.currentTimeMillis();
		// The message and its conversation row share the id "m1". The group row is one second
		// older, and the assertions below expect the one-to-one row at position 0 and the group at
		// position 1.
		MessagesDAO.insertMessage(app, "m1", jid, null, "hi there", "incoming", "" + now, null, null, null, "received", 0);
		ConversationsDAO.insertConversation(app, jid, null, "hi there", "one-to-one", "" + now, 0, "m1");
		ConversationsDAO.insertConversation(app, group, null, "hello all", "group_chat", "" + (now - 1000), 0, "g1");
		start("+639182000001", "password1");

		final ListView conversations = list(R.id.fragmentMessages);
		// The list fills after sign-in, so this pumps for up to 5 s until both rows are there.
		assertTrue(host.waitFor(5000, () -> conversations.getCount() == 2));
		assertEquals("+639182000004", text(conversations, 0, R.id.userName));
		assertEquals("hi there", text(conversations, 0, R.id.message));
		assertEquals("1", text(conversations, 0, R.id.unread));

		// The started intent is taken from the shadow application without a pump, so it is
		// consumed and no conversation screen is launched.
		conversations.performItemClick(null, 0, 0);
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(jid, chat.getStringExtra("username"));
		conversations.performItemClick(null, 1, 0);
		Intent groupChat = shadowOf(app).getNextStartedActivity();
		assertEquals(MultiUserConversationActivity.class.getName(), groupChat.getComponent().getClassName());
		assertEquals(group, groupChat.getStringExtra("username"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void buddyMatchAtLoginListsTheRegisteredPhoneContactAsAppContact() throws Exception {
		// Clears the SIP engine singleton, so the call placed below uses an engine made for this
		// test's application.
		Host.newEngine();
		// One contact whose number is registered and one whose number is not; only the first
		// should become an app contact, hence the count of 1 below.
		SystemProviders.addContact("Bea", "0918 200 0002");
		SystemProviders.addContact("Nobody", "0918 999 9999");
		start("+639182000003", "password3");
		assertTrue("matched", host.waitFor(30000, () -> RosterDAO.getUsername(app, BEA + IMConstants.IM_SUFFIX) != null));
		main.findViewById(R.id.radioNewMsg).performClick();
		main.findViewById(R.id.appContacts).performClick();

		final ListView appContacts = list(R.id.fragmentContacts);
		assertTrue(host.waitFor(5000, () -> appContacts.getAdapter().getCount() > 0));
		assertEquals(1, appContacts.getAdapter().getCount());
		assertEquals("Bea", text(appContacts, 0, R.id.userName));

		// her details message her and call her at the number shown
		appContacts.performItemClick(null, 0, 0);
		// The pump launches the details screen that the row click started and returns it.
		Activity details = host.pump();
		assertEquals("+639182000002", ((TextView) details.findViewById(R.id.screen_contact_details_number)).getText().toString());
		details.findViewById(R.id.screen_contacts_details_button_msg).performClick();
		assertEquals(BEA + IMConstants.IM_SUFFIX, shadowOf(app).getNextStartedActivity().getStringExtra("username"));
		// A connectivity change is broadcast, after which the SIP service must register within 5
		// s, before the call button is used.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(host.waitFor(5000, () -> Engine.getInstance().getSipService().isRegistered()));
		details.findViewById(R.id.screen_contacts_details_button_call).performClick();
		Activity av = host.pump();
		// The call screen's intent carries the session id as a string, so it is parsed to a long
		// to find the session.
		NgnAVSession call = NgnAVSession.getSession(Long.parseLong(av.getIntent().getStringExtra("id")));
		assertEquals("sip:+639182000002@sip.example", call.getRemotePartyUri());
		// Hangs up so that no call session is left open when the test ends.
		call.hangUpCall();
	}

	@Test
	public void settingsBuddyMatchWithStaleTokenGetsNewTokenAndMatches() throws Exception {
		// Cleared before sign-in, so the match checked below is the one that the Settings item
		// starts.
		app.setFirstBuddyMatch(false);
		SystemProviders.addContact("Bea", "0918 200 0002");
		start("+639182000004", "password4");
		// A non-null token marks the login as done; only then is it replaced with "stale".
		assertTrue("logged in", host.waitFor(20000, () -> app.getToken() != null));
		app.setToken("stale");

		main.findViewById(R.id.settingsPanel).performClick();
		Activity settings = host.pump();
		assertTrue(settings instanceof SettingsActivity);
		// `rl_item4` starts the buddy match, and `rl_item5` below is the log-out item that Host
		// also uses.
		settings.findViewById(R.id.rl_item4).performClick();
		assertTrue(host.waitFor(10000, () -> RosterDAO.getUsername(app, BEA + IMConstants.IM_SUFFIX) != null));
		assertEquals("-3 Token is invalid", ShadowToast.getTextOfLatestToast());
		assertNotEquals("stale", app.getToken());

		// log out: the local tables are wiped and the start asks for a sign-in again
		settings.findViewById(R.id.rl_item5).performClick();
		// The pump ends the screens that finished and launches the next one started, which must be
		// the verification screen.
		assertTrue(host.pump() instanceof VerificationActivity);
		assertNull(RosterDAO.getUsername(app, BEA + IMConstants.IM_SUFFIX));
	}

	@Test
	public void searchMatchingNoPhoneContactShowsTheEmptyView() throws Exception {
		SystemProviders.addContact("Nobody", "0918 999 9999");
		// Signs in with a number other than the contact's, so the one phone contact is the only
		// row in the list.
		start("+639182000002", "password2");
		final ListView allContacts = list(R.id.fragmentAllContacts);
		View empty = main.findViewById(R.id.fragmentAllContacts).findViewById(R.id.empty_search_view);
		assertTrue(host.waitFor(5000, () -> allContacts.getAdapter().getCount() == 1));
		assertEquals(View.GONE, empty.getVisibility());

		((TextView) main.findViewById(R.id.screen_tab_contacts_et_search)).setText("zzz");
		host.pump();
		assertEquals(0, allContacts.getAdapter().getCount());
		assertEquals(View.VISIBLE, empty.getVisibility());
	}
}
