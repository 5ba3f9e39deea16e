/*
 * Names the elements and namespaces used by custom packet extensions, plus one error message for
 * failed room creation.
 */
package com.elvitro.heyu.services.constants;

/**
 * List of constants used in custom IM packet extensions
 *
 */
public class PacketConstants {
	public static final String ATTACHMENT = "attachment";
	public static final String FORM = "form";
	public static final String VCARD = "vcard";
	public static final String LOCATION = "location";
	/**
	 * XML names are case-sensitive, so this mixed-case value must match exactly as written.
	 */
	public static final String STICKER = "stickeR";
	public static final String THUMBNAIL = "thumbnail";
	public static final String JABBERXDATA = "jabber:x:data";
	public static final String IMMULTIUSERCHAT_CREATE_ROOM_ERROR_SPIEL = "Cannot Create Room!";
	public static final String JABBERXDELAY = "urn:xmpp:delay";
	public static final String JABBERXCONFERENCE = "jabber:x:conference";
	public static final String JABBERXEVENT = "j:x:event";
}
