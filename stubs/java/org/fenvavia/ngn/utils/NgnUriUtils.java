// Stand-in for the SIP engine's URI helpers (sip:, sips: and tel: URIs; the realm is NETWORK_REALM).
package org.fenvavia.ngn.utils;

import org.fenvavia.ngn.NgnEngine;

public class NgnUriUtils {
	private static final String PHONE_NUMBER = "\\+?[0-9*#]+";

	/** "sip:user@realm" (or "tel:number" with no realm) for a bare user or number; URIs stay as they are. */
	public static String makeValidSipUri(String uri) {
		if (NgnStringUtils.isNullOrEmpty(uri)) {
			return null;
		}
		if (uri.startsWith("sip:") || uri.startsWith("sips:") || uri.startsWith("tel:")) {
			return uri;
		}
		if (uri.contains("@")) {
			return "sip:" + uri;
		}
		final String user = uri.replaceAll("[\\s\\-()]", "");
		if (user.length() == 0) {
			return null;
		}
		String realm = NgnEngine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.NETWORK_REALM, null);
		if (NgnStringUtils.isNullOrEmpty(realm)) {
			return user.matches(PHONE_NUMBER) ? "tel:" + user : null;
		}
		if (realm.startsWith("sip:")) {
			realm = realm.substring(4);
		}
		return "sip:" + user + "@" + realm;
	}

	/** The user part of a sip:, sips: or tel: URI; null for anything else. */
	public static String getUserName(String uri) {
		if (uri == null) {
			return null;
		}
		String user;
		if (uri.startsWith("sip:") || uri.startsWith("tel:")) {
			user = uri.substring(4);
		} else if (uri.startsWith("sips:")) {
			user = uri.substring(5);
		} else {
			return null;
		}
		final int end = user.indexOf('@') >= 0 ? user.indexOf('@') : user.indexOf(';');
		if (end >= 0) {
			user = user.substring(0, end);
		}
		return user.length() > 0 ? user : null;
	}

	/** The number of a tel: URI, or null when it holds no phone number. */
	public static String getValidPhoneNumber(String uri) {
		if (uri == null || !uri.startsWith("tel:")) {
			return null;
		}
		final String number = getUserName(uri);
		return (number != null && number.matches(PHONE_NUMBER)) ? number : null;
	}

	/** The URI with a national number (leading 0) in its user part put in international form. */
	public static String getFormattedURI(String uri, String defaultCountryCode) {
		final String user = getUserName(uri);
		if (user == null || !user.startsWith("0") || !user.matches(PHONE_NUMBER)) {
			return uri;
		}
		final int start = uri.indexOf(user);
		return uri.substring(0, start) + defaultCountryCode + user.substring(1) + uri.substring(start + user.length());
	}
}
