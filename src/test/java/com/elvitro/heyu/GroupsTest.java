package com.elvitro.heyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvitro.heyu.dao.ConversationsDAO;
import com.elvitro.heyu.dao.GroupsDAO;
import com.elvitro.heyu.dao.MultiUserMessagesDAO;
import com.elvitro.heyu.dao.RosterDAO;
import com.elvitro.heyu.services.aidls.IMServiceInterface;
import com.elvitro.heyu.services.constants.IMConstants;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.smackx.packet.MUCAdmin;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Groups ("vgc") against the local prosody and sign-in stand-in (`bash stubs/servers.sh start`). The device holds one
 * account; the other members are plain Smack connections.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
	private static final String A = "+639185000001", B = "+639185000002", C = "+639185000003", D = "+639185000004";
	private static final String AT = IMConstants.IM_SUFFIX;
	private final Host host = new Host();
	private final BabbleIMApplication app = (BabbleIMApplication) host.app;
	private final List<XMPPConnection> members = new ArrayList<XMPPConnection>();
	private IMServiceInterface im;

	/** Another member's client: a plain Smack connection that keeps the messages it gets. */
	private XMPPConnection member(String number, String password, List<Message> got) throws Exception {
		XMPPConnection c = host.peer(number, password);
		c.addPacketListener(p -> got.add((Message) p), new PacketTypeFilter(Message.class));
		members.add(c);
		return c;
	}

	/** The device's account signs in on the verification screen. */
	private void logIn(String number, String password) throws Exception {
		im = host.signInOnScreen(number, password).getServiceManager();
	}

	@After
	public void disconnect() throws Exception {
		for (XMPPConnection c : members) {
			c.disconnect();
		}
		if (im != null) {
			host.endSession(im.getConnectionManager());
		}
	}

	private static boolean has(List<Message> got, Predicate<Message> check) {
		for (Message m : got) {
			if (check.test(m)) {
				return true;
			}
		}
		return false;
	}

	/** The status of the group's row with this body in MultiUserMessagesProvider, or null if there is none. */
	private String row(String room, String direction, String body) {
		Cursor c = MultiUserMessagesDAO.queryMessage(app, room);
		try {
			while (c.moveToNext()) {
				if (body.equals(c.getString(c.getColumnIndexOrThrow("body")))
						&& (direction == null || direction.equals(c.getString(c.getColumnIndexOrThrow("direction"))))) {
					return String.valueOf(c.getString(c.getColumnIndexOrThrow("status")));
				}
			}
			return null;
		} finally {
			c.close();
		}
	}

	/** Ticks the rows of a list whose check box is tagged with one of the values. */
	private static void tick(ListView list, String... tags) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			CheckBox box = (CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.checkBox1);
			if (box != null && Arrays.asList(tags).contains(box.getTag())) {
				box.setChecked(true);
			}
		}
	}

	/** Taps the first emoji or sticker of the keypad's pager. */
	private void tapFirst(Activity chat, int pager) {
		host.pump();
		GridView grid = (GridView) ((ViewPager) chat.findViewById(pager)).getChildAt(0);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
	}

	/** Whether the muc#rooms listing (the app's sync of its groups) has this "room|name". */
	private static boolean listed(XMPPConnection c, String entry) {
		for (Iterator<String> it = MultiUserChat.getJoinedRoomNames(c, IMConstants.IM_GROUP_JID); it.hasNext();) {
			if (it.next().equals(entry)) {
				return true;
			}
		}
		return false;
	}

	private static boolean listed(XMPPConnection c, String room, String jid) throws Exception {
		for (Iterator<DiscoverItems.Item> it = MultiUserChat.getRoomItems(c, room); it.hasNext();) {
			if (it.next().getEntityID().equals(jid)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void createChatRenameAndLeaveFromTheGroupsScreen() throws Exception {
		List<Message> atB = new CopyOnWriteArrayList<Message>(), atC = new CopyOnWriteArrayList<Message>();
		XMPPConnection b = member(B, "password2", atB);
		member(C, "password3", atC);
		SystemProviders.addContact("Bea", B);
		SystemProviders.addContact("Cid", C);
		logIn(A, "password1");
		assertTrue("matched", host.waitFor(30000, () -> RosterDAO.getUsername(app, B + AT) != null
				&& RosterDAO.getUsername(app, C + AT) != null));

		// the left menu's Groups screen, "+", and a group with no name is refused
		host.launch(new Intent(app, GroupsActivity.class)).findViewById(R.id.addLayout).performClick();
		host.pump();
		Activity create = host.current;
		create.findViewById(R.id.yes).performClick();
		assertEquals("Please enter a valid group name", ShadowToast.getTextOfLatestToast());

		// members from the roster: SelectParticipantsActivity, started for a result
		create.findViewById(R.id.addContacts).performClick();
		host.pump();
		Activity select = host.current;
		tick((ListView) select.findViewById(R.id.listView), B + AT, C + AT);
		select.findViewById(R.id.addButton).performClick();
		host.pump();
		String name = "Team " + UUID.randomUUID().toString().substring(0, 4);
		((EditText) create.findViewById(R.id.editGroupName)).setText(name);
		create.findViewById(R.id.yes).performClick();
		assertTrue(host.waitFor(20000, () -> host.current instanceof MultiUserConversationActivity));
		Activity chat = host.current;
		String room = chat.getIntent().getStringExtra("username");
		assertEquals(name, ((TextView) chat.findViewById(R.id.title)).getText().toString());
		Predicate<Message> invite = m -> m.getExtension("jabber:x:conference") != null && room.equals(m.getFrom());
		assertTrue("the group invites both", host.waitFor(10000, () -> has(atB, invite) && has(atC, invite)));

		// text with an emoji from the keypad, then a sticker: both reach both members from room/A
		chat.findViewById(R.id.ct_emoji_btn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		tapFirst(chat, R.id.viewFlipperEmojiCategory);
		EditText text = (EditText) chat.findViewById(R.id.editText1);
		text.append(" hello");
		String hello = text.getText().toString();
		assertTrue(hello.length() > " hello".length());
		chat.findViewById(R.id.sendMessage).performClick();
		chat.findViewById(R.id.radio_sticker_keypad).performClick();
		tapFirst(chat, R.id.viewFlipperStickerCategory);
		Predicate<Message> text1 = m -> (room + "/" + A).equals(m.getFrom()) && hello.equals(m.getBody());
		Predicate<Message> sticker = m -> (room + "/" + A).equals(m.getFrom()) && m.getExtension("jabber:x:data") != null;
		assertTrue("text and sticker reach both", host.waitFor(10000, () -> has(atB, text1) && has(atC, text1)
				&& has(atB, sticker) && has(atC, sticker) && "delivered".equals(row(room, "outgoing", hello))));

		// a member's message lands in the device's MultiUserMessagesProvider and at the other member
		Message fromB = new Message(room, Message.Type.vgc);
		fromB.setBody("hi from B " + name);
		b.sendPacket(fromB);
		assertTrue(host.waitFor(10000, () -> row(room, "incoming", fromB.getBody()) != null
				&& has(atC, m -> fromB.getBody().equals(m.getBody()))));

		// the thread's edit button (EditMUCActivity) deletes a selected message here
		chat.findViewById(R.id.editButton).performClick();
		host.pump();
		tick((ListView) host.current.findViewById(R.id.listView), fromB.getPacketID());
		host.current.findViewById(R.id.delButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
		assertEquals(null, row(room, "incoming", fromB.getBody()));

		// the header opens the members; the owner changes the subject, which reaches the members and the server
		chat.findViewById(R.id.header).performClick();
		host.pump();
		Activity participants = host.current;
		assertTrue(host.waitFor(10000, () -> "Owned by you".equals(
				((TextView) participants.findViewById(R.id.owner)).getText().toString())));
		participants.findViewById(R.id.editSubject).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		String renamed = name + "!";
		((EditText) shadowOf(ask).getView()).setText(renamed);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Predicate<Message> subject = m -> renamed.equals(m.getSubject()) && (room + "/" + A).equals(m.getFrom());
		assertTrue("the subject reaches both", host.waitFor(10000, () -> renamed.equals(GroupsDAO.getGroupName(app, room))
				&& has(atB, subject) && has(atC, subject)));
		assertTrue(listed(b, room + "|" + renamed));

		// the owner removes C from the members' list
		ListView rows = (ListView) participants.findViewById(R.id.listView);
		for (int i = 0; i < rows.getAdapter().getCount() - 1; i++) {
			Cursor member = (Cursor) rows.getAdapter().getItem(i);
			if ((C + AT).equals(member.getString(member.getColumnIndexOrThrow("username")))) {
				rows.performItemClick(null, i, i);
			}
		}
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertFalse(listed(b, room, C + AT));

		// leaving (the members' footer) drops the group here and A's membership on the server
		rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows).findViewById(R.id.button1).performClick();
		assertTrue(host.waitFor(10000, () -> !GroupsDAO.groupExists(app, room) && row(room, null, hello) == null));
		assertFalse(listed(b, room, A + AT));
		assertTrue(listed(b, room, B + AT));
	}

	@Test
	public void anInvitationAddsTheGroupOnTheInviteesSide() throws Exception {
		XMPPConnection a = member(A, "password1", new CopyOnWriteArrayList<Message>());
		logIn(D, "password4");
		Thread.sleep(1000); // the sync of the joined groups at login is done

		// A's client creates the group as CreateGroupsActivity does, with the device's account as member
		String room = UUID.randomUUID().toString().replace("-", "") + IMConstants.IM_GROUP_SUFFIX;
		String name = "Crew " + room.substring(0, 4);
		MultiUserChat muc = new MultiUserChat(a, room);
		muc.create(A);
		Form form = new Form(Form.TYPE_SUBMIT);
		FormField field = new FormField("vgc#roomname");
		field.addValue(name);
		form.addField(field);
		muc.sendConfigurationForm(form, "vgc#owner");
		MUCAdmin add = new MUCAdmin("vgc#owner");
		add.setTo(room);
		add.setType(IQ.Type.SET);
		MUCAdmin.Item item = new MUCAdmin.Item("member", null);
		item.setJid(D + AT);
		add.addItem(item);
		a.sendPacket(add);
		assertTrue("the invitation adds the group", host.waitFor(15000, () -> name.equals(GroupsDAO.getGroupName(app, room))
				&& row(room, null, "You have been added to " + name) != null));
		Notification invited = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(room, 1);
		assertEquals(room, shadowOf(invited.contentIntent).getSavedIntent().getStringExtra("username"));

		Message hi = new Message(room, Message.Type.vgc);
		hi.setBody("hi " + name);
		a.sendPacket(hi);
		muc.changeSubject(name + "?", Message.Type.vgc);
		assertTrue(host.waitFor(10000, () -> row(room, "incoming", hi.getBody()) != null
				&& (name + "?").equals(GroupsDAO.getGroupName(app, room))
				&& row(room, null, A + " changed the subject to \"" + name + "?\"") != null));

		// the Groups screen lists it and opens its thread
		ListView list = (ListView) host.launch(new Intent(app, GroupsActivity.class)).findViewById(R.id.listView);
		int[] at = { -1 };
		assertTrue(host.waitFor(5000, () -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				at[0] = room.equals(((Cursor) list.getAdapter().getItem(i)).getString(0)) ? i : at[0];
			}
			return at[0] >= 0;
		}));
		list.performItemClick(null, at[0], at[0]);
		host.pump();
		assertEquals(name + "?", ((TextView) host.current.findViewById(R.id.title)).getText().toString());
		assertTrue(((ListView) host.current.findViewById(R.id.listView)).getAdapter().getCount() >= 3);

		// A leaves the group as the app does (unavailable presence to the group): it reads as left, not removed
		Presence leave = new Presence(Presence.Type.unavailable);
		leave.setTo(room);
		a.sendPacket(leave);
		assertTrue(host.waitFor(10000, () -> row(room, null, A + " left the room") != null));
		assertEquals(null, row(room, null, A + " was removed"));

		// the device's user leaves from the members' screen: the group and its conversation stay gone
		host.current.findViewById(R.id.header).performClick();
		host.pump();
		ListView rows = (ListView) host.current.findViewById(R.id.listView);
		rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows).findViewById(R.id.button1).performClick();
		assertTrue(host.waitFor(10000, () -> !GroupsDAO.groupExists(app, room)));
		host.waitFor(4000, () -> false);
		assertFalse(GroupsDAO.groupExists(app, room));
		Cursor conversation = ConversationsDAO.queryConversation(app, room);
		assertEquals(0, conversation.getCount());
		conversation.close();
		assertFalse(listed(a, room, D + AT));
	}
}
