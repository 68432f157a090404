/*
 * Captures a finished render's success flag and result file name, so that running it later calls
 * onRendered on the callback with exactly those values, on whichever thread runs it.
 */
package com.miderel.apps.mpa.ui.views.song;

final class DeferredCallbackRunnable implements Runnable {
    final SongModel model;
    final RenderingCallback callback;
    final boolean success;
    final String resultFileName;

    DeferredCallbackRunnable(SongModel model, RenderingCallback callback, boolean success, String resultFileName) {
        this.model = model;
        this.callback = callback;
        this.success = success;
        this.resultFileName = resultFileName;
    }

    @Override
    public void run() {
        this.callback.onRendered(this.success, this.resultFileName);
    }
}
