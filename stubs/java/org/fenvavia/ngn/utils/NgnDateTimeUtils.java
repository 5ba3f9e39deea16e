// Stand-in for the SIP engine's date helpers.
package org.fenvavia.ngn.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NgnDateTimeUtils {
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** Parses "yyyy-MM-dd HH:mm:ss"; a missing or other date gives the current time. */
	public static Date parseDate(String date) {
		if (date != null) {
			try {
				return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
			} catch (ParseException e) {
				// falls through to now
			}
		}
		return new Date();
	}
}
