package com.miderel.apps.mpa.engine;

/**
 * Same keyboard control mode as KeyboardState$Data, but this class reports state code 16.
 */
public final class KeyboardSequencePlaybackState$Data extends BaseSequencePlaybackState.Data {
    private static final long serialVersionUID = 1;

    @Override
    public ControlMode getControlMode() {
        return ControlMode.KEYBOARD;
    }

    @Override
    public int getEngineStateCode() {
        return 16;
    }
}
