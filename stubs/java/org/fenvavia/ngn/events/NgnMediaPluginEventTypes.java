// Stand-in for the SIP engine's media plugin event types (the stand-in has no media plugins).
package org.fenvavia.ngn.events;

public enum NgnMediaPluginEventTypes {
	STARTED_OK
}
