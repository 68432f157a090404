/*
 * Maps each pad index to at most one Slot in an array sized by Model.getMaxPads, while one slot
 * may sit on several pads. Deserialization widens arrays saved with fewer pads. Lookups scan the
 * whole array and compare slots with equals.
 */
package com.miderel.apps.mpa.model.program;

import com.miderel.apps.mpa.engine.model.Model;
import com.miderel.apps.mpa.model.slots.Slot;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A "program" of mapping from pads to slots. We assume only one slot per pad.
 * 
 *
 */
public final class Program implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private static final String TAG = Program.class.getSimpleName();

	private String name;
	
	/**
	 * Indexed by zero-based pad number; null means the pad is empty.
	 */
	private Slot[] padMapping = new Slot[Model.getMaxPads()];

	private Program() {
	}
	
	public Program(String name) {
		this();
		this.name = name;
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	    in.defaultReadObject();
		// a program saved with fewer pads gets its mapping padded to the current pad count
		if (padMapping.length < Model.getMaxPads()) {
			Slot[] newPadMapping = new Slot[Model.getMaxPads()];
			System.arraycopy(padMapping, 0, newPadMapping, 0, padMapping.length);
			// Arrays saved with more pads are kept as they are, never cut down.
			padMapping = newPadMapping;
		}
	}

	public final void assign(Slot slot, int pad) {
		// pad must lie inside the array, otherwise the array access throws.
		padMapping[pad] = slot;
	}
	
	public final void clear() {
		for (int i = 0; i < padMapping.length; i++) {
			padMapping[i] = null;
		}
	}

	public List<Slot> getAssignedSlots() {
		List<Slot> result = new ArrayList<Slot>();
		// Results follow pad order and repeat a slot once for each pad it sits on.
		for (Slot slot : padMapping) {
			if (slot != null) {
				result.add(slot);
			}
		}
		return result;
	}

	public final String getName() {
		return name;
	}

	public List<PadAssignment> getPadAssignments(Slot slot) {
		ArrayList<PadAssignment> list = new ArrayList<PadAssignment>();
		int pad = 0;
		for (Slot s : padMapping) {
			// equals is called on the argument, so the slot passed in must not be null; recorded
			// pads are zero-based.
			if (slot.equals(s)) {
				list.add(new PadAssignment(this, pad));
			}
			pad++;
		}
		return list;
	}

	public final Slot getSlotForPad(int pad) {
		return padMapping[pad];
	}

	public final void unassign(Slot slot) {
		for (int p = 0; p < padMapping.length; p++) {
			if (slot.equals(padMapping[p])) {
				padMapping[p] = null;
			}
		}
		
	}

}
