// Stand-in for the SIP engine's MSRP event (ACTION_MSRP_EVENT, data under the "data" extra). The
// stand-in has no MSRP and never sends it.
package org.fenvavia.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

public class NgnMsrpEventArgs extends NgnEventArgs {
	public static final String ACTION_MSRP_EVENT = NgnMsrpEventArgs.class.getCanonicalName() + ".ACTION_MSRP_EVENT";

	private final long mSessionId;
	private final NgnMsrpEventTypes mType;

	public NgnMsrpEventArgs(long sessionId, NgnMsrpEventTypes type) {
		mSessionId = sessionId;
		mType = type;
	}

	public long getSessionId() {
		return mSessionId;
	}

	public NgnMsrpEventTypes getEventType() {
		return mType;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mSessionId);
		dest.writeString(mType.name());
	}

	public static final Parcelable.Creator<NgnMsrpEventArgs> CREATOR = new Parcelable.Creator<NgnMsrpEventArgs>() {
		@Override
		public NgnMsrpEventArgs createFromParcel(Parcel in) {
			return new NgnMsrpEventArgs(in.readLong(), NgnMsrpEventTypes.valueOf(in.readString()));
		}

		@Override
		public NgnMsrpEventArgs[] newArray(int size) {
			return new NgnMsrpEventArgs[size];
		}
	};
}
