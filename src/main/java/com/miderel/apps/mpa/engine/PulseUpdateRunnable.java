package com.miderel.apps.mpa.engine;

/**
 * Only refreshes the pulse; updatePulse posts the next one.
 */
final class PulseUpdateRunnable implements Runnable {

    final BaseSequencePlaybackState playbackState;

    PulseUpdateRunnable(BaseSequencePlaybackState playbackState) {
        this.playbackState = playbackState;
    }

    @Override
    public void run() {
        playbackState.updatePulse();
    }
}
