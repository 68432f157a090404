/*
 * Gathers the distinct slot ids of a track's events; the insertion-ordered set keeps
 * first-appearance order, which loadTrack uses as lane order.
 */
package com.miderel.apps.mpa.grid;

import com.miderel.apps.mpa.model.streamer.TrackEvent;
import com.miderel.apps.mpa.model.streamer.TrackEventListener;

import java.util.LinkedHashSet;

final class SlotIdCollector implements TrackEventListener {
	final GridPresenter presenter;
	final LinkedHashSet slotIds;

	SlotIdCollector(GridPresenter presenter, LinkedHashSet slotIds) {
		this.presenter = presenter;
		this.slotIds = slotIds;
	}

	@Override
	public void onTrackEvent(TrackEvent ev) {
		// Null events are skipped.
		if (ev != null) {
			slotIds.add(ev.getSlotId());
		}
	}
}
