// Stand-in for the SIP engine's MSRP event types.
package org.fenvavia.ngn.events;

public enum NgnMsrpEventTypes {
	DATA
}
