/*
 * Carries one encoder percent from an Mp3EncodingListener and, when run, reports it as the
 * ENCODING_MP3 stage through that listener's callback.
 */
package com.miderel.apps.mpa.ui.views.song;

final class Mp3ProgressRunnable implements Runnable {
    final Mp3EncodingListener listener;
    final int progress;

    Mp3ProgressRunnable(Mp3EncodingListener listener, int progress) {
        this.listener = listener;
        this.progress = progress;
    }

    @Override
    public void run() {
        listener.callback.onRenderingStage(SongModel.RenderingStage.ENCODING_MP3, progress);
    }
}
