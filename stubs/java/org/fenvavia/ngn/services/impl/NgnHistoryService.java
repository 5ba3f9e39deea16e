// Stand-in for the SIP engine's history service: keeps the events it is given in memory and hands
// each one to the listener the engine was built with (which stores it).
package org.fenvavia.ngn.services.impl;

import java.util.ArrayList;
import java.util.List;

import org.fenvavia.ngn.model.NgnHistoryEvent;
import org.fenvavia.ngn.services.INgnHistoryService;
import org.fenvavia.ngn.utils.NgnPredicate;

public class NgnHistoryService implements INgnHistoryService {
	public interface HistoryServiceListener {
		void addEvent(NgnHistoryEvent event);
		void updateEvent(NgnHistoryEvent event);
		void deleteEvent(NgnHistoryEvent event);
		void deleteEvent(int location);
		void deleteEvent(long id);
		void deleteEvents(NgnPredicate<NgnHistoryEvent> predicate);
		void clear();
	}

	private final List<NgnHistoryEvent> mEvents = new ArrayList<NgnHistoryEvent>();
	private final HistoryServiceListener mListener;

	public NgnHistoryService(HistoryServiceListener listener) {
		mListener = listener;
	}

	@Override
	public void addEvent(NgnHistoryEvent event) {
		synchronized (mEvents) {
			mEvents.add(event);
		}
		if (mListener != null) {
			mListener.addEvent(event);
		}
	}

	@Override
	public List<NgnHistoryEvent> getEvents() {
		synchronized (mEvents) {
			return new ArrayList<NgnHistoryEvent>(mEvents);
		}
	}
}
