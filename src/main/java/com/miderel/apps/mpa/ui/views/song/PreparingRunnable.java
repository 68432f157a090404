/*
 * Reports the PREPARING stage to the stored callback on whichever thread runs this Runnable,
 * passing -1 in place of a percent.
 */
package com.miderel.apps.mpa.ui.views.song;

final class PreparingRunnable implements Runnable {
    final SongModel model;
    final RenderingCallback callback;

    PreparingRunnable(SongModel model, RenderingCallback callback) {
        this.model = model;
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onRenderingStage(SongModel.RenderingStage.PREPARING, -1);
    }
}
