/*
 * Sets the playback state's exited flag; PlaybackMixdownThread checks this flag after mixdown and
 * then skips creating a streamer.
 */
package com.miderel.apps.mpa.engine;

final class MarkExitedRunnable implements Runnable {

    final BaseSequencePlaybackState playbackState;

    MarkExitedRunnable(BaseSequencePlaybackState playbackState) {
        this.playbackState = playbackState;
    }

    @Override
    public void run() {
        playbackState.exited = true;
    }
}
