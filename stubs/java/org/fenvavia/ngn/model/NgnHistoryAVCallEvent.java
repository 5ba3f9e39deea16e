// Stand-in for the SIP engine's call history event, added by NgnAVSession when a call ends.
package org.fenvavia.ngn.model;

public class NgnHistoryAVCallEvent extends NgnHistoryEvent {
	public NgnHistoryAVCallEvent(String remoteParty, StatusType status) {
		super(remoteParty, status);
	}
}
