// Stand-in for the SIP engine's media plugin event (ACTION_MEDIA_PLUGIN_EVENT). The stand-in has no
// media plugins and never sends it.
package org.fenvavia.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

public class NgnMediaPluginEventArgs extends NgnEventArgs {
	public static final String ACTION_MEDIA_PLUGIN_EVENT = NgnMediaPluginEventArgs.class.getCanonicalName() + ".ACTION_MEDIA_PLUGIN_EVENT";

	private final NgnMediaPluginEventTypes mType;

	public NgnMediaPluginEventArgs(NgnMediaPluginEventTypes type) {
		mType = type;
	}

	public NgnMediaPluginEventTypes getEventType() {
		return mType;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mType.name());
	}

	public static final Parcelable.Creator<NgnMediaPluginEventArgs> CREATOR = new Parcelable.Creator<NgnMediaPluginEventArgs>() {
		@Override
		public NgnMediaPluginEventArgs createFromParcel(Parcel in) {
			return new NgnMediaPluginEventArgs(NgnMediaPluginEventTypes.valueOf(in.readString()));
		}

		@Override
		public NgnMediaPluginEventArgs[] newArray(int size) {
			return new NgnMediaPluginEventArgs[size];
		}
	};
}
