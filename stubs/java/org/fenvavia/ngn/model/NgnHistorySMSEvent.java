// Stand-in for the SIP engine's text message history event: content and SMS concatenation (UDH) numbers.
package org.fenvavia.ngn.model;

public class NgnHistorySMSEvent extends NgnHistoryEvent {
	private String mContent;
	private int mSmsRefNo = -1;
	private int mSmsSeqNo = -1;
	private int mSmsMaxNo = -1;

	public NgnHistorySMSEvent(String remoteParty, StatusType status) {
		super(remoteParty, status);
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public void setUdhParams(int smsRefNo, int smsSeqNo, int smsMaxNo) {
		mSmsRefNo = smsRefNo;
		mSmsSeqNo = smsSeqNo;
		mSmsMaxNo = smsMaxNo;
	}

	public int getSmsRefNo() {
		return mSmsRefNo;
	}

	public int getSmsSeqNo() {
		return mSmsSeqNo;
	}

	public int getSmsMaxNo() {
		return mSmsMaxNo;
	}
}
