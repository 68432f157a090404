/*
 * Holds the ordered programs, named by letter from A, and tracks the active one. A switch by
 * offset wraps around the list, then goes through the program overload. That overload accepts only
 * programs already in the list and posts an engine message carrying the new program. Slot queries
 * run over every program.
 */
package com.miderel.apps.mpa.model.program;

import android.util.Log;

import com.miderel.apps.mpa.engine.Engine;
import com.miderel.apps.mpa.engine.EngineMessages;
import com.miderel.apps.mpa.engine.model.Model;
import com.miderel.apps.mpa.model.slots.Slot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects programs and keeps the active program switcher.
 * 
 */
public final class ProgramSet implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private static final String TAG = ProgramSet.class.getSimpleName();
	
	private final List<Program> programs = new ArrayList<Program>(Model.TOTAL_PROGRAMS);
	
	private Program activeProgram;

	public ProgramSet() {
		for (int i = 0; i < Model.TOTAL_PROGRAMS; i++) {
			// Names follow the index, so index 0 is "A" and index 3 is "D".
			programs.add(new Program("" + (char)('A' + i)));
		}
		activeProgram = programs.get(0);
	}

	
	public void addProgram() {
		int pcount = programs.size();
		// The name continues the letters from the current count; with 4 programs the new one is
		// "E".
		programs.add(new Program("" + (char)('A' + pcount)));
	}
	
	/**
	 * Switches active program
	 */
	public final void changeActiveProgram(int offset, Engine engine) {
		
		if (activeProgram == null) {
			Log.w(TAG, "Active program is null, change request ignored");
			return;
		}
		
		// With 4 programs, index 3 plus 1 wraps to 4 % 4 = 0, and index 0 minus 1 gives -1 + 4 =
		// 3.
		int activeIndex = programs.indexOf(activeProgram) + offset;
		if (activeIndex < 0) {
			activeIndex += programs.size();
		} else {
			activeIndex = activeIndex % programs.size();
		}
		
		changeActiveProgram(programs.get(activeIndex), engine);
	}


	public final void changeActiveProgram(Program program, Engine engine) {
		
		if (!programs.contains(program)) {
			Log.w(TAG, "Program not in set: " + program);
		} else {
			activeProgram = program;
			engine.postMessage(EngineMessages.obtain(1250, 0, program));
		}
	}


	public final Program getActiveProgram() {
		return activeProgram;
	}

	public String getAssignmentInfo(Slot slot) {
		List<PadAssignment> assignments = new ArrayList<PadAssignment>();
		for (Program program : programs) {
			assignments.addAll(program.getPadAssignments(slot));
		}
		
		String result;
		
		if (assignments.isEmpty()) {
			result = "Not assigned";
		
		} else if (assignments.size() == 1) {
			PadAssignment pa = assignments.get(0);
			// Pads are shown one-based, so pad index 0 reads as "pad 1".
			result = "Assigned to prg " + pa.getProgram().getName() + " pad " + (pa.getPad() + 1);
		
		} else {
			// A slot on two pads of program B reads "Assigned to 2 pads in prg B"; one spread over
			// B and C reads "Assigned to 2 programs".
			Set<Program> programsWithSample = new HashSet<Program>();
			for (PadAssignment pa : assignments) {
				programsWithSample.add(pa.getProgram());
			}
			
			if (programsWithSample.size() == 1) {
				result = "Assigned to " + assignments.size() + " pads in prg " + assignments.get(0).getProgram().getName();
			} else {
				result = "Assigned to " + programsWithSample.size() + " programs";
			}
		}
		
		return result;
	}

	public final List<Program> getPrograms() {
		return programs;
	}

	public void unassignAll(Slot slot) {
		for (Program p : programs) {
			p.unassign(slot);
		}
	}

}
