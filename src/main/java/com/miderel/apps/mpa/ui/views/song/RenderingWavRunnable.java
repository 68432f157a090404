package com.miderel.apps.mpa.ui.views.song;

/**
 * Reports the RENDERING_WAV stage with its index on whichever thread runs it.
 */
final class RenderingWavRunnable implements Runnable {
    final SongModel model;
    final RenderingCallback callback;
    final int index;

    RenderingWavRunnable(SongModel model, RenderingCallback callback, int index) {
        this.model = model;
        this.callback = callback;
        this.index = index;
    }

    @Override
    public void run() {
        callback.onRenderingStage(SongModel.RenderingStage.RENDERING_WAV, index);
    }
}
