package com.miderel.apps.mpa.engine;

/**
 * Only refreshes the pulse; the body is the same as PlaybackEndRunnable.
 */
final class PlaybackResetRunnable implements Runnable {

    final BaseSequencePlaybackState playbackState;

    PlaybackResetRunnable(BaseSequencePlaybackState playbackState) {
        this.playbackState = playbackState;
    }

    @Override
    public void run() {
        playbackState.updatePulse();
    }
}
