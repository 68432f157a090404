/*
 * Settings-mode grid state whose Data is filled from the engine at construction, then refilled and
 * published on message 1750. Message 1120 pushes a SequencePlaybackState through
 * pushStateWithExit. Any message goes to the base state first and is reported unhandled only if
 * neither handles it.
 */
package com.miderel.apps.mpa.engine;

import android.os.Message;

public class GridState extends BaseState {
    public static class Data extends StatusData {
        private static final long serialVersionUID = 1;

        public Data(Engine engine) {
            super(STATE_GRID);
        }

        @Override
        public ControlMode getControlMode() {
            return ControlMode.SETTINGS;
        }
    }

    private static final long serialVersionUID = 1;

    public GridState(Engine engine) {
        super(engine, new Data(engine));
        ((Data) data()).fillFromEngine(engine);
    }

    private void startPlayback() {
        engine.pushStateWithExit(new SequencePlaybackState(engine, false), false, true);
    }

    /**
     * Refreshes the data in place and fires an update so listeners receive the new snapshot.
     */
    private void refresh() {
        ((Data) data()).fillFromEngine(engine);
        fireDataUpdate();
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled;
        if (super.handleMessage(msg)) {
            handled = true;
        } else {
            handled = true;
            switch (msg.what) {
                case 1120:
                    startPlayback();
                    break;
                case 1750:
                    refresh();
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        return handled;
    }
}
