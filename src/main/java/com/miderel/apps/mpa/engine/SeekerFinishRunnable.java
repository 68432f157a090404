/*
 * Ends a sample scan. It waits up to one second for the seeker thread and then clears it. It
 * stores a copy of the seeker's file list as the audio files, clears the scanning flag, notifies
 * observers and saves to the model.
 */
package com.miderel.apps.mpa.engine;

import android.util.Log;

final class SeekerFinishRunnable implements Runnable {

    final SampleListState state;

    SeekerFinishRunnable(SampleListState state) {
        this.state = state;
    }

    @Override
    public void run() {
        try {
            state.seekerThread.join(1000);
            if (state.seekerThread.isAlive()) {
                Log.w(SampleListState.TAG, "Seeker thread still alive");
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // Cleared even if the thread is still alive after the timeout; that case only logs a
        // warning.
        state.seekerThread = null;

        ((SampleListState.Data) state.data()).scanning = false;
        ((SampleListState.Data) state.data()).audioFiles = state.seeker.getFiles().copy();
        // The file list was copied above, before the seeker reference is dropped.
        state.seeker = null;
        state.fireDataUpdate();
        state.saveToModel();

    }
}
