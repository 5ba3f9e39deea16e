// Stand-in for the SIP engine's call event, sent with ACTION_INVITE_EVENT for the session it names.
package org.fenvavia.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

import org.fenvavia.ngn.media.NgnMediaType;

public class NgnInviteEventArgs extends NgnEventArgs {
	public static final String ACTION_INVITE_EVENT = NgnInviteEventArgs.class.getCanonicalName() + ".ACTION_INVITE_EVENT";

	private final long mSessionId;
	private final NgnInviteEventTypes mType;
	private final NgnMediaType mMediaType;
	private final String mPhrase;

	public NgnInviteEventArgs(long sessionId, NgnInviteEventTypes type, NgnMediaType mediaType, String phrase) {
		mSessionId = sessionId;
		mType = type;
		mMediaType = mediaType;
		mPhrase = phrase;
	}

	public long getSessionId() {
		return mSessionId;
	}

	public NgnInviteEventTypes getEventType() {
		return mType;
	}

	public NgnMediaType getMediaType() {
		return mMediaType;
	}

	public String getPhrase() {
		return mPhrase;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mSessionId);
		dest.writeString(mType.name());
		dest.writeString(mMediaType.name());
		dest.writeString(mPhrase);
	}

	public static final Parcelable.Creator<NgnInviteEventArgs> CREATOR = new Parcelable.Creator<NgnInviteEventArgs>() {
		@Override
		public NgnInviteEventArgs createFromParcel(Parcel in) {
			return new NgnInviteEventArgs(in.readLong(), NgnInviteEventTypes.valueOf(in.readString()),
					NgnMediaType.valueOf(in.readString()), in.readString());
		}

		@Override
		public NgnInviteEventArgs[] newArray(int size) {
			return new NgnInviteEventArgs[size];
		}
	};
}
