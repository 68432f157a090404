package com.miderel.apps.mpa.engine;

public class GridState$Data extends StatusData {
    private static final long serialVersionUID = 1;

    /**
     * Always passes the fixed code 20 to StatusData, whatever engine is given.
     */
    public GridState$Data(Engine engine) {
        super(20);
    }

    @Override
    public ControlMode getControlMode() {
        return ControlMode.SETTINGS;
    }
}
