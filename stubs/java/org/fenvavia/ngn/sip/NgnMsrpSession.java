// Stand-in for the SIP engine's MSRP (chat/file transfer) session. The stand-in has no MSRP: no
// session is ever made, so lookups find none.
package org.fenvavia.ngn.sip;

import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.utils.NgnPredicate;

public class NgnMsrpSession {
	private final NgnMediaType mMediaType;
	private final String mRemotePartyUri;

	private NgnMsrpSession(NgnMediaType mediaType, String remotePartyUri) {
		mMediaType = mediaType;
		mRemotePartyUri = remotePartyUri;
	}

	public static NgnMsrpSession getSession(long id) {
		return null;
	}

	public static boolean hasActiveSession(NgnPredicate<NgnMsrpSession> predicate) {
		return false;
	}

	public NgnMediaType getMediaType() {
		return mMediaType;
	}

	public String getRemotePartyUri() {
		return mRemotePartyUri;
	}
}
