/*
 * Holds the transport and project status shown in pad control mode. It covers the active track,
 * sequence and program, tempo, roll, quantization, swing, project name and playback position.
 * fillFromEngine copies every value except the position from the model under one read lock, so
 * they come from the same model state. The position is set separately through setPositionPulses.
 * Unlike the state-specific data classes, the state code is supplied by the constructor instead of
 * being fixed.
 */
package com.miderel.apps.mpa.engine;

import com.miderel.apps.mpa.engine.model.Model;
import com.miderel.apps.mpa.engine.model.ModelStore;

public class StatusData extends BaseStateData {
	
	private static final long serialVersionUID = 1L;

	private final int engineStateCode;

    //---- Properties ----
	private int activeTrackIndex = -1;
	public final int getActiveTrackIndex() {
    	return activeTrackIndex;
    }

	private int activeSequenceIndex = -1;
	public final int getActiveSequenceIndex() {
    	return activeSequenceIndex;
    }

	private String activeTrackName;
	public final String getActiveTrackName() {
    	return activeTrackName;
    }
	
	private String activeSequenceName;
	public final String getActiveSequenceName() {
    	return activeSequenceName;
    }

	private String activeProgramName;
	public final String getActiveProgramName() {
    	return activeProgramName;
    }
	
	private float bpm;
	public final float getBpm() {
    	return bpm;
    }

	private int positionPulses = 0;
	public final int getPositionPulses() {
    	return positionPulses;
    }
	public final void setPositionPulses(int positionPulses) {
    	// Negative positions clamp to zero; for example, -96 is stored as 0.
    	this.positionPulses = positionPulses < 0 ? 0 : positionPulses;
    }

	private int roll;
	public final int getRoll() {
    	return roll;
    }

	private int quantization;
	public final int getQuantization() {
    	return quantization;
    }

	private String projectName;
	public String getProjectName() {
    	return projectName;
    }

	private float swing;
	public float getSwing() {
    	return swing;
    }

    //---- Public methods ----

	public StatusData(int engineStateCode) {
        this.engineStateCode = engineStateCode;
    }
    
    public void fillFromEngine(Engine engine) {
    	//Fetch the status values from the model under the read lock
		final ModelStore engineModel = engine.getEngineModel();
    	// The Model reference is taken before locking, but every read from it happens inside the
    	// lock.
    	final Model model = engineModel.getModel();

        engineModel.lockRead();
        try {
        	activeTrackIndex = model.getActiveSequence().getActiveTrackIndex();
        	activeSequenceIndex = model.getActiveSequenceIndex();
        	activeTrackName = model.getActiveSequence().getActiveTrackInfo().getName();
        	activeSequenceName = model.getActiveSequence().getName();
        	activeProgramName = model.getProgramSet().getActiveProgram().getName();
        	bpm = model.getBpm();
        	roll = model.getRoll();
        	quantization = model.getQuantization();
        	// A null project name is reported as "<default>".
        	projectName = model.getProjectName() == null ? "<default>" : model.getProjectName();
        	swing = model.getSwing();
        } finally {
        	engineModel.unlockRead();
        }
    }

	@Override public final int getEngineStateCode() {
		return engineStateCode;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override public ControlMode getControlMode() {
	    return ControlMode.PADS;
	}
}
