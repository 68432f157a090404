package com.miderel.apps.mpa.engine;

public class PadTestState$Data extends StatusData {
    private static final long serialVersionUID = 1;

    /**
     * Passes status code 0, and the control mode comes from StatusData.
     */
    public PadTestState$Data() {
        super(0);
    }
}
