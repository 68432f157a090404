package com.miderel.apps.mpa.grid;

import com.miderel.apps.mpa.model.streamer.TrackEvent;
import com.miderel.apps.mpa.model.streamer.TrackEventListener;

import java.util.List;

final class SlotEventCollector implements TrackEventListener {
	final GridPresenter presenter;
	final long slotId;
	final int fromPulse;
	final int pulseCount;
	final List eventsToRemove;

	SlotEventCollector(GridPresenter presenter, long slotId, int fromPulse, int pulseCount, List eventsToRemove) {
		this.presenter = presenter;
		this.slotId = slotId;
		this.fromPulse = fromPulse;
		this.pulseCount = pulseCount;
		this.eventsToRemove = eventsToRemove;
	}

	@Override
	public void onTrackEvent(TrackEvent ev) {
		// Matches the given slot in the half-open pulse range [fromPulse, fromPulse + pulseCount).
		// Matching events are only collected, so the caller can remove them after the visit.
		if (ev.getSlotId() == slotId && ev.getPulse() >= fromPulse
				&& ev.getPulse() < fromPulse + pulseCount) {
			eventsToRemove.add(ev);
		}
	}
}
