package com.elvitro.heyu.utilities;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatUtil {

	/**
	 * Time of a chat bubble, e.g. "3:05 PM".
	 */
	public static String formatMessageDate(long timestamp) {
		return new SimpleDateFormat("h:mm a").format(new Date(timestamp));
	}

	/**
	 * Time of a conversation row: the time for today, "Yesterday", else the date, e.g. "03/14/15".
	 */
	public static String formatConversationDate(long timestamp) {
		if (DateUtils.isToday(timestamp)) {
			return formatMessageDate(timestamp);
		} else if (DateUtils.isToday(timestamp + DateUtils.DAY_IN_MILLIS)) {
			return "Yesterday";
		}
		return new SimpleDateFormat("MM/dd/yy").format(new Date(timestamp));
	}
}
