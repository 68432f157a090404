/*
 * Runs the pad-mode screen for placing one slot. From here the user can assign the slot to a pad
 * of the active program, bind it to the keyboard, remove it from the program set, or switch the
 * active program. The constructor snapshots the active program into the Data object, and
 * handleMessage routes message codes to the private actions. Each action changes the shared model
 * under its write lock, releases the lock, then schedules a save. The three assignment actions
 * then pop this state and post message 1270. Switching programs keeps this state open, and the
 * stored program is only updated when message 1250 calls refreshCurrentProgram.
 */
package com.miderel.apps.mpa.engine;

import android.os.Message;

import com.miderel.apps.mpa.engine.model.ModelStore;
import com.miderel.apps.mpa.model.program.Program;
import com.miderel.apps.mpa.model.slots.Slot;

public class SlotAssignState extends BaseState {

	private static final long serialVersionUID = 1L;

	private static final String TAG = SlotAssignState.class.getSimpleName();

    /**
     * Holds the fixed slot and a program reference that refreshCurrentProgram can replace; the UI
     * reads both in pad control mode.
     */
    public static class Data extends BaseStateData {
    	
        private static final long serialVersionUID = 1L;

    	@Override public ControlMode getControlMode() {
    		return ControlMode.PADS;
    	}
    	
    	@Override public int getEngineStateCode() {
    		return STATE_SLOT_ASSIGN;
    	}

    	//---- Properties ----
    	final Slot slot;

    	public Slot getSlot() {
    		return slot;
    	}
    	
    	Program currentProgram;

    	public Program getCurrentProgram() {
    		return currentProgram;
    	}

    	//---- Methods ----
		public Data(Slot slot, Program currentProgram) {
			this.slot = slot;
			this.currentProgram = currentProgram;
		}
    }
    
    @Override
	protected boolean isBackOverridden() {
		return true;
	}

	@Override
	protected boolean isKeybOverridden() {
		return true;
	}

	//---- Properties ----
    
    //---- Methods ----
    public SlotAssignState(Engine engine, Slot slot) {
        // fetchActiveProgram has to be static because it runs inside the super() argument, before
        // this instance exists.
        super(engine, new Data(slot, fetchActiveProgram(engine)));
    }
    
    /**
     * The active program is read under the model read lock; the returned reference is the program
     * object held by the program set.
     */
    private static Program fetchActiveProgram(Engine engine) {
    	engine.getEngineModel().lockRead();
    	try {
    		return engine.getEngineModel().getModel().getProgramSet().getActiveProgram();
    	} finally {
    		engine.getEngineModel().unlockRead();
    	}
    }
    
    private void assignSlotToKeyboard() {
		ModelStore engineModel = engine.getEngineModel();
		
		engineModel.lockWrite();
		try {
			// The slot's assignments in the program set are cleared before its id is stored as the
			// keyboard slot, both inside the same write lock.
			engineModel.getModel().getProgramSet().unassignAll(((Data) data()).slot);
			engineModel.getModel().setKeyboardSlotId(((Data) data()).slot.getId());
		} finally {
			engineModel.unlockWrite();
		}
		// Save scheduling, popState and the follow-up message all run after the write lock is
		// released.
		engineModel.scheduleSave();
		
		engine.popState();
		
		engine.postEmptyMessage(1270);
    }
    
    private void switchProgram(int programIndex) {
    	//---- Send change program request to the engine model ----

    	ModelStore engineModel = engine.getEngineModel();
		
		engineModel.lockWrite();
		try {
			engineModel.getModel().getProgramSet().changeActiveProgram(programIndex, engine);
		} finally {
			engineModel.unlockWrite();
		}
		engineModel.scheduleSave();
    }
    
    private void unassignSlot() {
		ModelStore engineModel = engine.getEngineModel();
		
		engineModel.lockWrite();
		try {
			engineModel.getModel().getProgramSet().unassignAll(((Data) data()).slot);
		} finally {
			engineModel.unlockWrite();
		}
		engineModel.scheduleSave();
		
		engine.popState();
		
		engine.postEmptyMessage(1270);
    }

	private void assignSlotToPad(int goalPad) {
        //---- Assign the given slot to the given pad in the current program  ----

    	ModelStore engineModel = engine.getEngineModel();
		
		engineModel.lockWrite();
		try {
			// Assigns into whichever program is active when the message arrives, read under the
			// write lock, not the snapshot kept in Data.currentProgram.
			engineModel.getModel().getProgramSet().getActiveProgram().assign(((Data) data()).slot, goalPad);
		} finally {
			engineModel.unlockWrite();
		}
		engineModel.scheduleSave();
		
		engine.popState();
		
		engine.postEmptyMessage(1270);
    }
	
	private void refreshCurrentProgram() {
		Data data = (Data) data();
		data.currentProgram = fetchActiveProgram(engine);
		
		fireDataUpdate();
	}

	@Override
	public void onLeave() {
		super.onLeave();
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// BaseState gets the first chance at every message; codes not listed here return false so
		// the caller can pass them on.
		if (super.handleMessage(msg))
			return true;
		
		switch (msg.what) {
			case 1010: assignSlotToPad(msg.arg1); break;
			
			case 1060: unassignSlot(); break;
			case 1640: assignSlotToKeyboard(); break;
			
			case 1250: refreshCurrentProgram(); break;
			
			case 1280: switchProgram(msg.arg1); break;
			
			default: return false;
		}
		
		return true;
	}
}
