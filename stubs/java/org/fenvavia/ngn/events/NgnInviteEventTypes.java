// Stand-in for the SIP engine's call (INVITE) event types. The names travel as strings.
package org.fenvavia.ngn.events;

public enum NgnInviteEventTypes {
	INCOMING,
	INPROGRESS,
	RINGING,
	EARLY_MEDIA,
	CONNECTED,
	TERMWAIT,
	TERMINATED,
	MEDIA_UPDATED,
	REMOTE_DEVICE_INFO_CHANGED
}
