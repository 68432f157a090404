package com.miderel.apps.mpa.engine;

import com.miderel.apps.mpa.model.program.Program;

public final class ProgramSelectionState$Data extends BaseStateData {
    private static final long serialVersionUID = 1;
    /**
     * Package-visible so that ProgramSelectionState can replace it. It starts as the program that
     * was active when the state was built.
     */
    Program chosenProgram;

    public ProgramSelectionState$Data(Program activeProgram) {
        this.chosenProgram = activeProgram;
    }

    public Program getChosenProgram() {
        return this.chosenProgram;
    }

    @Override
    public ControlMode getControlMode() {
        return ControlMode.PADS;
    }

    @Override
    public int getEngineStateCode() {
        return 7;
    }
}
