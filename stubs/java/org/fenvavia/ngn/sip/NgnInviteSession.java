// Stand-in for the SIP engine's INVITE session: id, state, media type and remote party. Each state
// change is set first, then sent as an ACTION_INVITE_EVENT broadcast.
package org.fenvavia.ngn.sip;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventTypes;
import org.fenvavia.ngn.media.NgnMediaType;

public abstract class NgnInviteSession {
	public enum InviteState {
		NONE,
		INCOMING,
		INPROGRESS,
		REMOTE_RINGING,
		EARLY_MEDIA,
		INCALL,
		TERMINATING,
		TERMINATED
	}

	private static long sLastId;

	protected final long mId;
	protected final NgnSipStack mSipStack;
	protected final NgnMediaType mMediaType;
	protected InviteState mState = InviteState.NONE;
	protected String mRemotePartyUri;
	private final Map<String, String> mCaps = new HashMap<String, String>();

	protected NgnInviteSession(NgnSipStack sipStack, NgnMediaType mediaType) {
		synchronized (NgnInviteSession.class) {
			mId = ++sLastId;
		}
		mSipStack = sipStack;
		mMediaType = mediaType;
	}

	public long getId() {
		return mId;
	}

	public InviteState getState() {
		return mState;
	}

	public NgnMediaType getMediaType() {
		return mMediaType;
	}

	public String getRemotePartyUri() {
		return mRemotePartyUri;
	}

	public void setRemotePartyUri(String remotePartyUri) {
		mRemotePartyUri = remotePartyUri;
	}

	public boolean isActive() {
		return mState != InviteState.NONE && mState != InviteState.TERMINATING && mState != InviteState.TERMINATED;
	}

	/** Capabilities the INVITE would carry (e.g. user=phone). */
	public boolean addCaps(String name, String value) {
		synchronized (mCaps) {
			mCaps.put(name, value);
		}
		return true;
	}

	protected void setState(InviteState state) {
		mState = state;
	}

	protected void sendEvent(NgnInviteEventTypes type, String phrase) {
		final Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intent.putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnInviteEventArgs(mId, type, mMediaType, phrase));
		NgnApplication.getContext().sendBroadcast(intent);
	}
}
