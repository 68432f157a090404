/*
 * Turns track events into grid cells, passing each event whose slot fills a lane to the cell
 * visitor with that lane and pulse.
 */
package com.miderel.apps.mpa.grid;

import com.miderel.apps.mpa.model.streamer.TrackEvent;
import com.miderel.apps.mpa.model.streamer.TrackEventListener;

final class LaneEventVisitor implements TrackEventListener {
	final GridPresenter presenter;
	final CellVisitor visitor;

	LaneEventVisitor(GridPresenter presenter, CellVisitor visitor) {
		this.presenter = presenter;
		this.visitor = visitor;
	}

	@Override
	public void onTrackEvent(TrackEvent ev) {
		long slotId = ev.getSlotId();
		// Events whose slot has no lane are skipped.
		if (presenter.slotIds.contains(slotId)) {
			int pulse = ev.getPulse();
			int lane = presenter.indexOfSlot(slotId);
			visitor.visit(lane, pulse);
		}
	}
}
