/*
 * Receives mix-down progress as a count done out of a total.
 */
package com.miderel.apps.mpa.model.streamer;

public interface MixDownProgressListener {
    void onMixDownProgress(Sequence sequence, int current, int total);
}
