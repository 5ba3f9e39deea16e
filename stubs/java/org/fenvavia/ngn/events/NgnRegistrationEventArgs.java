// Stand-in for the SIP engine's registration event, sent with ACTION_REGISTRATION_EVENT.
package org.fenvavia.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

public class NgnRegistrationEventArgs extends NgnEventArgs {
	public static final String ACTION_REGISTRATION_EVENT = NgnRegistrationEventArgs.class.getCanonicalName() + ".ACTION_REGISTRATION_EVENT";

	private final NgnRegistrationEventTypes mType;

	public NgnRegistrationEventArgs(NgnRegistrationEventTypes type) {
		mType = type;
	}

	public NgnRegistrationEventTypes getEventType() {
		return mType;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mType.name());
	}

	public static final Parcelable.Creator<NgnRegistrationEventArgs> CREATOR = new Parcelable.Creator<NgnRegistrationEventArgs>() {
		@Override
		public NgnRegistrationEventArgs createFromParcel(Parcel in) {
			return new NgnRegistrationEventArgs(NgnRegistrationEventTypes.valueOf(in.readString()));
		}

		@Override
		public NgnRegistrationEventArgs[] newArray(int size) {
			return new NgnRegistrationEventArgs[size];
		}
	};
}
