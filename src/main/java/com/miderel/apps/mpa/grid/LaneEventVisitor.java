package com.miderel.apps.mpa.grid;

import com.miderel.apps.mpa.model.streamer.TrackEvent;
import com.miderel.apps.mpa.model.streamer.TrackEventListener;

final class LaneEventVisitor implements TrackEventListener {
	final GridPresenter presenter;
	final CellVisitor listener;

	LaneEventVisitor(GridPresenter presenter, CellVisitor listener) {
		this.presenter = presenter;
		this.listener = listener;
	}

	@Override
	public void onTrackEvent(TrackEvent ev) {
		long slotId = ev.getSlotId();
		// Events of slots not shown in any lane are skipped. The visitor gets the lane index and
		// pulse.
		if (presenter.slotIds.contains(slotId)) {
			int pulse = ev.getPulse();
			int vLane = presenter.indexOfSlot(slotId);
			listener.visit(vLane, pulse);
		}
	}
}
