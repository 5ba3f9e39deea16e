/*
 * Takes one signed-in user through the public chatroom flow while two plain Smack peers sit in the
 * same room. The flow covers the list refresh, joining after a refused nickname, messages both
 * ways, deleting a message, the participants list, private messages both ways and leaving. The
 * peers' incoming messages collect in lists that the waits poll. Each peer connection is kept in
 * others so that the After method disconnects it even when an assertion fails.
 */
package com.elvitro.heyu.chatrooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvitro.heyu.BabbleIMApplication;
import com.elvitro.heyu.EditMUCActivity;
import com.elvitro.heyu.Host;
import com.elvitro.heyu.R;
import com.elvitro.heyu.ViewPagerFragmentActivity;
import com.elvitro.heyu.dao.ChatroomMessagesDAO;
import com.elvitro.heyu.dao.ChatroomsDAO;
import com.elvitro.heyu.dao.MessagesDAO;
import com.elvitro.heyu.services.constants.IMConstants;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Public chatrooms from the main screen's left menu, against the local prosody (muc. rooms of stubs/xmpp/chatrooms.txt):
 * the app's user joins a room where two others (plain Smack connections) sit; needs `bash stubs/servers.sh start`.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatroomsTest {
	/**
	 * A signs in through the app; B and C join only as peers with the nicknames bob and cat.
	 */
	private static final String A = "+639186000001", B = "+639186000002", C = "+639186000003";
	private static final String ROOM = "fashion" + IMConstants.IM_CHATROOM_SUFFIX;
	private final Host host = new Host();
	private final BabbleIMApplication app = (BabbleIMApplication) host.app;
	/**
	 * A copy-on-write list can be iterated while another thread adds to it without a
	 * ConcurrentModificationException; the message lists below rely on the same property.
	 */
	private final List<XMPPConnection> others = new CopyOnWriteArrayList<XMPPConnection>();

	/** Another occupant: a plain Smack client in the room; what it receives goes to the list. */
	private MultiUserChat occupant(String number, String password, String nick, final List<Message> got) throws Exception {
		XMPPConnection x = host.peer(number, password);
		others.add(x);
		// Keeps every Message the peer receives, group and private alike; received later filters
		// them by type, sender and body.
		x.addPacketListener(p -> got.add((Message) p), new PacketTypeFilter(Message.class));
		MultiUserChat room = new MultiUserChat(x, ROOM);
		room.join(nick);
		return room;
	}

	/**
	 * Senders are full JIDs; a room message from the app's user comes from ROOM + "/ann", the room
	 * JID followed by the nickname.
	 */
	private static boolean received(List<Message> got, Message.Type type, String from, String body) {
		for (Message m : got) {
			if (m.getType() == type && from.equals(m.getFrom()) && body.equals(m.getBody())) {
				return true;
			}
		}
		return false;
	}

	private boolean stored(String username, String body) {
		// The cursor is closed in finally, even when the loop returns early with a match.
		Cursor cur = ChatroomMessagesDAO.queryMessage(app, ROOM);
		try {
			while (cur.moveToNext()) {
				if (username.equals(cur.getString(cur.getColumnIndex("username"))) && body.equals(cur.getString(cur.getColumnIndex("body")))) {
					return true;
				}
			}
			return false;
		} finally {
			cur.close();
		}
	}

	/** The position of the list's row whose view textId shows text, or -1. */
	private static int position(ListView list, int textId, String text) {
		// getView with no recycled view builds each row fresh from the adapter's current data, so
		// rows are checked without being on screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			TextView name = (TextView) v.findViewById(textId);
			if (name != null && text.equals(name.getText().toString())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Searches depth-first and returns the first EditText, so a dialog's input field is found
	 * without knowing its id.
	 */
	private static EditText editText(View v) {
		if (v instanceof EditText) {
			return (EditText) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = editText(((ViewGroup) v).getChildAt(i));
				if (e != null) {
					return e;
				}
			}
		}
		return null;
	}

	/** The nickname dialog shown after the given one (the progress dialog is an AlertDialog too). */
	private AlertDialog askedNickname(AlertDialog before) throws Exception {
		// ProgressDialog extends AlertDialog, so it is excluded. Comparing with before skips the
		// prompt already answered; a null before accepts the first nickname prompt.
		assertTrue(host.waitFor(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog() != before));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void send(Activity screen, String text) {
		((EditText) screen.findViewById(R.id.editText1)).setText(text);
		screen.findViewById(R.id.sendMessage).performClick();
	}

	@After
	public void disconnect() {
		// Disconnects the peers after each test, so they leave the room.
		for (XMPPConnection x : others) {
			x.disconnect();
		}
	}

	@Test
	public void joinChatParticipantsPrivateMessageLeave() throws Exception {
		// a room the server no longer lists: the refresh drops it
		ChatroomsDAO.insertChatroom(app, "gone" + IMConstants.IM_CHATROOM_SUFFIX, "Gone");
		ViewPagerFragmentActivity main = host.signInOnScreen(A, "password1");

		main.findViewById(R.id.chatroomsPanel).performClick();
		host.pump();
		assertTrue(host.current instanceof ChatroomsActivity);
		final ListView rooms = (ListView) host.current.findViewById(R.id.listView);
		// Passes only once the server's Fashion room is listed and the stale gone row, inserted
		// before sign-in, has been removed by the refresh.
		assertTrue("the server's rooms are listed", host.waitFor(10000, () -> position(rooms, R.id.userName, "Fashion") >= 0
				&& !ChatroomsDAO.chatroomExists(app, "gone" + IMConstants.IM_CHATROOM_SUFFIX)));
		// Row 0 is built with the section header; before any join, it reads Featured Chatrooms.
		View first = rooms.getAdapter().getView(0, null, rooms);
		assertEquals("Featured Chatrooms", ((TextView) first.findViewById(R.id.joinedTitleText)).getText().toString());

		List<Message> gotB = new CopyOnWriteArrayList<Message>(), gotC = new CopyOnWriteArrayList<Message>();
		final MultiUserChat b = occupant(B, "password2", "bob", gotB);
		occupant(C, "password3", "cat", gotC);

		// a tap on the room, then the nickname asked for: one in use is refused with a message and asked again
		int fashion = position(rooms, R.id.userName, "Fashion");
		// The row's position is passed as both the position and the id.
		rooms.performItemClick(rooms.getAdapter().getView(fashion, null, rooms), fashion, fashion);
		host.pump();
		assertTrue(host.current instanceof ChatroomConversationActivity);
		// bob is already B's nickname in the room, so this first try is expected to be refused.
		AlertDialog nickname = askedNickname(null);
		editText(nickname.getWindow().getDecorView()).setText("bob");
		nickname.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Passing the refused prompt makes the wait skip it and return the new prompt.
		nickname = askedNickname(nickname);
		assertEquals("Unable to join room", ShadowToast.getTextOfLatestToast());
		editText(nickname.getWindow().getDecorView()).setText("ann");
		nickname.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Polls until the first joined room's first column is the room JID.
		assertTrue("joined, and the room is recently joined", host.waitFor(10000, () -> {
			Cursor joined = ChatroomsDAO.queryJoinedRooms(app);
			try {
				return joined.moveToFirst() && ROOM.equals(joined.getString(0));
			} finally {
				joined.close();
			}
		}));
		// back on the list, the room is recently joined; a tap opens it with no nickname asked
		host.current.finish();
		// Once the conversation is finished, the list's first header turns to Recently Joined, and
		// row 0 is the joined room clicked next.
		assertTrue(host.waitFor(5000, () -> "Recently Joined".equals(((TextView) rooms.getAdapter().getView(0, null, rooms)
				.findViewById(R.id.joinedTitleText)).getText().toString())));
		rooms.performItemClick(rooms.getAdapter().getView(0, null, rooms), 0, 0);
		host.pump();
		final Activity chat = host.current;
		assertTrue(chat instanceof ChatroomConversationActivity);

		// The UUID makes each body unique, so a message left in the room by an earlier run cannot
		// satisfy the checks.
		String fromB = "hi from bob " + UUID.randomUUID();
		Message m = new Message(ROOM, Message.Type.groupchat);
		m.setBody(fromB);
		b.sendMessage(m);
		assertTrue("bob's message lands in ChatroomMessagesProvider", host.waitFor(10000, () -> stored("bob", fromB)));
		String fromA = "hi from ann " + UUID.randomUUID();
		send(chat, fromA);
		// The app's message must reach bob from the room JID with ann, the nickname chosen above.
		assertTrue("ann's message reaches bob", host.waitFor(10000, () -> received(gotB, Message.Type.groupchat, ROOM + "/ann", fromA)));

		// Edit: the room's messages, bob's checked and deleted
		chat.findViewById(R.id.editButton).performClick();
		host.pump();
		Activity edit = host.current;
		assertTrue(edit instanceof EditMUCActivity);
		ListView bubbles = (ListView) edit.findViewById(R.id.listView);
		int at = position(bubbles, R.id.bubble_message_body, fromB);
		((CheckBox) bubbles.getAdapter().getView(at, null, bubbles).findViewById(R.id.checkBox1)).setChecked(true);
		edit.findViewById(R.id.delButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The pump lets the confirmed delete run before stored queries the room's messages again.
		host.pump();
		assertFalse("deleted from the room's messages", stored("bob", fromB));
		edit.finish();
		host.pump();

		// the title bar opens the participants
		chat.findViewById(R.id.header).performClick();
		host.pump();
		final Activity participants = host.current;
		assertTrue(participants instanceof ChatParticipantsListActivity);
		final ListView people = (ListView) participants.findViewById(R.id.listView);
		assertTrue("both are listed", host.waitFor(10000, () -> position(people, R.id.userName, "ann") >= 0 && position(people, R.id.userName, "bob") >= 0));

		// private message to bob, from his row
		int bob = position(people, R.id.userName, "bob");
		people.performItemClick(people.getAdapter().getView(bob, null, people), bob, bob);
		// The latest dialog is the menu for bob's row, and its first item opens the private
		// conversation, as the next assertions check.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		menu.getListView().performItemClick(null, 0, 0);
		host.pump();
		Activity pm = host.current;
		assertTrue(pm instanceof PrivateConversationActivity);
		assertEquals("bob", ((TextView) pm.findViewById(R.id.title)).getText().toString());
		String secret = "only for bob " + UUID.randomUUID();
		send(pm, secret);
		assertTrue("bob gets it", host.waitFor(10000, () -> received(gotB, Message.Type.chat, ROOM + "/ann", secret)));
		// The packet id that bob received is the key used to find the app's row for the private
		// message and read its status.
		for (Message x : gotB) {
			if (secret.equals(x.getBody())) {
				assertTrue("and its row is delivered", host.waitFor(5000, () -> {
					Cursor c = MessagesDAO.queryMessage(app, x.getPacketID());
					try {
						return c.moveToFirst() && "delivered".equals(c.getString(c.getColumnIndexOrThrow("status")));
					} finally {
						c.close();
					}
				}));
			}
		}
		// The condition never holds, so this is a one-second pause that gives any stray copy of
		// the secret time to reach cat before the check.
		host.waitFor(1000, () -> false);
		for (Message x : gotC) {
			assertFalse("cat does not", secret.equals(x.getBody()));
		}
		pm.finish();
		host.pump();

		// bob answers privately: the private conversations of the room list it
		Message reply = new Message(ROOM + "/ann", Message.Type.chat);
		reply.setBody("private reply");
		// others.get(0) is B's connection, the first peer added. A chat sent to the room JID with
		// ann's nickname reaches ann privately through the room.
		others.get(0).sendPacket(reply);
		participants.findViewById(R.id.privateMsg).performClick();
		host.pump();
		final ListView privates = (ListView) host.current.findViewById(R.id.listView);
		assertTrue(host.current instanceof PrivateConversationsActivity);
		// The reply must be the first row of the private conversations list.
		assertTrue("bob's private message is listed", host.waitFor(10000, () -> position(privates, R.id.message, "private reply") == 0));
		host.current.finish();
		host.pump();

		// leave the room: the others see ann go, and the room is no longer joined
		participants.findViewById(R.id.button1).performClick();
		// Passes only when bob no longer sees ann in the room and the app has no joined room left.
		assertTrue(host.waitFor(10000, () -> {
			if (b.getOccupant(ROOM + "/ann") != null) {
				return false;
			}
			Cursor joined = ChatroomsDAO.queryJoinedRooms(app);
			try {
				return !joined.moveToFirst();
			} finally {
				joined.close();
			}
		}));
	}
}
