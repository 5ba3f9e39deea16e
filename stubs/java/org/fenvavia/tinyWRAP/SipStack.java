// Stand-in for the SIP engine's native stack wrapper: knows every codec id and keeps the codec mask
// it is given. Encodes and sends nothing.
package org.fenvavia.tinyWRAP;

public class SipStack {
	private static int sCodecs;

	public static synchronized boolean setCodecs_2(int codecs) {
		sCodecs = codecs;
		return true;
	}

	public static boolean isCodecSupported(tdav_codec_id_t codecId) {
		return codecId != null;
	}
}
