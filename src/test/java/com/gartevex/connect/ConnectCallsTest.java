/*
 * Drives Connect's screens under Robolectric through the shared Host helper, which launches
 * activities, pumps the looper and exposes the front screen as host.current. Each test starts from
 * the fresh engine that freshEngine prepares, signs in either through the start screen's log-in
 * form or by writing the stored profile row in signedIn, and then works the UI with tab, dial and
 * ring. The results are read back from the NgnAVSession behind each call screen, the phone's call
 * log, the history and contacts lists, and toasts. Because text() reads host.current, every click
 * that opens a screen is followed by a pump before its views are read.
 */
package com.gartevex.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Set;
import java.util.stream.Collectors;

import com.elvitro.heyu.Host;
import com.elvitro.heyu.R;
import com.elvitro.heyu.SystemProviders;
import com.gartevex.connect.activities.ActivityAV;
import com.gartevex.connect.activities.ActivityContactDetails;
import com.gartevex.connect.activities.ActivityStart;
import com.gartevex.connect.activities.MainTabActivity;
import com.gartevex.connect.data.ProfileModel;
import com.gartevex.connect.utils.ConnectUtils;


import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnInviteSession.InviteState;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Connect's tabs from ActivityStart: sign-in, dialpad, the call screen, call history and contact details. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectCallsTest {
	private Host host;

	/** The engine and its sessions are static: calls left by an earlier test end, and a new engine is made. */
	@Before
	public void freshEngine() throws Exception {
		// Repeatedly takes the first still-active session and hangs it up, and stops only when
		// none is left, so a call from an earlier test cannot show up in this test's session
		// lookups or history.
		NgnAVSession left;
		while ((left = NgnAVSession.getFirstActiveCallAndNot(-1)) != null) {
			left.hangUpCall();
		}
		Host.newEngine();
		host = new Host();
	}

	@Test
	public void dialledNumberIsCalledAndListedInCalls() throws Exception {
		// a debug build: the start screen offers the log-in
		shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName())
				.applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		host.launch(new Intent(host.app, ActivityStart.class));
		// Each click that changes screen is followed by a pump, so the log-in form and then the
		// tabs are host.current before text() looks up their fields.
		host.current.findViewById(R.id.btn_nvs_login_screen).performClick();
		host.pump();
		text(R.id.et_login_nvs_username).setText("09171111111");
		text(R.id.et_login_nvs_password).setText("password1");
		host.current.findViewById(R.id.btn_nvs_login).performClick();
		host.pump();
		// The cast holds only if a successful log-in lands on the tab screen.
		MainTabActivity tabs = (MainTabActivity) host.current;
		Activity av = dial(tabs, "09181234567");
		assertEquals("sip:09171111111@sip.example",
				Engine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_IMPU, null));

		NgnAVSession call = session(av);
		assertEquals(InviteState.REMOTE_RINGING, call.getState());
		assertEquals("Calling", text(R.id.screen_call_trying_header_text).getText().toString());
		// The dialled 09181234567 is shown as +639181234567, its leading 0 replaced by +63.
		assertEquals("+639181234567", text(R.id.screen_call_info_textview_number).getText().toString());
		// Accepting the outgoing session moves the screen to the ongoing view, whose timer must
		// read 00:01 within three seconds.
		call.acceptCall();
		assertTrue(host.waitFor(3000, () -> "00:01".equals(text(R.id.screen_call_ongoing_duration).getText().toString())));
		av.findViewById(R.id.screen_call_functions_button_mute).performClick();
		av.findViewById(R.id.screen_call_functions_button_speaker).performClick();
		// One click on each button turns both mute and speaker on in the session, so a second
		// toggle elsewhere would make this fail.
		assertTrue(call.isMicrophoneMute() && call.isSpeakerOn());
		av.findViewById(R.id.screen_call_functions_button_drop).performClick();
		host.pump();
		// The header reads "Call terminated" right after the drop, before the screen finishes
		// within the following three seconds.
		assertEquals("Call terminated", text(R.id.screen_call_trying_header_text).getText().toString());
		assertTrue(host.waitFor(3000, av::isFinishing));
		// the phone's call log takes the call's length in seconds
		assertTrue(host.waitFor(3000, () -> {
			Cursor log = host.app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
			// moveToLast reads the newest row; an empty log yields 0, and the 1 to 59 second range
			// takes the roughly one-second call without fixing an exact length.
			long seconds = log.moveToLast() ? log.getLong(log.getColumnIndex(CallLog.Calls.DURATION)) : 0;
			log.close();
			return seconds >= 1 && seconds < 60;
		}));

		tab(tabs, MainTabActivity.NAV_CALLS);
		ListView list = (ListView) tabs.findViewById(R.id.screen_tab_history_listView);
		// The adapter is set asynchronously, so the wait checks it for null before counting the
		// single outgoing row.
		assertTrue(host.waitFor(3000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("+639181234567", ((TextView) row.findViewById(R.id.view_list_item_calls_textview_name)).getText().toString());
		assertEquals("Outbound Call", ((TextView) row.findViewById(R.id.view_list_item_calls_textview_type)).getText().toString());
	}

	@Test
	public void emptyNumberAndCodesDialNothing() throws Exception {
		MainTabActivity tabs = signedIn();
		// An empty number opens no screen and only raises the invalid-mobile toast.
		assertEquals(null, dial(tabs, ""));
		assertEquals(host.app.getString(R.string.toast_enter_valid_mobile), ShadowToast.getTextOfLatestToast());
		// The dev-mode code is keyed like any number, so it may hold only digits, * and #, the
		// keys dial can press.
		assertEquals(null, dial(tabs, host.app.getString(R.string.code_dev_mode)));
		assertEquals("Dev Mode On", ShadowToast.getTextOfLatestToast());
		assertTrue(ConnectUtils.isDevMode(tabs));
		// While dev mode is on, the next dial, here an ordinary number, opens no call screen and
		// reports Dev Mode Off instead.
		assertEquals(null, dial(tabs, "09181234567"));
		assertEquals("Dev Mode Off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void incomingCallsAreAnsweredOrMissedAndListed() throws Exception {
		MainTabActivity tabs = signedIn();
		// ring hands the session to the SIP stack, so registration is awaited first.
		assertTrue(host.waitFor(3000, () -> Engine.getInstance().getSipService().isRegistered()));
		Activity av = ring("sip:+639175550000@sip.example");
		// The first call is dropped without being answered, so it becomes the missed one, while
		// the second is accepted and reaches INCALL.
		av.findViewById(R.id.screen_call_functions_button_drop).performClick();
		assertTrue(host.waitFor(3000, av::isFinishing));
		av = ring("sip:+639175551111@sip.example");
		av.findViewById(R.id.screen_call_functions_button_accept).performClick();
		host.pump();
		assertEquals(InviteState.INCALL, session(av).getState());
		av.findViewById(R.id.screen_call_functions_button_drop).performClick();

		tab(tabs, MainTabActivity.NAV_CALLS);
		ListView list = (ListView) tabs.findViewById(R.id.screen_tab_history_listView);
		assertTrue(host.waitFor(3000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
		tabs.findViewById(R.id.screen_tab_history_button_missed_calls).performClick();
		// The missed-calls filter leaves only the unanswered caller, +639175550000, out of the two
		// history rows.
		assertTrue(host.waitFor(3000, () -> list.getAdapter().getCount() == 1));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("+639175550000", ((TextView) row.findViewById(R.id.view_list_item_calls_textview_name)).getText().toString());
		assertEquals("Missed Call", ((TextView) row.findViewById(R.id.view_list_item_calls_textview_type)).getText().toString());
	}

	@Test
	public void contactDetailsCallItsNumber() throws Exception {
		SystemProviders.addContact("Ana Cruz", "0918 765 4321");
		MainTabActivity tabs = signedIn();
		// Threads are snapshotted before the contacts tab opens, so the loaders it starts can be
		// told apart by difference.
		Set<Thread> before = loaders();
		tab(tabs, MainTabActivity.NAV_CONTACTS);
		ListView list = (ListView) tabs.findViewById(R.id.screen_tab_contacts_listView);
		// the contact's row and the no-match footer
		assertTrue(host.waitFor(3000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
		list.getAdapter().getView(0, null, list).performClick();
		// the contacts list's number loader, which the closed screen ends below
		Set<Thread> loaders = loaders().stream().filter(t -> !before.contains(t)).collect(Collectors.toSet());
		Activity details = host.pump();
		assertTrue(details instanceof ActivityContactDetails);
		assertEquals("Ana Cruz", text(R.id.screen_contact_details_name).getText().toString());
		assertTrue(host.waitFor(3000, () -> Engine.getInstance().getSipService().isRegistered()));
		details.findViewById(R.id.screen_contacts_details_button_regular_call).performClick();
		Activity av = host.pump();
		assertTrue(av instanceof ActivityAV);
		assertEquals("sip:+639187654321@sip.example", session(av).getRemotePartyUri());
		host.controller(tabs).pause().stop().destroy();
		// The non-empty check keeps the wait from passing vacuously when no loader thread was
		// found.
		assertTrue(!loaders.isEmpty() && host.waitFor(3000, () -> loaders.stream().noneMatch(Thread::isAlive)));
	}

	private static Set<Thread> loaders() {
		// Threads are matched by the suffix of their class name, so the loader class need not be
		// visible here.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getName().endsWith("NumberLoaderThread")).collect(Collectors.toSet());
	}

	@Test
	public void backOnTheMessagesTabLeavesConnect() throws Exception {
		MainTabActivity tabs = signedIn();
		tab(tabs, MainTabActivity.NAV_MESSAGES);
		// Back on the messages tab finishes the whole tab screen, leaving Connect.
		tabs.onBackPressed();
		assertTrue(tabs.isFinishing());
	}

	/** Signs in as ActivityNVSLogin stores it, then starts Connect. */
	private MainTabActivity signedIn() {
		ContentValues v = new ContentValues();
		v.put("nvs_username", "09171111111");
		v.put("nvs_password", "password1");
		// With this profile row stored, the launch goes straight to the tab screen, which the cast
		// on the next line requires.
		host.app.getContentResolver().insert(ProfileModel.CONTENT_URI, v);
		host.launch(new Intent(host.app, ActivityStart.class));
		return (MainTabActivity) host.current;
	}

	/** What a tab's click does (Robolectric's TabHost puts no click listener on the indicators). */
	private void tab(MainTabActivity tabs, int index) {
		((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(index);
		host.pump();
	}

	/** Keys the number in on the Dialer tab and presses call; returns the screen that opens, if any. */
	private Activity dial(MainTabActivity tabs, String number) throws Exception {
		tab(tabs, MainTabActivity.NAV_DIALER);
		assertTrue(host.waitFor(3000, () -> Engine.getInstance().getSipService().isRegistered()));
		// A long press on delete clears whatever the field held before the new number is keyed.
		tabs.findViewById(R.id.screen_dialpad_button_delete).performLongClick();
		for (char ch : number.toCharArray()) {
			int id = ch == '*' ? R.id.screen_tab_dialer_button_star : ch == '#' ? R.id.screen_tab_dialer_button_sharp
					: R.id.class.getField("screen_tab_dialer_button_" + ch).getInt(null);
			tabs.findViewById(id).performClick();
		}
		assertEquals(number, ((TextView) tabs.findViewById(R.id.screen_dialpad_textview_number)).getText().toString());
		tabs.findViewById(R.id.screen_dialpad_button_call).performClick();
		// Returns what the pump opened; the tests rely on this being null when the press opens no
		// screen.
		return host.pump();
	}

	/** A call comes in from the given party; returns the call screen it opens. */
	private Activity ring(String from) {
		NgnAVSession.takeIncomingSession(Engine.getInstance().getSipService().getSipStack(), NgnMediaType.Audio, from);
		Activity av = host.pump();
		assertEquals("Incoming call", text(R.id.screen_call_trying_header_text).getText().toString());
		return av;
	}

	private NgnAVSession session(Activity av) {
		// The session id travels as a string extra; a screen without one makes parseLong throw
		// NumberFormatException.
		return NgnAVSession.getSession(Long.parseLong(av.getIntent().getStringExtra("id")));
	}

	private TextView text(int id) {
		// Always reads from host.current, so after a screen change the lookup goes to the new
		// screen.
		return (TextView) host.current.findViewById(id);
	}
}
