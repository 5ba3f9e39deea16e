// Stand-in for the SIP engine's history service: keeps the events it is given.
package org.fenvavia.ngn.services;

import java.util.List;

import org.fenvavia.ngn.model.NgnHistoryEvent;

public interface INgnHistoryService {
	void addEvent(NgnHistoryEvent event);
	List<NgnHistoryEvent> getEvents();
}
