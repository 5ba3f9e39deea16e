/*
 * Provides two ContentProviders built on one base class. On onCreate, each runs its schema
 * statements in a fresh in-memory SQLite database. query turns the URI path into a table or view
 * plus an extra row condition. insert, update and delete take the first path segment as the table
 * and notify observers of the URI. install registers both providers under the platform
 * authorities, and addContact writes a contact row and then its phone data row through the
 * resolver.
 */
package com.elvitro.heyu;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's call log and phone contacts under Robolectric, which has neither: one in-memory SQLite store each, with
 * the columns and paths the app uses (calls; contacts, contacts/#, data, data/phones, phone_lookup/*). No accounts,
 * raw contacts, sync or photos.
 */
public class SystemProviders {
	/**
	 * Must run before addContact or any query from the app, because resolver calls to these
	 * authorities reach only registered providers.
	 */
	public static void install() {
		Robolectric.buildContentProvider(CallLogProvider.class).create(CallLog.AUTHORITY);
		Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
	}

	/** A phone contact with one mobile number, as the contacts app saves it; returns its id. */
	public static long addContact(String name, String number) {
		ContentValues c = new ContentValues();
		c.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		// parseId reads back the id that Store.insert appends to the URI, which is the new row's
		// autoincrement _id.
		long id = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(ContactsContract.Contacts.CONTENT_URI, c));
		ContentValues d = new ContentValues();
		d.put(Phone.CONTACT_ID, id);
		d.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		d.put(Phone.NUMBER, number);
		d.put(Phone.TYPE, Phone.TYPE_MOBILE);
		d.put(Phone.IS_PRIMARY, 1);
		// The data row links to the contact through contact_id. It gives that contact
		// has_phone_number 1 in contacts_v and makes the number findable through phone_lookup.
		RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, d);
		return id;
	}

	/**
	 * Holds one database per provider instance; subclasses supply only the schema and the path
	 * mapping.
	 */
	abstract static class Store extends ContentProvider {
		SQLiteDatabase db;

		/**
		 * The statements run in order, so a view must come after the tables it reads.
		 */
		abstract String[] schema();

		/** The table or view a path reads, with the row condition it adds (or null). */
		abstract String[] source(List<String> path);

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database, so each provider starts empty and its rows
			// exist only as long as the instance.
			db = SQLiteDatabase.create(null);
			for (String sql : schema()) {
				db.execSQL(sql);
			}
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			String[] src = source(uri.getPathSegments());
			if (src == null) {
				return null;
			}
			// The caller's selection is wrapped in parentheses so that an OR in it cannot escape
			// the path's condition. For example, "a=? OR b=?" with "_id = ?" becomes "(a=? OR b=?)
			// AND _id = ?".
			String where = src[1] == null ? selection : selection == null ? src[1] : "(" + selection + ") AND " + src[1];
			String[] all = args;
			// The path's value is appended after the caller's arguments, since its placeholder
			// comes last in the merged condition. For example, args ["x"] plus path value "5"
			// gives ["x", "5"], and null args give ["5"].
			if (src.length > 2) {
				all = new String[(args == null ? 0 : args.length) + 1];
				if (args != null) {
					System.arraycopy(args, 0, all, 0, args.length);
				}
				all[all.length - 1] = src[2];
			}
			Cursor c = db.query(src[0], projection, where, all, null, null, sort);
			// Ties the cursor to the URI, so the notifyChange calls in insert, update and delete
			// reach whoever watches it.
			c.setNotificationUri(getContext().getContentResolver(), uri);
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The first segment names the table: calls writes to calls, contacts to contacts, data
			// to data. SQLite returns -1 on a failed insert, so the returned URI then ends in -1.
			long id = db.insert(uri.getPathSegments().get(0), null, values);
			getContext().getContentResolver().notifyChange(uri, null);
			return ContentUris.withAppendedId(uri, id);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Only the first segment is used, so an id after it does not narrow the rows; the
			// selection alone does.
			int n = db.update(uri.getPathSegments().get(0), values, selection, args);
			getContext().getContentResolver().notifyChange(uri, null);
			return n;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			int n = db.delete(uri.getPathSegments().get(0), selection, args);
			getContext().getContentResolver().notifyChange(uri, null);
			return n;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	public static class CallLogProvider extends Store {
		@Override
		String[] schema() {
			return new String[] { "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
					+ " duration INTEGER, type INTEGER, new INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT)" };
		}

		@Override
		String[] source(List<String> path) {
			// Every path, calls/# included, reads the whole calls table, limited only by the
			// caller's selection.
			return new String[] { "calls", null };
		}
	}

	public static class ContactsProvider extends Store {
		@Override
		String[] schema() {
			// contacts_v adds has_phone_number as 0 or 1. data_v joins in display_name. lookup_v
			// keeps phone rows and takes as tail the last seven characters of data1 after spaces,
			// dashes and pluses are removed. For example, "+63 918-100-0001" becomes
			// "639181000001", with tail "1000001".
			return new String[] {
					"CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, in_visible_group INTEGER DEFAULT 1)",
					"CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT, data1 TEXT,"
							+ " data2 INTEGER, is_primary INTEGER DEFAULT 0)",
					"CREATE VIEW contacts_v AS SELECT contacts.*, CAST(EXISTS (SELECT 1 FROM data WHERE contact_id = contacts._id"
							+ " AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS INTEGER) AS has_phone_number FROM contacts",
					"CREATE VIEW data_v AS SELECT data.*, display_name FROM data JOIN contacts ON contacts._id = contact_id",
					"CREATE VIEW lookup_v AS SELECT contact_id AS _id, display_name, data1 AS number,"
							+ " substr(replace(replace(replace(data1, ' ', ''), '-', ''), '+', ''), -7) AS tail FROM data_v"
							+ " WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'" };
		}

		/** Phone numbers match on their last 7 digits, as the platform's loose match does. */
		@Override
		String[] source(List<String> path) {
			String first = path.get(0);
			if ("contacts".equals(first) && path.size() == 1) {
				return new String[] { "contacts_v", null };
			} else if ("contacts".equals(first) && path.size() == 2) {
				// contacts/# reads one contact; its id comes from the path and binds to the
				// condition's placeholder.
				return new String[] { "contacts_v", "_id = ?", path.get(1) };
			} else if ("data".equals(first)) {
				// The bare data path reads every data row, and any longer path, such as
				// data/phones, keeps only phone rows.
				return path.size() == 1 ? new String[] { "data_v", null }
						: new String[] { "data_v", "mimetype = ?", Phone.CONTENT_ITEM_TYPE };
			} else if ("phone_lookup".equals(first)) {
				// Every non-digit is dropped and the last seven digits are kept, or all of them if
				// there are fewer. For example, "0918 100 0001" gives "1000001", which matches a
				// stored "+639181000001", and "12345" stays "12345".
				String digits = path.get(1).replaceAll("[^0-9]", "");
				return new String[] { "lookup_v", "tail = ?", digits.substring(Math.max(0, digits.length() - 7)) };
			}
			// Any other path gets null here, so query returns null instead of a cursor.
			return null;
		}
	}
}
