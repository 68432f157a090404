/*
 * Blocking pad-mode state that, on entry, starts a thread named "Slot activator" running
 * SlotActivationRunnable with this state, and pops itself when message 1340 arrives. Other
 * messages go to the base state.
 */
package com.miderel.apps.mpa.engine;

import android.os.Message;

public class ProgramActivationState extends BaseState {
    public static class Data extends BaseStateData {
        private static final long serialVersionUID = 1;

        @Override
        public ControlMode getControlMode() {
            return ControlMode.PADS;
        }

        @Override
        public int getEngineStateCode() {
            return STATE_PROGRAM_ACTIVATION;
        }
    }

    private static final long serialVersionUID = 1;
    static final String TAG = ProgramActivationState.class.getSimpleName();

    public ProgramActivationState(Engine engine) {
        super(engine, new Data());
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        if (!super.handleMessage(msg)) {
            switch (msg.what) {
                case 1340:
                    engine.popState();
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        return handled;
    }

    @Override
    protected boolean isBlocking() {
        return true;
    }

    @Override
    public void onEnter() {
        super.onEnter();
        // The runnable works off the calling thread; this state stays on the stack until message
        // 1340 pops it.
        new Thread(new SlotActivationRunnable(this), "Slot activator").start();
    }

    @Override
    public void onLeave() {
        super.onLeave();
    }
}
