// Stand-in for the SIP engine's pager-mode text messaging: a message "goes out" when the session's
// stack is started (registered). Nothing is sent on a network.
package org.fenvavia.ngn.sip;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class NgnMessagingSession {
	private static final String TAG = NgnMessagingSession.class.getCanonicalName();
	private static final List<NgnMessagingSession> sSessions = new ArrayList<NgnMessagingSession>();

	private final NgnSipStack mSipStack;
	private final String mToUri;

	private NgnMessagingSession(NgnSipStack sipStack, String toUri) {
		mSipStack = sipStack;
		mToUri = toUri;
	}

	public static NgnMessagingSession createOutgoingSession(NgnSipStack sipStack, String toUri) {
		final NgnMessagingSession session = new NgnMessagingSession(sipStack, toUri);
		synchronized (sSessions) {
			sSessions.add(session);
		}
		return session;
	}

	public static void releaseSession(NgnMessagingSession session) {
		synchronized (sSessions) {
			sSessions.remove(session);
		}
	}

	public boolean sendTextMessage(String text) {
		final boolean sent = mSipStack != null && mSipStack.isStarted() && mToUri != null && text != null;
		Log.d(TAG, (sent ? "sent to " : "not sent to ") + mToUri);
		return sent;
	}
}
