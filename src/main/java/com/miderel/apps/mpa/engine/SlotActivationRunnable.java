/*
 * Updates slot activations in the slot store, then posts empty engine message 1340 from finally.
 * The engine receives that message even when the update throws, and the error is only logged.
 */
package com.miderel.apps.mpa.engine;

import android.util.Log;

final class SlotActivationRunnable implements Runnable {

    final ProgramActivationState state;

    SlotActivationRunnable(ProgramActivationState state) {
        this.state = state;
    }

    @Override
    public void run() {
        try {
            state.engine.getSlotStore().updateActivations();

        } catch (Throwable t) {
            Log.e(ProgramActivationState.TAG, "Error in slot activator", t);

        } finally {
            state.engine.postEmptyMessage(1340);
        }
    }

}
