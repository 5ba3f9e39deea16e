package com.gartevex.connect.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeUtils {

	private static final SimpleDateFormat sTimeFormat = new SimpleDateFormat("h:mm a");
	private static final SimpleDateFormat sDayFormat = new SimpleDateFormat("MMM d");
	private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("MMM d, yyyy");

	/**
	 * Time of day for today, "Yesterday" for yesterday, the month and day for older dates of this
	 * year, and the full date otherwise.
	 */
	public static String getFriendlyDateString(Date date) {
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		Calendar now = Calendar.getInstance();

		if (isSameDay(then, now))
			return sTimeFormat.format(date);
		Calendar yesterday = (Calendar) now.clone();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		if (isSameDay(then, yesterday))
			return "Yesterday";
		if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR))
			return sDayFormat.format(date);
		return sDateFormat.format(date);
	}

	private static boolean isSameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
