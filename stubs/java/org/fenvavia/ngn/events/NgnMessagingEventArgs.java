// Stand-in for the SIP engine's messaging event: only its broadcast action. Incoming messages carry
// plain extras (event_type, payload, remote_party, date, sms_*_no), not a Parcelable.
package org.fenvavia.ngn.events;

public class NgnMessagingEventArgs {
	public static final String ACTION_MESSAGING_EVENT = NgnMessagingEventArgs.class.getCanonicalName() + ".ACTION_MESSAGING_EVENT";
}
