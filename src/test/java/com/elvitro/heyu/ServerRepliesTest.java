/*
 * Signs A in on screen through Host, opens other accounts as plain Smack connections kept in
 * `peers`, and pumps the host until DAO rows, views or dialogs show the server's reply. Each body
 * carries a random UUID, so text from another run never matches. Cursor helpers close their cursor
 * even when they return early. @After disconnects every peer, then ends the app's session if
 * sign-in reached the main screen.
 */
package com.elvitro.heyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvitro.heyu.chatrooms.ChatroomConversationActivity;
import com.elvitro.heyu.dao.ChatroomsDAO;
import com.elvitro.heyu.dao.MessagesDAO;
import com.elvitro.heyu.dao.MultiUserMessagesDAO;
import com.elvitro.heyu.services.constants.IMConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.MessageEventManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MUCAdmin;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the app waits for from its XMPP server (the local prosody with stubs/xmpp's modules): receipts, presence of
 * matched contacts, removal from a group, and a room message bounced after the server lost the occupant. The
 * device's account signs in on the verification screen; the others are plain Smack connections.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRepliesTest {
	/**
	 * AT joins a number into a JID, for example B + AT for the peer's address.
	 */
	private static final String A = "+639188000001", B = "+639188000002", AT = IMConstants.IM_SUFFIX;
	private final Host host = new Host();
	private final BabbleIMApplication app = (BabbleIMApplication) host.app;
	private final List<XMPPConnection> peers = new ArrayList<XMPPConnection>();
	private ViewPagerFragmentActivity main;

	private XMPPConnection peer(String number, String password) throws Exception {
		XMPPConnection c = host.peer(number, password);
		peers.add(c);
		return c;
	}

	@After
	public void disconnect() throws Exception {
		for (XMPPConnection c : peers) {
			c.disconnect();
		}
		// `main` is still null when sign-in threw, and then there is no session to end.
		if (main != null) {
			host.endSession(main.getServiceManager().getConnectionManager());
		}
	}

	/**
	 * Polls the collector in 200 ms steps for up to 10 s. Packets with other bodies are read and
	 * dropped. Returns null if none with this body came.
	 */
	private static Message received(PacketCollector got, String body) {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			Message m = (Message) got.nextResult(200);
			if (m != null && body.equals(m.getBody())) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Opens the chat screen directly, with the peer's JID as the recipient.
	 */
	private Activity chatWith(String number) {
		return host.launch(new Intent(app, ConversationActivity.class).putExtra(ConversationActivity.TO_USERNAME, number + AT));
	}

	private void send(Activity chat, String text) {
		((TextView) chat.findViewById(R.id.editText1)).setText(text);
		chat.findViewById(R.id.sendMessage).performClick();
		// The pump lets the app handle the send before the caller checks anything.
		host.pump();
	}

	@Test
	public void sentMessagesEndDeliveredOfflineOrDisplayedAndAreNotSentAgain() throws Exception {
		XMPPConnection b = peer(B, "password2");
		// The collector is made before A signs in, so it holds every message that reaches B from
		// then on.
		PacketCollector atB = b.createPacketCollector(new PacketTypeFilter(Message.class));
		main = host.signInOnScreen(A, "password1");
		host.waitFor(2000, () -> false); // the login's resend of unsent rows is over before the user writes
		Activity chat = chatWith(B);
		String hi = "hi " + UUID.randomUUID();
		send(chat, hi);
		Message got = received(atB, hi);
		assertNotNull(got);
		// The packet id doubles as the key of the app's message row, queried by id below.
		String id = got.getPacketID();
		assertTrue("delivered", host.waitFor(10000, () -> "delivered".equals(status(MessagesDAO.queryMessage(app, id), null))));

		// the next login resends what is still unsent: not this one
		main.getServiceManager().getConnectionManager().killSwitch();
		main.getServiceManager().getConnectionManager().turnOffKillSwitch();
		assertTrue(host.waitFor(20000, host::online));
		// Pumps for 3 s, then `received` waits 10 s more. The first copy was already consumed from
		// the collector, so any match here would be a resend.
		host.waitFor(3000, () -> false);
		assertEquals(null, received(atB, hi));

		// B reads it: displayed; then B goes offline: the next one is stored for B
		new MessageEventManager(b).sendDisplayedNotification(got.getFrom(), id);
		assertTrue("displayed", host.waitFor(10000, () -> "displayed".equals(status(MessagesDAO.queryMessage(app, id), null))));
		b.disconnect();
		String later = "later " + UUID.randomUUID();
		send(chat, later);
		// With B offline, the new message's row is found by its body and its status must become
		// "offline".
		assertTrue("offline", host.waitFor(10000, () -> "offline".equals(status(MessagesDAO.queryMessage(app, B + AT, ""), later))));
	}

	/** The status of the first row of the cursor (with this body, unless null), closed after. */
	private static String status(Cursor c, String body) {
		try {
			while (c.moveToNext()) {
				if (body == null || body.equals(c.getString(c.getColumnIndexOrThrow("body")))) {
					return c.getString(c.getColumnIndexOrThrow("status"));
				}
			}
			return null;
		} finally {
			c.close();
		}
	}

	@Test
	public void matchedContactsSeeEachOtherOnline() throws Exception {
		XMPPConnection b = peer(B, "password2");
		// The contact is added before sign-in, so the login's match makes B a roster contact.
		SystemProviders.addContact("Bea", B);
		main = host.signInOnScreen(A, "password1");
		Activity chat = chatWith(B);
		// Both conditions are needed: the last-seen line must be visible and must read "online".
		assertTrue("B shows online to A", host.waitFor(15000, () -> {
			TextView seen = (TextView) chat.findViewById(R.id.lastSeen);
			return seen.isShown() && "online".equals(seen.getText().toString());
		}));
		// The check also runs from B's side, on B's own roster.
		assertTrue("A is online to B", b.getRoster().getPresence(A + AT).isAvailable());
	}

	private boolean groupRow(String room, String body) {
		Cursor c = MultiUserMessagesDAO.queryMessage(app, room);
		try {
			while (c.moveToNext()) {
				if (body.equals(c.getString(c.getColumnIndexOrThrow("body")))) {
					return true;
				}
			}
			return false;
		} finally {
			c.close();
		}
	}

	/**
	 * Sends one admin IQ that sets A's affiliation in the room, without waiting for a reply.
	 * "member" adds A and "none" removes A.
	 */
	private static void affiliate(XMPPConnection owner, String room, String affiliation) {
		MUCAdmin admin = new MUCAdmin("vgc#owner");
		admin.setTo(room);
		admin.setType(IQ.Type.SET);
		MUCAdmin.Item item = new MUCAdmin.Item(affiliation, null);
		item.setJid(A + AT);
		admin.addItem(item);
		owner.sendPacket(admin);
	}

	@Test
	public void aMemberRemovedFromAGroupSeesTheRemoval() throws Exception {
		main = host.signInOnScreen(A, "password1");
		XMPPConnection owner = peer(B, "password2");
		// A new room name each run: a UUID without dashes plus the group suffix.
		String room = UUID.randomUUID().toString().replace("-", "") + IMConstants.IM_GROUP_SUFFIX;
		MultiUserChat muc = new MultiUserChat(owner, room);
		muc.create(B);
		// A submit form that sets only the room-name field, sent with the same owner namespace as
		// `affiliate`.
		Form form = new Form(Form.TYPE_SUBMIT);
		FormField name = new FormField("vgc#roomname");
		name.addValue("Crew");
		form.addField(name);
		muc.sendConfigurationForm(form, "vgc#owner");
		affiliate(owner, room, "member");
		// The app writes a "You joined" row for the room, and later a "You were removed" row.
		assertTrue("A is added and joins", host.waitFor(15000, () -> groupRow(room, "You joined")));
		affiliate(owner, room, "none");
		assertTrue(host.waitFor(10000, () -> groupRow(room, "You were removed")));
	}

	/** The nickname dialog shown after the given one (the progress dialog is an AlertDialog too). */
	private AlertDialog askedNickname(AlertDialog before) throws Exception {
		// ProgressDialog extends AlertDialog, so it is excluded. Passing the earlier dialog makes
		// the wait end only on a new nickname dialog.
		assertTrue(host.waitFor(15000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog() != before));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void aRoomMessageAfterTheServerLostTheOccupantAsksForTheNicknameAgain() throws Exception {
		main = host.signInOnScreen(A, "password1");
		main.findViewById(R.id.chatroomsPanel).performClick();
		host.pump();
		// `host.current` is now the room list screen opened by the panel click.
		ListView rooms = (ListView) host.current.findViewById(R.id.listView);
		// A one-element array lets the lambda store the row of "Gaming"; if several rows match,
		// the last one wins.
		int[] at = { -1 };
		assertTrue(host.waitFor(10000, () -> {
			for (int i = 0; i < rooms.getAdapter().getCount(); i++) {
				TextView name = (TextView) rooms.getAdapter().getView(i, null, rooms).findViewById(R.id.userName);
				at[0] = name != null && "Gaming".equals(name.getText().toString()) ? i : at[0];
			}
			return at[0] >= 0;
		}));
		rooms.performItemClick(rooms.getAdapter().getView(at[0], null, rooms), at[0], at[0]);
		host.pump();
		Activity chat = host.current;
		assertTrue(chat instanceof ChatroomConversationActivity);
		// With null, any nickname dialog counts, since no earlier one exists.
		AlertDialog nickname = askedNickname(null);
		((EditText) shadowOf(nickname).getView()).setText("ann");
		nickname.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue("joined", host.waitFor(10000, () -> {
			// Any joined-room row counts as joined; the cursor is closed in every case.
			Cursor joined = ChatroomsDAO.queryJoinedRooms(app);
			try {
				return joined.moveToFirst();
			} finally {
				joined.close();
			}
		}));

		// the server stops at once (a clean shutdown would have the app wait minutes) and starts again
		Process restart = new ProcessBuilder("bash", "-c", "pid=$(cat stubs/xmpp/run/prosody.pid); kill -9 $pid;"
				+ " while kill -0 $pid 2>/dev/null; do sleep 0.1; done; bash stubs/servers.sh start").inheritIO().start();
		// A non-zero exit means the restart failed.
		assertEquals(0, restart.waitFor());
		// The result is ignored: this only gives the app up to 10 s to notice that the connection
		// dropped.
		host.waitFor(10000, () -> !host.online());
		assertTrue("back online", host.waitFor(30000, host::online));
		// The room's screen must have finished when the connection was lost.
		assertTrue("the lost connection closed the room's screen", chat.isFinishing());

		// the room, still joined for the app, opened again from the list: its first message is bounced
		rooms.performItemClick(rooms.getAdapter().getView(at[0], null, rooms), at[0], at[0]);
		host.pump();
		assertTrue(host.current instanceof ChatroomConversationActivity && host.current != chat);
		send(host.current, "still here? " + UUID.randomUUID());
		// The bounced message must bring up a nickname dialog other than the first one.
		askedNickname(nickname);
	}
}
