package com.miderel.apps.mpa.model;

/**
 * A playable sample.
 *
 */
public interface PlayableSample {

    /**
     * Returns the underlying tracks to the pool; Sample calls stop() first.
     */
    void release();

    void setSpeed(float speed);

    void setVolume(float volL, float volR);

    /**
     * Stops the current playback (if any) and then starts it again from the beginning.
     */
    void restart();

    void stop();
}
