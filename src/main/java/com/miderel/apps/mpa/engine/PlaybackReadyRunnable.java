/*
 * Hands control back from the mixdown thread by starting streaming on the playback state, whose
 * streamer is already set.
 */
package com.miderel.apps.mpa.engine;

final class PlaybackReadyRunnable implements Runnable {

    final PlaybackMixdownThread mixdownThread;

    PlaybackReadyRunnable(PlaybackMixdownThread mixdownThread) {
        this.mixdownThread = mixdownThread;
    }

    @Override
    public void run() {
        mixdownThread.playbackState.startStreaming();
    }
}
