// Stand-in for the SIP engine's string helpers.
package org.fenvavia.ngn.utils;

public class NgnStringUtils {
	public static String emptyValue() {
		return "";
	}

	public static String nullValue() {
		return "(null)";
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static int parseInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static long parseLong(String value, long defaultValue) {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
