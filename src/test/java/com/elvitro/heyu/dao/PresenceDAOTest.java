/*
 * Registers an observer on the presence provider's URI and writes two presences whose JIDs share a
 * room and differ only after the '/'. It then updates one, counts the notifications and checks
 * that query and delete by JID each touch only the row of that exact JID.
 */
package com.elvitro.heyu.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.elvitro.heyu.data.PresenceTable;
import com.elvitro.heyu.provider.PresenceProvider;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** A DAO's rows go through its provider: written, read back by a JID that holds '/', observers told. */
@RunWith(RobolectricTestRunner.class)
public class PresenceDAOTest {
	@Test
	public void jidWithSlashRoundTripsAndObserversAreTold() {
		Context context = RuntimeEnvironment.getApplication();
		final AtomicInteger changes = new AtomicInteger();
		// With notifyForDescendants set to true, changes reported on child URIs of CONTENT_URI are
		// counted too.
		context.getContentResolver().registerContentObserver(PresenceProvider.CONTENT_URI, true,
				new ContentObserver(new Handler(Looper.getMainLooper())) {
					@Override
					public void onChange(boolean selfChange) {
						changes.incrementAndGet();
					}
				});
		String occupant = "room@muc.im-service.example/Bea", other = "room@muc.im-service.example/Cy";
		PresenceDAO.insertPresence(context, occupant, "here", PresenceTable.TYPE_UNAVAILABLE, "a", "b");
		PresenceDAO.insertPresence(context, other, "away", PresenceTable.TYPE_UNAVAILABLE, "c", "d");
		PresenceDAO.updatePresence(context, occupant, "back", "available", "a", "b");
		// onChange is posted to the main looper's Handler, so the count stays short of 3 until the
		// looper runs its queued tasks.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// Three notifications: two inserts and one update.
		assertEquals(3, changes.get());

		Cursor c = PresenceDAO.queryPresence(context, occupant);
		assertTrue(c.moveToFirst());
		assertEquals("back", c.getString(c.getColumnIndex(PresenceTable.STATUS)));
		// A single row shows that the update changed the existing row instead of adding one.
		assertEquals(1, c.getCount());
		c.close();

		// The other JID's row surviving the delete shows that the part after the '/' is kept in
		// the match.
		assertEquals(1, PresenceDAO.deletePresence(context, occupant));
		c = PresenceDAO.queryPresence(context, occupant);
		assertFalse(c.moveToFirst());
		c.close();
		c = PresenceDAO.queryPresence(context, other);
		assertTrue(c.moveToFirst());
		c.close();
	}
}
