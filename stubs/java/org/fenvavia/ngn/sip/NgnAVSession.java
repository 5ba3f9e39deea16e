// Stand-in for the SIP engine's audio/video call: sessions are kept by id and move through
// INPROGRESS, REMOTE_RINGING, INCALL and TERMINATED (or INCOMING, INCALL, TERMINATED), each change
// broadcast; an ended call is added to the engine's history. No network, audio, video or camera:
// nobody answers by itself, so acceptCall() also stands for the far end answering an outgoing call.
package org.fenvavia.ngn.sip;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnInviteEventTypes;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.model.NgnHistoryAVCallEvent;
import org.fenvavia.ngn.model.NgnHistoryEvent;
import org.fenvavia.ngn.utils.NgnPredicate;

public class NgnAVSession extends NgnInviteSession {
	private static final Map<Long, NgnAVSession> sSessions = new LinkedHashMap<Long, NgnAVSession>();

	/** Information the remote device sends in INFO requests; none arrives here. */
	public static class RemoteDeviceInfo {
		public String getOrientation() {
			return null;
		}
	}

	private final boolean mOutgoing;
	private final long mCreationTime = System.currentTimeMillis();
	private final RemoteDeviceInfo mRemoteDeviceInfo = new RemoteDeviceInfo();
	private long mStartTime;
	private int mRefCount;
	private Context mContext;
	private boolean mOnHold;
	private boolean mSpeakerOn;
	private boolean mMicrophoneMute;
	private boolean mSendingVideo;
	private int mRotation;

	private NgnAVSession(NgnSipStack sipStack, NgnMediaType mediaType, boolean outgoing) {
		super(sipStack, mediaType);
		mOutgoing = outgoing;
		synchronized (sSessions) {
			sSessions.put(mId, this);
		}
	}

	public static NgnAVSession createOutgoingSession(NgnSipStack sipStack, NgnMediaType mediaType) {
		return new NgnAVSession(sipStack, mediaType, true);
	}

	/** A call coming in from remotePartyUri: the session starts INCOMING and is announced. */
	public static NgnAVSession takeIncomingSession(NgnSipStack sipStack, NgnMediaType mediaType, String remotePartyUri) {
		final NgnAVSession session = new NgnAVSession(sipStack, mediaType, false);
		session.setRemotePartyUri(remotePartyUri);
		session.setState(InviteState.INCOMING);
		session.sendEvent(NgnInviteEventTypes.INCOMING, "Incoming call");
		return session;
	}

	public static NgnAVSession getSession(long id) {
		synchronized (sSessions) {
			return sSessions.get(id);
		}
	}

	public static NgnAVSession getSession(NgnPredicate<NgnAVSession> predicate) {
		for (NgnAVSession session : getSessions()) {
			if (predicate.apply(session)) {
				return session;
			}
		}
		return null;
	}

	public static int getSize() {
		synchronized (sSessions) {
			return sSessions.size();
		}
	}

	public static int getSize(NgnPredicate<NgnAVSession> predicate) {
		int size = 0;
		for (NgnAVSession session : getSessions()) {
			if (predicate.apply(session)) {
				size++;
			}
		}
		return size;
	}

	public static boolean hasActiveSession() {
		for (NgnAVSession session : getSessions()) {
			if (session.isActive()) {
				return true;
			}
		}
		return false;
	}

	public static NgnAVSession getFirstActiveCallAndNot(long id) {
		for (NgnAVSession session : getSessions()) {
			if (session.getId() != id && session.isActive()) {
				return session;
			}
		}
		return null;
	}

	private static List<NgnAVSession> getSessions() {
		synchronized (sSessions) {
			return new ArrayList<NgnAVSession>(sSessions.values());
		}
	}

	/** Epoch ms when the call was answered; 0 before that. */
	public long getStartTime() {
		return mStartTime;
	}

	/** Fails (and ends the session) when the stack is not started, i.e. not registered. */
	public synchronized boolean makeCall(String remoteUri) {
		if (mState != InviteState.NONE) {
			return false;
		}
		setRemotePartyUri(remoteUri);
		if (mSipStack == null || !mSipStack.isStarted()) {
			terminate("Not registered");
			return false;
		}
		setState(InviteState.INPROGRESS);
		sendEvent(NgnInviteEventTypes.INPROGRESS, "Call in progress");
		setState(InviteState.REMOTE_RINGING);
		sendEvent(NgnInviteEventTypes.RINGING, "Ringing");
		return true;
	}

	public synchronized boolean acceptCall() {
		if (mState == InviteState.INCOMING
				|| (mOutgoing && (mState == InviteState.REMOTE_RINGING || mState == InviteState.EARLY_MEDIA))) {
			mStartTime = System.currentTimeMillis();
			setState(InviteState.INCALL);
			sendEvent(NgnInviteEventTypes.CONNECTED, "In call");
			return true;
		}
		return false;
	}

	public synchronized boolean hangUpCall() {
		if (!isActive()) {
			return false;
		}
		terminate("Call terminated");
		return true;
	}

	public synchronized boolean holdCall() {
		if (mState != InviteState.INCALL) {
			return false;
		}
		mOnHold = true;
		return true;
	}

	private void terminate(String phrase) {
		final boolean answered = mStartTime != 0;
		setState(InviteState.TERMINATED);

		final NgnHistoryEvent event = new NgnHistoryAVCallEvent(mRemotePartyUri, mOutgoing ? NgnHistoryEvent.StatusType.Outgoing
				: (answered ? NgnHistoryEvent.StatusType.Incoming : NgnHistoryEvent.StatusType.Missed));
		event.setStartTime(answered ? mStartTime : mCreationTime);
		event.setEndTime(answered ? System.currentTimeMillis() : mCreationTime);
		NgnEngine.getInstance().getHistoryService().addEvent(event);

		sendEvent(NgnInviteEventTypes.TERMINATED, phrase);
		releaseIfUnused();
	}

	public synchronized int incRef() {
		return ++mRefCount;
	}

	public synchronized int decRef() {
		--mRefCount;
		releaseIfUnused();
		return mRefCount;
	}

	/** An ended session no screen holds any more is forgotten. */
	private void releaseIfUnused() {
		if (mState == InviteState.TERMINATED && mRefCount <= 0) {
			synchronized (sSessions) {
				sSessions.remove(mId);
			}
		}
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public synchronized boolean sendDTMF(int digit) {
		return mState == InviteState.INCALL && digit >= 0;
	}

	public synchronized boolean sendInfo(String content, String contentType) {
		return mState == InviteState.INCALL;
	}

	/** No video: there is no packet to push. */
	public boolean pushBlankPacket() {
		return false;
	}

	/** No volume of its own: the key is left to the system. */
	public boolean onVolumeChanged(boolean down) {
		return false;
	}

	/** No camera: no rotation to compensate. */
	public int compensCamRotation(boolean preview) {
		return 0;
	}

	public void setRotation(int rotation) {
		mRotation = rotation;
	}

	public void setSpeakerphoneOn(boolean speakerOn) {
		mSpeakerOn = speakerOn;
	}

	public void toggleSpeakerphone() {
		mSpeakerOn = !mSpeakerOn;
	}

	public boolean isSpeakerOn() {
		return mSpeakerOn;
	}

	public boolean isMicrophoneMute() {
		return mMicrophoneMute;
	}

	public void setMicrophoneMute(boolean mute) {
		mMicrophoneMute = mute;
	}

	/** No camera to switch to. */
	public boolean toggleCamera() {
		return false;
	}

	/** No SRTP/TLS here. */
	public boolean isSecure() {
		return false;
	}

	public boolean isSendingVideo() {
		return mSendingVideo;
	}

	public void setSendingVideo(boolean sendingVideo) {
		mSendingVideo = sendingVideo;
	}

	/** No video: no view. */
	public View startVideoConsumerPreview() {
		return null;
	}

	/** No video: no view. */
	public View startVideoProducerPreview() {
		return null;
	}

	public RemoteDeviceInfo getRemoteDeviceInfo() {
		return mRemoteDeviceInfo;
	}
}
