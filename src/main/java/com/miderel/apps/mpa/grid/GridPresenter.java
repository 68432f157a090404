package com.miderel.apps.mpa.grid;

import android.util.Log;

import com.miderel.apps.mpa.engine.Engine;
import com.miderel.apps.mpa.engine.model.Model;
import com.miderel.apps.mpa.model.slots.Slot;
import com.miderel.apps.mpa.model.streamer.Sequence;
import com.miderel.apps.mpa.model.streamer.TempoUtil;
import com.miderel.apps.mpa.model.streamer.Track;
import com.miderel.apps.mpa.model.streamer.TrackEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A tracks data model and presenter.
 */
public final class GridPresenter implements EditableGridModel {
	/**
	 * Holds a snapshot of the active sequence, track and up to getLaneCount() slot lanes. The
	 * engine model is only touched under its read or write lock.
	 */
	private final static String TAG = GridPresenter.class.getSimpleName();

	private final Engine engine;

    private SequenceInfo sequenceInfo;
	private TrackInfo trackInfo;
	private List /*<SlotInfo>*/ slots;
	Set /*<Long>*/ slotIds;
	private final List /*<GridListener>*/ listeners = new ArrayList();

	private int firstPulse = 0;
	/**
	 * Placeholder only; the constructor's applyZoom replaces it.
	 */
	private int visiblePulses = TempoUtil.barsToPulses(1) / 2;
	/**
	 * Fixed at 24. GridView also places beat numbers every 24 pulses.
	 */
	private int pulsesPerBeat = 24;
	private int gridStep = 6;

	private int zoomLevel = 2;

	/**
	 * Create a new grid presenter.
	 * @param engine the engine
	 */
	public GridPresenter(Engine engine) {
		this.engine = engine;

		// loadSequence and loadTrack take the read lock again inside this one, so the lock must
		// allow nested reads by one thread.
		engine.getEngineModel().lockRead();
		try {
			loadSequence(engine.getEngineModel().getModel()
					.getActiveSequenceIndex());
		} finally {
			engine.getEngineModel().unlockRead();
		}

		zoomLevel = 2;
		applyZoom();
	}

	/**
	 * Unassigned lanes are skipped. Returns -1 when no lane shows the slot.
	 */
	int indexOfSlot(long slotId) {
		for (int i = 0; i < slots.size(); i++) {
			if (slots.get(i) != null && ((SlotInfo) slots.get(i)).slotId == slotId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Removes the lane slot's events in the half-open range [fromPulse, fromPulse + pulseCount).
	 * They are collected first and removed after the visit, so the track is not changed while it is
	 * being visited. A save is scheduled only if something was removed.
	 */
	private boolean removeEvents(int lane, int fromPulse, int pulseCount) {
		if (!isLaneAssigned(lane)) {
			return false;
		}

		boolean removed = false;

		long slotId = ((SlotInfo) slots.get(lane)).slotId;

		engine.getEngineModel().lockWrite();
		try {
			Track track = ((Sequence) engine.getEngineModel().getModel()
					.getSequences().get(sequenceInfo.index)).getTrack(
					trackInfo.index);
			List /*<TrackEvent>*/ eventsToRemove = new ArrayList();
			track.visitEvents(new SlotEventCollector(this, slotId, fromPulse, pulseCount, eventsToRemove));
			for (Iterator iter = eventsToRemove.iterator(); iter.hasNext();) {
				TrackEvent ev = (TrackEvent) iter.next();
				removed = true;
				track.removeEvent(ev);
			}
		} finally {
			engine.getEngineModel().unlockWrite();
		}

		if (removed) {
			engine.getEngineModel().scheduleSave();
		}

		return removed;
	}

	/**
	 * Unassigned lanes are ignored. scheduleSave runs in the finally block, so it runs even if adding
	 * fails.
	 */
	private void addEvent(int lane, int pulse) {
		if (!isLaneAssigned(lane)) {
			return;
		}

		long slotId = ((SlotInfo) slots.get(lane)).slotId;

        engine.getEngineModel().lockWrite();
		try {
			Model model = engine.getEngineModel().getModel();
			Track track = ((Sequence) model.getSequences().get(sequenceInfo.index))
					.getTrack(trackInfo.index);

			int notePulses = TempoUtil.notesToPulses(1, model.getQuantization());
			// Swing applies only at quantization 16 or finer. The coarsest zoom (8) snaps without
			// it.
			float swing = model.getQuantization() < 16 ? 0 : model.getSwing();
			int q = Track.quantizePulse(pulse, notePulses, swing);
			final TrackEvent ev = new TrackEvent(q, TrackEvent.TYPE_NOTE, slotId, 0, -1);

			track.addEvent(ev);
		} finally {
            engine.getEngineModel().unlockWrite();
			engine.getEngineModel().scheduleSave();
		}
	}

	/**
	 * Reloading the already loaded index is a no-op, so the track and lanes are kept.
	 */
	private void loadSequence(int sequenceIndex) {
		if (sequenceInfo != null && sequenceInfo.index == sequenceIndex) {
			return;
		}

        engine.getEngineModel().lockRead();
		try {
			Sequence sequence = (Sequence) engine.getEngineModel().getModel().getSequences()
					.get(sequenceIndex);

			sequenceInfo = new SequenceInfo();
			sequenceInfo.index = sequenceIndex;
			sequenceInfo.name = sequence.getName();
			sequenceInfo.lengthBars = sequence.getLengthBars();
			loadTrack(sequence.getActiveTrackIndex());
		} finally {
            engine.getEngineModel().unlockRead();
		}
	}

	/**
	 * Lanes follow the order in which each slot first appears among the track's events. The cap of
	 * getLaneCount() ids is applied before lookup. Ids with no slot are dropped with a warning,
	 * so later lanes move up and fewer lanes may be filled.
	 */
	private void loadTrack(int trackIndex) {
		engine.getEngineModel().lockRead();
		try {
			Model model = engine.getEngineModel().getModel();
			final Sequence sequence = (Sequence) model.getSequences().get(sequenceInfo.index);
			if (sequence == null) {
				throw new IllegalStateException("sequence == null");
			}

			final Track track = sequence.getTrack(trackIndex);
			if (track == null) {
				throw new IllegalStateException("track == null");
			}

			trackInfo = new TrackInfo();
			trackInfo.index = trackIndex;
			trackInfo.name = track.getName();
			LinkedHashSet slotIds = new LinkedHashSet();
			track.visitEvents(new SlotIdCollector(this, slotIds));
			List slotIdsList = new ArrayList();
			int maxSlots = getLaneCount();
			int i = 0;
			for (Iterator iter = slotIds.iterator(); i < maxSlots
					&& iter.hasNext(); i++) {
				Long slotId = (Long) iter.next();
				slotIdsList.add(slotId);
			}
			
			slots = new ArrayList();
			this.slotIds = new HashSet();
			for (Iterator iter = slotIdsList.iterator(); iter.hasNext();) {
				Long slotId = (Long) iter.next();
				Slot slot = model.findSlotById(slotId);
				if (slot != null) {
					SlotInfo info = new SlotInfo();
					info.slotId = slotId;
					info.name = slot.getName();
					slots.add(info);
					this.slotIds.add(slotId);
				} else {
					Log.w(TAG, "Slot is null");
				}
			}
		} finally {
			engine.getEngineModel().unlockRead();
		}
	}

	/**
	 * Levels 1 to 3 map to steps of 3, 6 and 12 pulses and quantization 32, 16 and 8. Any other
	 * level keeps the old steps and sets quantization -1. Scroll always resets to the start.
	 */
	private void applyZoom() {
		int quantization = -1;
		switch (zoomLevel) {
		case 1:
			visiblePulses = TempoUtil.notesToPulses(1, 4);
			gridStep = 3;
			quantization = 32;
			break;

		case 2:
			visiblePulses = TempoUtil.notesToPulses(1, 2);
			gridStep = 6;
			quantization = 16;
			break;

		case 3:
			visiblePulses = TempoUtil.barsToPulses(1);
			gridStep = 12;
			quantization = 8;
			break;
		}

		engine.getEngineModel().lockWrite();
		try {
			engine.getEngineModel().getModel().setQuantization(quantization);
		} finally {
			engine.getEngineModel().unlockWrite();
            engine.getEngineModel().scheduleSave();
		}

		firstPulse  = 0;
		notifyListeners();
	}

	/**
	 * Only slots with broken reason 0, kept in slot list order so the dialog lists them that way.
	 */
	private Map slotNames() {
		Map choices = new LinkedHashMap();
		engine.getEngineModel().lockRead();
		try {
			for (Iterator iter = engine.getEngineModel().getModel()
					.getSlotList().iterator(); iter.hasNext();) {
				Slot s = (Slot) iter.next();
				if (s.getBrokenReason() == 0) {
					choices.put(s.getId(), s.getName());
				}
			}
		} finally {
            engine.getEngineModel().unlockRead();
		}
		return choices;
	}

	/**
	 * Listeners must not add or remove listeners from inside onModelChanged, since the list is
	 * iterated directly.
	 */
	private void notifyListeners() {
		for (Iterator iter = listeners.iterator(); iter.hasNext();) {
			GridListener gridListener = (GridListener) iter.next();
			gridListener.onModelChanged(this);
		}
	}

	@Override
	public int getPulsesPerBeat() {
		return pulsesPerBeat;
	}

	@Override
	public void tapCell(int pulse, int lane) {
		// pulse must lie in [first, last) and lane in [0, getLaneCount()). An unassigned lane
		// opens the chooser. An assigned lane toggles: events in the step starting at pulse are
		// removed, or one is added if none were.
		if (pulse >= getFirstIndex() && pulse < getLastIndex() && lane >= 0
				&& lane < getLaneCount()) {
			if (!isLaneAssigned(lane)) {
				for (Iterator iter = listeners.iterator(); iter.hasNext();) {
					GridListener listener = (GridListener) iter.next();
					listener.onSlotChoiceRequested(this, lane, slotNames());
				}
			} else {
				boolean hasRemoved = removeEvents(lane, pulse,
						getGridStep());
				if (!hasRemoved) {
					addEvent(lane, pulse);
				}
				notifyListeners();
			}
		}
	}

	@Override
	public void assignSlot(long slotId, int lane) {
		// slots is padded with nulls so any lane in range can be set directly. The replaced slot's
		// id leaves slotIds. An unknown slotId changes nothing, but listeners are still notified.
		if (lane >= 0 && lane < getLaneCount()) {
            engine.getEngineModel().lockRead();
			try {
				Slot s = engine.getEngineModel().getModel().findSlotById(slotId);
				if (s != null) {
					SlotInfo info = new SlotInfo();
					info.slotId = s.getId();
					info.name = s.getName();
					while (slots.size() < lane + 1) {
						slots.add(null);
					}
					SlotInfo old = ((SlotInfo) slots.set(lane, info));
					if (old != null) {
						slotIds.remove(old.slotId);
					}
					slotIds.add(info.slotId);
				}
			} finally {
                engine.getEngineModel().unlockRead();
			}

			notifyListeners();
		}
	}

	@Override
	public void forEachCell(CellVisitor visitor) {
		engine.getEngineModel().lockRead();
		
		// The visitor runs while the read lock is held.
		try {
			((Sequence) engine.getEngineModel().getModel().getSequences()
					.get(sequenceInfo.index)).getTrack(trackInfo.index)
					.visitEvents(new LaneEventVisitor(this, visitor));
		} finally {
            engine.getEngineModel().unlockRead();
		}
	}

	@Override
	public void addListener(GridListener listener) {
		listeners.add(listener);
	}

	@Override
	public boolean isLaneAssigned(int lane) {
		return lane < slots.size() && slots.get(lane) != null;
	}

	@Override
	public int getGridStep() {
		return gridStep;
	}

	@Override
	public String getTitle(int lane) {
		return ((SlotInfo) slots.get(lane)).name;
	}

	@Override
	public void removeListener(GridListener listener) {
		listeners.remove(listener);
	}

	@Override
	public int getFirstIndex() {
		return firstPulse;
	}

	@Override
	public void requestSlotChoice(int lane) {
		if (lane >= 0 && lane < getLaneCount()) {
			for (Iterator iter = listeners.iterator(); iter.hasNext();) {
				GridListener listener = (GridListener) iter.next();
				listener.onSlotChoiceRequested(this, lane, slotNames());
			}
		}
	}

	@Override
	public int getVisiblePulses() {
		return visiblePulses;
	}

	@Override
	public void eraseLane(int lane) {
		if (lane >= 0 && lane < getLaneCount()) {
			if (isLaneAssigned(lane)) {
				int p = 0;
                engine.getEngineModel().lockRead();
				try {
					p = TempoUtil
							.barsToPulses(((Sequence) engine.getEngineModel().getModel()
									.getSequences().get(sequenceInfo.index))
									.getLengthBars());
				} finally {
					engine.getEngineModel().unlockRead();
				}
				removeEvents(lane, 0, p);
				notifyListeners();
			}
		}
	}

	@Override
	public int getLastIndex() {
		// Exclusive bound for taps, inclusive for the drawn lines.
		return firstPulse + visiblePulses;
	}

	@Override
	public int getLaneCount() {
		return 4;
	}

	/**
	 * Negative when the sequence is shorter than one visible window.
	 */
	public int maxFirstPulse() {
		int lengthPulses = TempoUtil.barsToPulses(sequenceInfo.lengthBars);
		return lengthPulses - visiblePulses;
	}

	/**
	 * Moves back one window, clamped at 0. firstPulse 36 with a window of 48 becomes 0.
	 */
	@Override
	public void previousPage() {
		int n = firstPulse - visiblePulses;
		if (n < 0) {
			n = 0;
		}
		if (n != firstPulse) {
			firstPulse = n;
			notifyListeners();
		}
	}

	/**
	 * Moves forward one window, clamped to maxFirstPulse. Listeners hear only of real changes.
	 */
	@Override
	public void nextPage() {
		int n = firstPulse + visiblePulses;
		if (n > maxFirstPulse()) {
			n = maxFirstPulse();
		}
		if (n != firstPulse) {
			firstPulse = n;
			notifyListeners();
		}
	}

	@Override
	public void zoomIn() {
		// Zooms in down to level 1; zoomOut zooms out up to level 3. Both return to the start.
		if (zoomLevel > 1) {
			zoomLevel--;
			applyZoom();
		}
	}

	@Override
	public void zoomOut() {
		if (zoomLevel < 3) {
			zoomLevel++;
			applyZoom();
		}
	}
}
