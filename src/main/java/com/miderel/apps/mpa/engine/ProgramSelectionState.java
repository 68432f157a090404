/*
 * Blocking pad-mode state that shows the active program and changes it on request. Message 1280
 * shifts the active program by msg.arg1 under the model write lock and then schedules a save.
 * Message 1250 reloads the chosen program into Data and publishes it, and 1060 sends pad labels
 * and then pops this state.
 */
package com.miderel.apps.mpa.engine;

import android.os.Message;

import com.miderel.apps.mpa.engine.model.ModelStore;
import com.miderel.apps.mpa.model.program.Program;

public class ProgramSelectionState extends BaseState {
    public static final class Data extends BaseStateData {
        private static final long serialVersionUID = 1;
        /**
         * Starts as the program active at construction and is refreshed in this class only on
         * message 1250, so a change through 1280 shows up only after a later 1250.
         */
        Program chosenProgram;

        public Data(Program activeProgram) {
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
            return STATE_PROGRAM_SELECTION;
        }
    }

    private static final long serialVersionUID = 1;

    public ProgramSelectionState(Engine engine) {
        super(engine, new Data(getActiveProgram(engine)));
    }

    /**
     * Static so the constructor can call it inside the super argument list, before the instance
     * exists; it reads under the read lock.
     */
    private static Program getActiveProgram(Engine engine) {
        engine.getEngineModel().lockRead();
        try {
            return engine.getEngineModel().getModel().getProgramSet().getActiveProgram();
        } finally {
            engine.getEngineModel().unlockRead();
        }
    }

    private void sendPadLabelsAndLeave() {
        // Labels go out before the pop, while this state is still current.
        this.engine.sendPadLabels();
        this.engine.popState();
    }

    private void changeActiveProgram(int offset) {
        ModelStore store = engine.getEngineModel();
        store.lockWrite();
        try {
            store.getModel().getProgramSet().changeActiveProgram(offset, engine);
        } finally {
            store.unlockWrite();
        }
        // Scheduled after the write lock is released, so the save request is not made while the
        // lock is held.
        store.scheduleSave();
    }

    private void refreshChosenProgram() {
        ((Data) data()).chosenProgram = getActiveProgram(this.engine);
        fireDataUpdate();
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        if (!super.handleMessage(msg)) {
            switch (msg.what) {
                case 1060:
                    sendPadLabelsAndLeave();
                    break;
                case 1250:
                    refreshChosenProgram();
                    break;
                case 1280:
                    changeActiveProgram(msg.arg1);
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        return handled;
    }

    @Override
    protected boolean isBackOverridden() {
        return true;
    }

    @Override
    protected boolean isBlocking() {
        return true;
    }
}
