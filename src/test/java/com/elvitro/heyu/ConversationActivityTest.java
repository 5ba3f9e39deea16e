/*
 * Tests the one-to-one chat by driving the device's screens while a second Smack connection plays
 * the peer, checking both the packets that peer receives and what the thread shows. Each test
 * signs in on the verification screen after the peer's collector is in place, so every message the
 * device sends is captured; received() then skips chat-state packets to return the next message
 * that has content. The tests cover typing indicators, presence, refusal of blank text, emoji and
 * sticker encoding from the keypad, and the deletion of secret messages once their time runs out.
 * Views are found by a depth-first search over visible views, which lets the assertions ignore
 * hidden rows.
 */
package com.elvitro.heyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elvitro.heyu.dao.MessagesDAO;
import com.elvitro.heyu.data.MessagesTable;
import com.elvitro.heyu.services.aidls.IMServiceInterface;
import com.elvitro.heyu.services.constants.IMConstants;
import com.elvitro.heyu.utilities.emoji.EmojiUtil;

import java.time.Duration;
import java.util.UUID;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.packet.DataForm;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The one-to-one chat of account A, started from the app's start with a stored account, against the local prosody
 * (`bash stubs/servers.sh start`); the peer B is a plain Smack connection.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {
	private static final String A = "+639183000001", B = "+639183000002", B_JID = B + IMConstants.IM_SUFFIX;
	private final Host host = new Host();
	private final BabbleIMApplication app = (BabbleIMApplication) host.app;
	private Activity main;
	private IMServiceInterface im;
	private XMPPConnection peer;
	/**
	 * Collects every Message packet delivered to the peer, in order, for received() to poll.
	 */
	private PacketCollector toPeer;

	@Before
	public void signedIn() throws Exception {
		SystemProviders.addContact("Bea", B);
		peer = host.peer(B, "password2");
		// Created before the device signs in, so no message the device sends afterwards is missed.
		toPeer = peer.createPacketCollector(new PacketTypeFilter(Message.class));

		main = host.signInOnScreen(A, "password1");
		im = ((ViewPagerFragmentActivity) main).getServiceManager();
	}

	@After
	public void disconnect() throws Exception {
		peer.disconnect();
		// The peer is disconnected first, then the device's session is ended through the service
		// manager that was saved at sign-in.
		host.endSession(im.getConnectionManager());
	}

	private Activity openChat() {
		// Opens the chat directly with the peer's JID instead of going through the conversation
		// list.
		return host.launch(new Intent(app, ConversationActivity.class).putExtra(ConversationActivity.TO_USERNAME, B_JID));
	}

	private void sendFromPeer(Message.Type type, String body) {
		// Addressed to the device's JID; the type lets a test send either plain chat or secret
		// messages.
		Message m = new Message(A + IMConstants.IM_SUFFIX, type);
		m.setBody(body);
		peer.sendPacket(m);
	}

	/** The next message with a body or a form that the peer gets (chat states have neither). */
	private Message received() {
		// Polls for up to 10 s, running the main looper before each 200 ms wait so the app can
		// send pending packets; with full waits that is about 50 rounds, and null means nothing
		// arrived.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			host.pump();
			Message m = (Message) toPeer.nextResult(200);
			// A non-empty body or a data form (used for stickers) counts, so composing and other
			// chat states are skipped.
			if (m != null && (m.getBody() != null && m.getBody().length() > 0 || m.getExtension("jabber:x:data") != null)) {
				return m;
			}
		}
		return null;
	}

	private void type(Activity chat, String text) {
		((TextView) chat.findViewById(R.id.editText1)).setText(text);
		chat.findViewById(R.id.sendMessage).performClick();
		// Pumping after the click lets the send click's work on the main looper run before the
		// caller checks anything.
		host.pump();
	}

	/** A shown view under v with this id (0: any) and text (null: any). */
	private static View shown(View v, int id, String text) {
		// Depth-first, pre-order: an id of 0 or a null text matches anything, a text can only
		// match a TextView, and isShown requires every ancestor to be visible.
		if (v.isShown() && (id == 0 || v.getId() == id)
				&& (text == null || v instanceof TextView && text.equals(((TextView) v).getText().toString()))) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = shown(((ViewGroup) v).getChildAt(i), id, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A bubble, an opened secret or the typing line in the thread. */
	private static View inThread(Activity chat, String text) {
		return shown(chat.findViewById(R.id.listView), 0, text);
	}

	private static View inThread(Activity chat, int id) {
		return shown(chat.findViewById(R.id.listView), id, null);
	}

	@Test
	public void textTypedOnTheScreenReachesThePeerAndTheReplyShowsInTheThread() throws Exception {
		String hi = "hi " + UUID.randomUUID(), hello = "hello " + UUID.randomUUID();
		sendFromPeer(Message.Type.chat, hi);
		ListView conversations = (ListView) main.findViewById(R.id.listView);
		// Waits until the list has at least one row past its headers, which is the conversation
		// that the peer's message created.
		assertTrue(host.waitFor(10000, () -> conversations.getCount() > conversations.getHeaderViewsCount()));
		int position = conversations.getHeaderViewsCount();
		// Relies on the first row below the headers being laid out at child index equal to its
		// position.
		conversations.performItemClick(conversations.getChildAt(position), position, 0);
		Activity chat = host.pump();
		assertTrue(chat instanceof ConversationActivity);
		// The title shows the name from the system contacts, not the JID.
		assertEquals("Bea", ((TextView) chat.findViewById(R.id.title)).getText().toString());
		assertTrue("B's message shows in the thread", host.waitFor(5000, () -> inThread(chat, hi) != null));
		// Showing the thread must mark the peer's message as read.
		assertTrue("and is read", host.waitFor(5000, () -> MessagesDAO.getUnreadCount(app, B_JID) == 0));

		Message typing = new Message(A + IMConstants.IM_SUFFIX, Message.Type.chat);
		typing.addExtension(new ChatStateExtension(ChatState.composing));
		peer.sendPacket(typing);
		Presence available = new Presence(Presence.Type.available);
		available.setTo(A + IMConstants.IM_SUFFIX);
		peer.sendPacket(available);
		// Both the typing line in the thread and "online" under the title must appear.
		assertTrue("typing and online show", host.waitFor(5000, () -> inThread(chat, "typing\u2026") != null
				&& shown(chat.findViewById(R.id.lastSeen), 0, "online") != null));

		type(chat, "   ");
		// The blank text stays in the input because nothing was sent.
		assertEquals("a blank text stays unsent", "   ", ((TextView) chat.findViewById(R.id.editText1)).getText().toString());
		type(chat, hello);
		Message got = received();
		assertNotNull(got);
		// Because received() skips empty bodies, any sent blank would have come before this one,
		// so getting hello first shows no blank went out.
		assertEquals("the first message B gets is the one after the blank", hello, got.getBody());
		assertEquals(Message.Type.chat, got.getType());
		assertTrue(host.waitFor(5000, () -> inThread(chat, hello) != null));
		Cursor stored = MessagesDAO.queryMessage(app, B_JID, "");
		// Every stored row for the peer must have a non-blank body.
		while (stored.moveToNext()) {
			assertTrue(stored.getString(stored.getColumnIndexOrThrow(MessagesTable.BODY)).trim().length() > 0);
		}
	}

	@Test
	public void emojiAndStickerPickedOnTheKeypadGoAsTheCodeEncodesThem() throws Exception {
		Activity chat = openChat();
		chat.findViewById(R.id.ct_emoji_btn).performClick();
		// the keypad opens 300 ms after the keyboard is asked to close
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(chat.findViewById(R.id.chat_keypad_layout).isShown());
		GridView people = (GridView) ((ViewGroup) chat.findViewById(R.id.viewFlipperEmojiCategory)).getChildAt(0);
		View first = people.getChildAt(0);
		// The tag is the keypad's code for this emoji, and the next assertions check that
		// EmojiUtil turns it into the character that is inserted.
		assertEquals("&#58389;", first.getTag());
		people.performItemClick(first, 0, 0);

		TextView text = (TextView) chat.findViewById(R.id.editText1);
		assertEquals("\ue415", text.getText().toString());
		assertEquals(EmojiUtil.getEmojiUnicode("&#58389;"), text.getText().toString());
		// That single character is drawn as an image through exactly one ImageSpan.
		assertEquals(1, ((Spanned) text.getText()).getSpans(0, 1, ImageSpan.class).length);
		chat.findViewById(R.id.sendMessage).performClick();
		Message got = received();
		assertNotNull(got);
		assertEquals("\ue415", got.getBody());
		// the grinning face, an image too
		people.performItemClick(people.getChildAt(2), 2, 0);
		String grinning = text.getText().toString();
		// Spans are counted over the whole inserted string, since this emoji may take more than
		// one char.
		assertEquals(1, ((Spanned) text.getText()).getSpans(0, grinning.length(), ImageSpan.class).length);
		chat.findViewById(R.id.sendMessage).performClick();
		got = received();
		assertNotNull(got);
		assertEquals(grinning, got.getBody());

		// the keypad stays open; its sticker tab
		((RadioButton) chat.findViewById(R.id.radio_sticker_keypad)).setChecked(true);
		// Switching tabs needs the looper idled before the sticker grid has children.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		GridView heyu = (GridView) ((ViewGroup) chat.findViewById(R.id.viewFlipperStickerCategory)).getChildAt(0);
		heyu.performItemClick(heyu.getChildAt(0), 0, 0);
		assertFalse("the keypad closes", chat.findViewById(R.id.chat_keypad_layout).isShown());
		got = received();
		assertNotNull(got);
		// A sticker goes out as a one-field data form whose variable is "stickeR" and whose value
		// is the sticker's name.
		FormField field = (FormField) ((DataForm) got.getExtension("jabber:x:data")).getFields().next();
		assertEquals("stickeR", field.getVariable());
		assertEquals("sticker_heyu1", field.getValues().next());
		assertTrue("a sticker bubble", host.waitFor(5000, () -> inThread(chat, R.id.btn_chat_attachment) != null));
	}

	@Test
	public void secretMessagesAreRemovedWhenTheirTimeIsUp() throws Exception {
		Activity chat = openChat();
		String mine = "mine " + UUID.randomUUID(), theirs = "theirs " + UUID.randomUUID();
		// Turning on secret mode before typing makes the next send go as Message.Type.secret.
		chat.findViewById(R.id.btnSendSecretMessage).performClick();
		type(chat, mine);
		Message got = received();
		assertNotNull(got);
		assertEquals(Message.Type.secret, got.getType());
		assertEquals(mine, got.getBody());
		sendFromPeer(Message.Type.secret, theirs);

		assertTrue("sent secret shows, the received one is covered", host.waitFor(5000, () -> inThread(chat, mine) != null
				&& inThread(chat, R.id.viewSecretMessageCover) != null));
		inThread(chat, R.id.viewSecretMessageCover).performClick();
		assertTrue("opened", host.waitFor(5000, () -> inThread(chat, theirs) != null));
		// The 13 s window gives both messages their 10 s lifetime plus some slack.
		assertTrue("both gone after 10 s", host.waitFor(13000, () -> inThread(chat, mine) == null && inThread(chat, theirs) == null));
		// No secret rows may remain in the database once both are gone.
		assertFalse(MessagesDAO.getSecretMessages(app).moveToFirst());
	}
}
