// Stand-in for the SIP engine's history event: remote party, status and start/end times (epoch ms;
// both "now" when made).
package org.fenvavia.ngn.model;

public abstract class NgnHistoryEvent {
	public enum StatusType {
		Outgoing,
		Incoming,
		Missed,
		Failed
	}

	private final String mRemoteParty;
	private StatusType mStatus;
	private long mStartTime;
	private long mEndTime;
	private boolean mSeen;

	protected NgnHistoryEvent(String remoteParty, StatusType status) {
		mRemoteParty = remoteParty;
		mStatus = status;
		mStartTime = System.currentTimeMillis();
		mEndTime = mStartTime;
	}

	public String getRemoteParty() {
		return mRemoteParty;
	}

	public StatusType getStatus() {
		return mStatus;
	}

	public void setStatus(StatusType status) {
		mStatus = status;
	}

	public long getStartTime() {
		return mStartTime;
	}

	public void setStartTime(long startTime) {
		mStartTime = startTime;
	}

	public long getEndTime() {
		return mEndTime;
	}

	public void setEndTime(long endTime) {
		mEndTime = endTime;
	}

	public boolean isSeen() {
		return mSeen;
	}

	public void setSeen(boolean seen) {
		mSeen = seen;
	}
}
