// Stand-in for the SIP engine's event arguments: the Parcelable put under EXTRA_EMBEDDED in the
// engine's broadcasts.
package org.fenvavia.ngn.events;

import android.os.Parcelable;

public abstract class NgnEventArgs implements Parcelable {
	public static final String EXTRA_EMBEDDED = NgnEventArgs.class.getCanonicalName() + ".EXTRA_EMBEDDED";

	@Override
	public int describeContents() {
		return 0;
	}
}
