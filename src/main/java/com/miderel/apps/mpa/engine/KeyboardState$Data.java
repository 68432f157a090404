package com.miderel.apps.mpa.engine;

public class KeyboardState$Data extends StatusData {
    private static final long serialVersionUID = 1;

    /**
     * Passes status code 15 to StatusData, and the control mode is keyboard.
     */
    public KeyboardState$Data() {
        super(15);
    }

    @Override
    public ControlMode getControlMode() {
        return ControlMode.KEYBOARD;
    }
}
