// Stand-in for the SIP engine's native codec ids (SWIG enum): each id is its own bit of a codec mask.
package org.fenvavia.tinyWRAP;

public enum tdav_codec_id_t {
	tdav_codec_id_amr_nb_oa(1 << 0),
	tdav_codec_id_amr_nb_be(1 << 1),
	tdav_codec_id_amr_wb_oa(1 << 2),
	tdav_codec_id_amr_wb_be(1 << 3),
	tdav_codec_id_gsm(1 << 4),
	tdav_codec_id_pcma(1 << 5),
	tdav_codec_id_pcmu(1 << 6),
	tdav_codec_id_ilbc(1 << 7),
	tdav_codec_id_speex_nb(1 << 8),
	tdav_codec_id_speex_wb(1 << 9),
	tdav_codec_id_speex_uwb(1 << 10),
	tdav_codec_id_g729ab(1 << 11),
	tdav_codec_id_g722(1 << 12),
	tdav_codec_id_h263(1 << 13),
	tdav_codec_id_h263p(1 << 14),
	tdav_codec_id_h263pp(1 << 15),
	tdav_codec_id_h264_bp(1 << 16),
	tdav_codec_id_h264_mp(1 << 17),
	tdav_codec_id_mp4ves_es(1 << 18),
	tdav_codec_id_vp8(1 << 19);

	private final int swigValue;

	tdav_codec_id_t(int swigValue) {
		this.swigValue = swigValue;
	}

	public final int swigValue() {
		return swigValue;
	}
}
