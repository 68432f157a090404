/*
 * Blocks until the sample library's loading future completes, then posts engine message 1680 from
 * finally. The engine gets that message even when loading fails or the wait is interrupted.
 */
package com.miderel.apps.mpa.engine;

import android.util.Log;

final class SampleLoadWaitThread extends Thread {

    final SampleLibraryState state;

    SampleLoadWaitThread(SampleLibraryState state, String name) {
        super(name);
        this.state = state;
    }

    @Override
    public void run() {
        try {
            state.loadingFuture.get();

        } catch (Throwable t) {
            Log.e(SampleLibraryState.TAG, "Failed to wait for the loading future to finish: " + t);

        } finally {
            state.engine.postMessage(EngineMessages.obtain(1680, 0));
        }
    }

}
