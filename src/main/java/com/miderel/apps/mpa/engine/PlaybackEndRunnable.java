package com.miderel.apps.mpa.engine;

/**
 * Only refreshes the pulse; the body is the same as PlaybackResetRunnable.
 */
final class PlaybackEndRunnable implements Runnable {

    final BaseSequencePlaybackState playbackState;

    PlaybackEndRunnable(BaseSequencePlaybackState playbackState) {
        this.playbackState = playbackState;
    }

    @Override
    public void run() {
        playbackState.updatePulse();
    }
}
