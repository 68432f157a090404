package com.miderel.apps.mpa.engine;

/**
 * Pads control mode, reporting state code 6.
 */
public class ProgramActivationState$Data extends BaseStateData {
    private static final long serialVersionUID = 1;

    @Override
    public ControlMode getControlMode() {
        return ControlMode.PADS;
    }

    @Override
    public int getEngineStateCode() {
        return 6;
    }
}
