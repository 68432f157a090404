package com.miderel.apps.mpa.ui.views.song;

/**
 * Reports the RENDERING_WAV stage with its percent on whichever thread runs it.
 */
final class RenderingWavRunnable implements Runnable {
    final SongModel model;
    final RenderingCallback callback;
    final int percent;

    RenderingWavRunnable(SongModel model, RenderingCallback callback, int percent) {
        this.model = model;
        this.callback = callback;
        this.percent = percent;
    }

    @Override
    public void run() {
        callback.onRenderingStage(SongModel.RenderingStage.RENDERING_WAV, percent);
    }
}
