/*
 * Delivers the CANCELED rendering failure to the stored callback's onRenderingFailed on whichever
 * thread runs this Runnable.
 */
package com.miderel.apps.mpa.ui.views.song;

final class CanceledRunnable implements Runnable {
    final SongModel model;
    final RenderingCallback callback;

    CanceledRunnable(SongModel model, RenderingCallback callback) {
        this.model = model;
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onRenderingFailed(SongModel.RenderingFailure.CANCELED);
    }
}
