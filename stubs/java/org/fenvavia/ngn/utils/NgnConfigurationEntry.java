// Stand-in for the SIP engine's configuration keys and defaults.
package org.fenvavia.ngn.utils;

import org.fenvavia.tinyWRAP.tdav_codec_id_t;

public class NgnConfigurationEntry {
	public static final String GENERAL_AUTOSTART = "GENERAL_AUTOSTART";
	public static final String GENERAL_ENUM_DOMAIN = "GENERAL_ENUM_DOMAIN";
	public static final String GENERAL_SEND_DEVICE_INFO = "GENERAL_SEND_DEVICE_INFO";
	public static final String GENERAL_FULL_SCREEN_VIDEO = "GENERAL_FULL_SCREEN_VIDEO";
	public static final String GENERAL_INTERCEPT_OUTGOING_CALLS = "GENERAL_INTERCEPT_OUTGOING_CALLS";
	public static final String GENERAL_USE_FFC = "GENERAL_USE_FFC";
	public static final String GENERAL_AEC = "GENERAL_AEC";
	public static final String GENERAL_VAD = "GENERAL_VAD";
	public static final String GENERAL_NR = "GENERAL_NR";

	public static final String IDENTITY_DISPLAY_NAME = "IDENTITY_DISPLAY_NAME";
	public static final String IDENTITY_IMPU = "IDENTITY_IMPU";
	public static final String IDENTITY_IMPI = "IDENTITY_IMPI";
	public static final String IDENTITY_PASSWORD = "IDENTITY_PASSWORD";

	public static final String NETWORK_REALM = "NETWORK_REALM";
	public static final String NETWORK_PCSCF_HOST = "NETWORK_PCSCF_HOST";
	public static final String NETWORK_PCSCF_PORT = "NETWORK_PCSCF_PORT";
	public static final String NETWORK_TRANSPORT = "NETWORK_TRANSPORT";
	public static final String NETWORK_PCSCF_DISCOVERY = "NETWORK_PCSCF_DISCOVERY";
	public static final String NETWORK_USE_SIGCOMP = "NETWORK_USE_SIGCOMP";
	public static final String NETWORK_USE_WIFI = "NETWORK_USE_WIFI";
	public static final String NETWORK_USE_3G = "NETWORK_USE_3G";
	public static final String NETWORK_IP_VERSION = "NETWORK_IP_VERSION";

	public static final String MEDIA_CODECS = "MEDIA_CODECS";

	public static final int DEFAULT_MEDIA_CODECS = tdav_codec_id_t.tdav_codec_id_pcma.swigValue()
			| tdav_codec_id_t.tdav_codec_id_pcmu.swigValue()
			| tdav_codec_id_t.tdav_codec_id_gsm.swigValue()
			| tdav_codec_id_t.tdav_codec_id_h263p.swigValue()
			| tdav_codec_id_t.tdav_codec_id_h264_bp.swigValue()
			| tdav_codec_id_t.tdav_codec_id_vp8.swigValue();
}
