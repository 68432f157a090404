/*
 * Delivers the UNKNOWN rendering failure to the stored callback's onRenderingFailed on whichever
 * thread runs this Runnable.
 */
package com.miderel.apps.mpa.ui.views.song;

final class UnknownErrorRunnable implements Runnable {
    final SongModel model;
    final RenderingCallback callback;

    UnknownErrorRunnable(SongModel model, RenderingCallback callback) {
        this.model = model;
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onRenderingFailed(SongModel.RenderingFailure.UNKNOWN);
    }
}
