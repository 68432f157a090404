package com.miderel.apps.mpa.engine;

/**
 * Settings control mode, reporting state code 1.
 */
public final class ModeSelectionState$Data extends BaseStateData {
    private static final long serialVersionUID = 1;

    @Override
    public ControlMode getControlMode() {
        return ControlMode.SETTINGS;
    }

    @Override
    public int getEngineStateCode() {
        return 1;
    }
}
