package com.miderel.apps.mpa.engine;

import android.os.Message;

/**
 * Data is filled from the engine at construction, and message 1750 refills it and publishes it
 * again.
 */
public class GridState extends BaseState {
    private static final long serialVersionUID = 1;

    public GridState(Engine engine) {
        super(engine, new GridState$Data(engine));
        ((GridState$Data) data()).fillFromEngine(engine);
    }

    private void openKeyboardIfAllowed() {
        engine.pushStateWithExit(new SequencePlaybackState(engine, false), false, true);
    }

    private void openSampleDeckIfAllowed() {
        ((GridState$Data) data()).fillFromEngine(engine);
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
                    openKeyboardIfAllowed();
                    break;
                case 1750:
                    openSampleDeckIfAllowed();
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        return handled;
    }
}
