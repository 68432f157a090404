package com.miderel.apps.mpa.grid;

import com.miderel.apps.mpa.model.streamer.TrackEvent;
import com.miderel.apps.mpa.model.streamer.TrackEventListener;

import java.util.List;

final class SlotEventCollector implements TrackEventListener {
	final GridPresenter presenter;
	final long slotId;
	final int beatN;
	final int nBeats;
	final List eventsToRemove;

	SlotEventCollector(GridPresenter presenter, long slotId, int beatN, int nBeats, List eventsToRemove) {
		this.presenter = presenter;
		this.slotId = slotId;
		this.beatN = beatN;
		this.nBeats = nBeats;
		this.eventsToRemove = eventsToRemove;
	}

	@Override
	public void onTrackEvent(TrackEvent ev) {
		// Matches the given slot in the half-open pulse range [beatN, beatN + nBeats). Matching
		// events are only collected, so the caller can remove them after the visit.
		if (ev.getSlotId() == slotId && ev.getPulse() >= beatN
				&& ev.getPulse() < beatN + nBeats) {
			eventsToRemove.add(ev);
		}
	}
}
