/*
 * End-to-end attachment tests that drive the real chat screens through Host. Results are read back
 * from the message rows in MessagesDAO and MultiUserMessagesDAO. Uploads and delivery run
 * asynchronously, so each check polls with host.waitFor. The Gallery provider answers every media
 * query with a picture generated on disk, and pick feeds it to the chat as a gallery result. Tests
 * sign in as A and send. Then they either sign in as B on the same device, or watch a separate
 * XMPP peer connection count what arrives. disconnect ends the session after each test.
 */
package com.elvitro.heyu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Intents;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvitro.heyu.dao.MessagesDAO;
import com.elvitro.heyu.dao.MultiUserMessagesDAO;
import com.elvitro.heyu.receivers.DownloadAttachmentOnClickListener;
import com.elvitro.heyu.services.BabbleIMService;
import com.elvitro.heyu.services.aidls.IMServiceInterface;
import com.elvitro.heyu.services.constants.IMConstants;
import com.elvitro.heyu.utilities.ThumbnailUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.DataForm;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Attachments from the chat screens of one account to its peer, a second login on the same device, and the resend of
 * what was left unsent (the local prosody and LocalServer; needs `bash stubs/servers.sh start`).
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {
	/**
	 * The two accounts of the same-device tests; both exist with the passwords used in logIn and
	 * Host.signIn.
	 */
	private static final String A = "+639184000001", B = "+639184000002";
	private final Host host = new Host();
	/**
	 * The application under test, taken from the host and cast to the app's own class.
	 */
	private final BabbleIMApplication app = (BabbleIMApplication) host.app;
	/**
	 * Replaced by every logIn and used to check connection state directly while the kill switch is
	 * on or off.
	 */
	private BabbleIMService service;
	private IMServiceInterface im;
	/**
	 * Passed to the next signInOnScreen and replaced by its result, so a second login continues
	 * from the screen the first one left.
	 */
	private ViewPagerFragmentActivity main;

	/** The gallery (Robolectric has no MediaStore): every content URI is the one picture. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric builds the provider instance itself; picture() sets the path
		 * before registering it.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// One row whatever the URI or selection. Each requested column holds the path, except
			// MIME_TYPE, which holds "image/png". For example, projection {_data, mime_type} gives
			// {path, "image/png"}.
			MatrixCursor c = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < row.length; i++) {
				row[i] = MediaStore.Images.Media.MIME_TYPE.equals(projection[i]) ? "image/png" : path;
			}
			c.addRow(row);
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The write methods do nothing; the chat only reads from the gallery.
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/** The sign-in on the verification screen; another account first logs out of the one signed in. */
	private void logIn(String user, String password) throws Exception {
		main = host.signInOnScreen(main, user, password);
		// The service manager is the IM interface the tests use for the kill switch, rooms and
		// ending the session.
		im = main.getServiceManager();
		service = (BabbleIMService) host.service(new Intent(app, BabbleIMService.class));
	}

	/** B's device: none of A's rows (the log out) or thumbnails; then B gets what waited on the server. */
	private void switchToB() throws Exception {
		// Thumbnails are files named by packet id, and both sides share that id. A thumbnail left
		// by A would satisfy B's "with its thumbnail" check even if B never made one. listFiles
		// gives null when the directory is missing, which the loop guard covers.
		File[] thumbnails = new File(ThumbnailUtil.THUMBNAIL_DIR).listFiles();
		for (int i = 0; thumbnails != null && i < thumbnails.length; i++) {
			thumbnails[i].delete();
		}
		logIn(B, "password2");
	}

	private ConversationActivity chatWith(String number) {
		return (ConversationActivity) host.launch(new Intent(app, ConversationActivity.class)
				.putExtra(ConversationActivity.TO_USERNAME, number + IMConstants.IM_SUFFIX));
	}

	/** The id of A's outgoing row to jid of the given attachment type ("" for text). */
	private String id(String jid, String type) {
		// Scans every row of the conversation and keeps the last one the cursor returns with a
		// matching type.
		Cursor c = MessagesDAO.queryMessage(app, jid, null);
		String id = null;
		while (c.moveToNext()) {
			// String.valueOf(null) is "null", which the replace turns into "", so text rows with
			// no attachment type match "".
			if (type.equals(String.valueOf(c.getString(c.getColumnIndexOrThrow("attachment_type"))).replace("null", ""))) {
				id = c.getString(c.getColumnIndexOrThrow("_id"));
			}
		}
		c.close();
		return id;
	}

	/** The column of the message row with this id (the packet id on both sides), or null. */
	private String value(String id, String column) {
		Cursor c = MessagesDAO.queryMessage(app, id);
		// Null until the row exists, which is what the waitFor conditions poll on.
		String value = c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
		c.close();
		return value;
	}

	/** The attachment button of the last incoming bubble whose tag is the given one, or of the given class. */
	private static View bubble(ListView list, Object tag) {
		View found = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			// List rows without a visible contact bubble are skipped, so only incoming bubbles are
			// searched.
			View b = list.getChildAt(i).findViewById(R.id.bubble_contact);
			Object t = b == null || b.getVisibility() != View.VISIBLE ? null : b.findViewById(R.id.btn_chat_attachment).getTag();
			// A String is matched by equals. A Class argument matches any tag of that class, since
			// a tag never equals a Class object.
			if (t != null && (t.equals(tag) || t.getClass() == tag)) {
				found = b.findViewById(R.id.btn_chat_attachment);
			}
		}
		// Fails here, with the tag in the message, when no bubble matches.
		assertNotNull("a bubble for " + tag, found);
		return found;
	}

	/** A picture in the gallery; returns its file. */
	private File picture() throws Exception {
		File picture = new File(app.getFilesDir(), "picture.png");
		// 400x300 pixels. ThumbnailUtil samples it by 2 to 200x150, then scales it by 0.8 to
		// 160x120.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(picture);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Gallery.path = picture.getPath();
		// Registered under the MediaStore authority, so the MediaStore content URIs that pick
		// returns resolve to Gallery.
		Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
		return picture;
	}

	/** The attachment panel's gallery button, and the picture picked there. */
	private void pick(Activity chat) {
		chat.findViewById(R.id.addAttachment).performClick();
		chat.findViewById(R.id.media).performClick();
		// The intent must match the one the chat started, or Robolectric does not deliver the
		// result. Item 1 stands for whichever picture Gallery serves.
		shadowOf(chat).receiveResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
				Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)));
	}

	@After
	public void disconnect() throws Exception {
		// im is null when a test failed before logIn, and there is no session to end.
		if (im != null) {
			host.endSession(im.getConnectionManager());
		}
	}

	@Test
	public void pictureFromGalleryReachesPeerWhoDownloadsTheSameBytes() throws Exception {
		// B is signed in once without the app, so the server holds A's messages as offline for B.
		Host.signIn(B, "password2"); // B has a chat account, which keeps what comes while B is away
		File picture = picture();
		logIn(A, "password1");
		pick(chatWith(B));
		// The row appears once the pick is processed, before the upload ends.
		assertTrue("stored as uploading", host.waitFor(5000, () -> id(B + IMConstants.IM_SUFFIX, "image/png") != null));
		String id = id(B + IMConstants.IM_SUFFIX, "image/png");
		// "offline" means the server took the message while B was away.
		assertTrue("uploaded, sent and kept for B", host.waitFor(20000, () -> "offline".equals(value(id, "status"))));

		switchToB();
		// The remote URL is set once B's app has written the incoming message. The row is looked
		// up by A's id because the packet id is the same on both sides.
		assertTrue("the attachment reaches B", host.waitFor(20000, () -> value(id, "attachment_remote_url") != null));
		assertEquals("incoming", value(id, "direction"));
		assertTrue("with its thumbnail", new File(ThumbnailUtil.getThumbnailPath(id)).exists());

		ConversationActivity thread = chatWith(A);
		// Passing the class picks the bubble whose tag is an AttachmentObject, the download
		// listener's tag for an attachment not yet downloaded.
		bubble((ListView) thread.findViewById(R.id.listView), DownloadAttachmentOnClickListener.AttachmentObject.class).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// attachment_local_url stays "" until the download finishes.
		assertTrue("downloaded", host.waitFor(20000, () -> !"".equals(value(id, "attachment_local_url"))));
		// The downloaded file must match the original picture byte for byte.
		assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(new File(value(id, "attachment_local_url")).toPath()));
	}

	@Test
	public void locationContactAndTextLeftUnsentReachThePeer() throws Exception {
		Host.signIn(B, "password2"); // B has a chat account, which keeps what comes while B is away
		long contact = SystemProviders.addContact("Juan dela Cruz", "+639170000001");
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(14.5547);
		here.setLongitude(121.0244);
		// With GPS enabled and a last known fix, the share screen has a location to send.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		logIn(A, "password1");
		ConversationActivity chat = chatWith(B);
		String jidB = B + IMConstants.IM_SUFFIX;

		// offline: the text is stored unsent, and the next login sends it
		im.getConnectionManager().killSwitch();
		// Waiting for the disconnect first makes the send take the offline path and store the row
		// unsent.
		assertTrue(host.waitFor(10000, () -> !service.getConnection().isConnected()));
		((TextView) chat.findViewById(R.id.editText1)).setText("sent after login");
		chat.findViewById(R.id.sendMessage).performClick();
		// "" selects the text row, whose attachment type is null.
		assertTrue("stored unsent", host.waitFor(10000, () -> id(jidB, "") != null));
		String text = id(jidB, "");
		assertEquals("unsent", value(text, "status"));
		im.getConnectionManager().turnOffKillSwitch();
		// The unsent text is sent once the connection has authenticated again.
		assertTrue(host.waitFor(20000, () -> service.getConnection().isAuthenticated()));

		chat.findViewById(R.id.addAttachment).performClick();
		chat.findViewById(R.id.location).performClick();
		// Runs pending UI work so the share screen is started and becomes host.current.
		host.pump();
		Activity share = host.current;
		assertEquals(ShareLocationActivity.class, share.getClass());
		share.findViewById(R.id.shareButton).performClick();
		host.pump();
		chat.findViewById(R.id.addAttachment).performClick();
		chat.findViewById(R.id.contact).performClick();
		shadowOf(chat).receiveResult(new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI), Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, contact)));
		host.pump();
		// Both rows are read before the switch, because switchToB logs A out and removes A's rows.
		String location = id(jidB, "text/location"), vcard = id(jidB, "text/vcard");

		switchToB();
		// A location body is "latitude,longitude" and a contact body is "name|number"; each is
		// checked by the same id on B's side.
		assertTrue("text, location and contact reach B", host.waitFor(20000, () -> "sent after login".equals(value(text, "body"))
				&& "14.5547,121.0244".equals(value(location, "body")) && "Juan dela Cruz|+639170000001".equals(value(vcard, "body"))));
		// their bubbles open a map and the new-contact screen
		ListView list = (ListView) chatWith(A).findViewById(R.id.listView);
		// Location and contact bubbles are tagged with their body, so the String form of bubble
		// matches them.
		bubble(list, "14.5547,121.0244").performClick();
		// The map intent is a geo URI with the pair as both the point and the query.
		assertEquals("geo:14.5547,121.0244?q=14.5547,121.0244", shadowOf(app).getNextStartedActivity().getDataString());
		bubble(list, "Juan dela Cruz|+639170000001").performClick();
		// The new-contact intent carries the number in the PHONE extra.
		assertEquals("+639170000001", shadowOf(app).getNextStartedActivity().getStringExtra(Intents.Insert.PHONE));
	}

	@Test
	public void groupPictureIsSentWhenItsRowIsWrittenLate() throws Exception {
		File picture = picture();
		logIn(A, "password1");
		// A random name gives each run a fresh room.
		String room = UUID.randomUUID().toString().replace("-", "") + IMConstants.IM_GROUP_SUFFIX;
		im.getMultiUserChatManager().createRoom(room, "Pictures", A);
		Activity chat = host.launch(new Intent(app, MultiUserConversationActivity.class)
				.putExtra(MultiUserConversationActivity.TO_GROUPNAME, room));
		// another task of the app keeps AsyncTask's serial executor busy: the "uploading" row is written late
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
				return null;
			}
		}.execute();
		pick(chat);
		// Passes once any picture row of the room has a remote URL starting with "http", meaning
		// the upload finished and the URL was stored.
		assertTrue("uploaded and sent", host.waitFor(15000, () -> {
			Cursor c = MultiUserMessagesDAO.queryMessage(app, room);
			boolean sent = false;
			while (c.moveToNext()) {
				sent |= "image/png".equals(c.getString(c.getColumnIndexOrThrow("attachment_type")))
						&& c.getString(c.getColumnIndexOrThrow("attachment_remote_url")).startsWith("http");
			}
			c.close();
			return sent;
		}));
	}

	/** The attachment URL of the group row left unsent, or null if none is. */
	private String unsentInGroup() {
		// Only the first unsent group row is read.
		Cursor c = MultiUserMessagesDAO.getUnsents(app);
		String url = c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("attachment_remote_url")) : null;
		c.close();
		return url;
	}

	/** Whether the peer got the chat picture, the chat contact and the group picture, each once. */
	private static boolean eachOnce(List<Message> got) {
		// Exactly one of each. A resend would make a count 2 and fail the check.
		return count(got, Message.Type.chat, "attachment") == 1 && count(got, Message.Type.chat, "vcard") == 1
				&& count(got, Message.Type.vgc, "attachment") == 1;
	}

	/** The messages of the given type whose form's first field is the given one. */
	private static int count(List<Message> got, Message.Type type, String field) {
		int n = 0;
		for (Message m : got) {
			DataForm form = (DataForm) m.getExtension("jabber:x:data");
			// The first field of the message's data form names its kind: "attachment" for a
			// picture, "vcard" for a contact. Messages without a form are not counted.
			n += m.getType() == type && form != null && field.equals(form.getFields().next().getVariable()) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void picturesAndContactPickedOfflineReachThePeerOnceAfterTheNextLogin() throws Exception {
		// New accounts, not A or B, so the peer counts only what this test sends.
		String a = "+639189000001", b = "+639189000002";
		// A plain XMPP connection for b, outside the app, whose listener records every Message it
		// receives.
		XMPPConnection peer = host.peer(b, "password2");
		// A copy-on-write list because the listener adds on the connection's thread while the test
		// thread iterates.
		List<Message> got = new CopyOnWriteArrayList<Message>();
		peer.addPacketListener(p -> got.add((Message) p), new PacketTypeFilter(Message.class));
		picture();
		long contact = SystemProviders.addContact("Juan dela Cruz", "+639170000001");
		logIn(a, "password1");
		String room = UUID.randomUUID().toString().replace("-", "") + IMConstants.IM_GROUP_SUFFIX;
		im.getMultiUserChatManager().createRoom(room, "Offline", a);
		// The invite makes b a room member, so the group picture reaches the peer.
		im.getMultiUserChatManager().inviteUsers(room, new String[] { b + IMConstants.IM_SUFFIX });
		Activity group = host.launch(new Intent(app, MultiUserConversationActivity.class)
				.putExtra(MultiUserConversationActivity.TO_GROUPNAME, room));
		ConversationActivity chat = chatWith(b);

		im.getConnectionManager().killSwitch();
		assertTrue(host.waitFor(10000, () -> !service.getConnection().isConnected()));
		pick(chat);
		chat.findViewById(R.id.addAttachment).performClick();
		chat.findViewById(R.id.contact).performClick();
		shadowOf(chat).receiveResult(new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI), Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, contact)));
		pick(group);
		String jid = b + IMConstants.IM_SUFFIX;
		// The group row has a remote URL, so its upload ran while offline. The chat picture and
		// contact rows are stored unsent.
		assertTrue("uploaded while offline, unsent", host.waitFor(20000, () -> unsentInGroup() != null && id(jid, "image/png") != null
				&& "unsent".equals(value(id(jid, "image/png"), "status")) && "unsent".equals(value(id(jid, "text/vcard"), "status"))));
		// Kept so the group message received after login can be checked for this URL.
		String url = unsentInGroup();
		try {
			im.getConnectionManager().turnOffKillSwitch();
			assertTrue("all reach B after the login", host.waitFor(20000, () -> eachOnce(got)));
			for (Message m : got) {
				// Only group (vgc) messages must contain the uploaded URL; other types pass.
				assertTrue("the group's picture with its URL", m.getType() != Message.Type.vgc || m.toXML().contains(url));
			}
			// Sending marks the chat rows delivered and leaves no unsent group row.
			assertTrue("the rows leave unsent", host.waitFor(10000, () -> "delivered".equals(value(id(jid, "image/png"), "status"))
					&& "delivered".equals(value(id(jid, "text/vcard"), "status")) && unsentInGroup() == null));

			// the next login sends none of them again
			im.getConnectionManager().killSwitch();
			assertTrue(host.waitFor(10000, () -> !service.getConnection().isConnected()));
			im.getConnectionManager().turnOffKillSwitch();
			assertTrue(host.waitFor(20000, () -> service.getConnection().isAuthenticated()));
			// A condition that never holds makes a fixed 3-second pause, time for any resend to
			// arrive before counting.
			host.waitFor(3000, () -> false);
			assertTrue("none goes again", eachOnce(got));
		} finally {
			// The peer disconnects even when an assertion fails.
			peer.disconnect();
		}
	}
}
