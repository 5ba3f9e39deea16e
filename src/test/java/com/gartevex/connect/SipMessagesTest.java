/*
 * Tests SIP messaging inside the main app under Robolectric. The setup builds a fresh engine and
 * signs in on the screen, and teardown ends that session through the main screen's connection
 * manager. Each test opens a thread screen, either from the contacts tab's SMS button or directly
 * with the remote-party extra, or delivers messages as engine broadcasts. The results are checked
 * in the HistoryModel provider rows, read in _id order, and in views built by the chat list's
 * adapter. Registration is brought about by a connectivity broadcast or undone by the profile
 * tab's logout, and the failed-send and resend test depends on that state.
 */
package com.gartevex.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elvitro.heyu.Host;
import com.elvitro.heyu.R;
import com.elvitro.heyu.SystemProviders;
import com.elvitro.heyu.ViewPagerFragmentActivity;
import com.gartevex.connect.activities.ActivityAV;
import com.gartevex.connect.activities.ActivityMessaging;
import com.gartevex.connect.activities.ActivityStart;
import com.gartevex.connect.activities.MainTabActivity;
import com.gartevex.connect.data.HistoryModel;

import org.fenvavia.ngn.events.NgnMessagingEventArgs;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SIP messages: sent from the thread screen, received from the engine, resent after a failed send; the in-call notice. */
@RunWith(RobolectricTestRunner.class)
public class SipMessagesTest {
	private Host host;
	private ViewPagerFragmentActivity main;

	@Before
	public void signedIn() throws Exception {
		Host.newEngine();
		// The engine instance is created right after the reset, before the Host and the sign-in
		// that use it.
		Engine.getInstance();
		host = new Host();
		main = host.signInOnScreen("09171111111", "password1");
	}

	@After
	public void signOut() throws Exception {
		// The session is ended through the main screen kept from setup, so that screen must stay
		// set for every test.
		host.endSession(main.getServiceManager().getConnectionManager());
	}

	/** A connectivity change registers the SIP account (ConnectivityChangeReceiver). */
	private void connectivityChange() throws Exception {
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(host.waitFor(5000, () -> Engine.getInstance().getSipService().isRegistered()));
	}

	/** The thread screen as the SMS button of the contact's row in the contacts tab opens it. */
	private Activity threadFromContacts() throws Exception {
		host.launch(new Intent(host.app, ActivityStart.class));
		MainTabActivity tabs = (MainTabActivity) host.current;
		((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(MainTabActivity.NAV_CONTACTS);
		host.pump();
		ListView list = (ListView) tabs.findViewById(R.id.screen_tab_contacts_listView);
		// the contact's row and the no-match footer, as laid out
		assertTrue(host.waitFor(3000, () -> list.getChildCount() == 2));
		View row = list.getChildAt(0);
		View sms = row.findViewById(R.id.btn_list_item_contacts_sms);
		// shown once the adapter's loader thread has the contact's default number
		assertTrue(host.waitFor(3000, () -> sms.getVisibility() == View.VISIBLE));
		// The call button is already visible by the time the SMS button appears.
		assertEquals(View.VISIBLE, row.findViewById(R.id.btn_list_item_contacts_call).getVisibility());
		sms.performClick();
		return host.pump();
	}

	/** The thread screen started directly, as that button starts it. */
	private Activity thread(String number) {
		return host.launch(new Intent(host.app, ActivityMessaging.class).putExtra(ActivityMessaging.KEY_SET_REMOTE_PARTY, number));
	}

	private void send(Activity a, String text) {
		((EditText) a.findViewById(R.id.screen_chat_editText_compose)).setText(text);
		a.findViewById(R.id.screen_chat_button_send).performClick();
		host.pump();
	}

	private View row(Activity a, int i) {
		ListView list = (ListView) a.findViewById(R.id.screen_chat_listView);
		// Builds a new view for position i without a recycled one, so it reflects the adapter's
		// current data.
		return list.getAdapter().getView(i, null, list);
	}

	private Cursor rows() {
		// Ordering by _id makes moveToFirst the oldest row; the null check keeps a failed query
		// from surfacing later as a NullPointerException.
		Cursor c = host.app.getContentResolver().query(HistoryModel.CONTENT_URI, null, null, null, "_id");
		assertNotNull(c);
		return c;
	}

	@Test
	public void sentMessageIsStoredAsSentAndShownInItsThread() throws Exception {
		SystemProviders.addContact("Ana Cruz", "0917 222 2222");
		connectivityChange();
		Activity a = threadFromContacts();
		assertTrue(a instanceof ActivityMessaging);
		send(a, "hello there");
		Cursor c = rows();
		assertTrue(c.moveToFirst());
		// The contact's "0917 222 2222" is stored as +639172222222.
		assertEquals("+639172222222", c.getString(c.getColumnIndex("remote_party")));
		assertEquals(HistoryModel.STATUS_TYPE_OUTGOING, c.getInt(c.getColumnIndex("status_type")));
		assertEquals("hello there", c.getString(c.getColumnIndex("message_content")));
		c.close();
		assertTrue(host.waitFor(2000, () -> ((ListView) a.findViewById(R.id.screen_chat_listView)).getCount() == 1));
		View v = row(a, 0);
		assertEquals("hello there", ((TextView) v.findViewById(R.id.view_list_item_message_sent_textview_content)).getText().toString());
		// The sent row hides its loading indicator once stored as outgoing, unlike the failed row
		// checked further down.
		assertEquals(View.GONE, v.findViewById(R.id.view_list_item_message_sent_textview_loading).getVisibility());
	}

	@Test
	public void incomingMultiPartMessageIsJoinedInItsThreadAndNotified() throws Exception {
		connectivityChange();
		Activity a = thread("+639172222222");
		// The two parts share ref 7 and max 2 and arrive in reverse order, seq 2 then seq 1, yet
		// they must join in sequence order as "Hello world".
		for (int seq : new int[] { 2, 1 }) {
			Intent i = new Intent(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT).putExtra("event_type", 1)
					.putExtra("payload", seq == 1 ? "Hello " : "world").putExtra("remote_party", "sip:09172222222@sip.example")
					.putExtra("date", "2024-05-01 10:00:00").putExtra("sms_ref_no", 7).putExtra("sms_seq_no", seq).putExtra("sms_max_no", 2);
			host.app.sendBroadcast(i);
			host.pump();
		}
		Cursor c = rows();
		// Both parts produce a single history row.
		assertEquals(1, c.getCount());
		c.close();
		assertTrue(host.waitFor(2000, () -> ((ListView) a.findViewById(R.id.screen_chat_listView)).getCount() == 1));
		assertEquals("Hello world", ((TextView) row(a, 0).findViewById(R.id.view_list_item_message_received_textview_content)).getText().toString());
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(19833893));
	}

	@Test
	public void messageFailedWhileUnregisteredIsResentAfterRegistration() throws Exception {
		// the Connect launcher's profile tab signs out of SIP
		MainTabActivity tabs = (MainTabActivity) host.launch(new Intent(host.app, ActivityStart.class));
		((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(MainTabActivity.NAV_PROFILE);
		host.pump();
		tabs.findViewById(R.id.screen_profile_button_logout).performClick();
		// Logging out from the profile tab unregisters, so the send below fails.
		assertTrue(host.waitFor(2000, () -> !Engine.getInstance().getSipService().isRegistered()));

		Activity a = thread("+639173333333");
		send(a, "are you there");
		Cursor c = rows();
		assertTrue(c.moveToFirst());
		assertEquals(HistoryModel.STATUS_TYPE_FAILED, c.getInt(c.getColumnIndex("status_type")));
		c.close();
		assertTrue(host.waitFor(2000, () -> ((ListView) a.findViewById(R.id.screen_chat_listView)).getCount() == 1));
		// A failed row keeps its loading indicator visible.
		assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.view_list_item_message_sent_textview_loading).getVisibility());

		// the app's start again: the main screen registers, and the failed message goes
		host.launch(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
		assertTrue(host.waitFor(5000, () -> {
			Cursor r = rows();
			r.moveToFirst();
			int type = r.getInt(r.getColumnIndex("status_type"));
			r.close();
			return type == HistoryModel.STATUS_TYPE_OUTGOING;
		}));
	}

	/** The in-call notice brings the call screen back once: back from it stays on the chats. */
	@Test
	public void inCallNoticeOpensTheCallScreenOnce() throws Exception {
		connectivityChange();
		NgnAVSession.takeIncomingSession(Engine.getInstance().getSipService().getSipStack(), NgnMediaType.Audio,
				"sip:+639175552222@sip.example");
		Activity av = host.pump();
		av.findViewById(R.id.screen_call_functions_button_accept).performClick();
		host.pump();
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// Fires only the content intents whose saved intent carries action 2, which must open
			// a new call screen distinct from av.
			if (n.contentIntent != null && shadowOf(n.contentIntent).getSavedIntent().getIntExtra("action", 0) == 2) {
				n.contentIntent.send();
			}
		}
		host.pump();
		assertTrue(host.current instanceof ActivityAV && host.current != av);
		host.current.onBackPressed();
		host.pump();
		// Back from that reopened call screen returns to the chats, not to the first call screen.
		assertTrue(host.current instanceof ViewPagerFragmentActivity);
		// Hangs up the accepted call so it does not stay active in the static sessions.
		NgnAVSession.getSession(Long.parseLong(av.getIntent().getStringExtra("id"))).hangUpCall();
	}
}
