/*
 * Prepares playback of the model's active sequence on a background thread. Under the model read
 * lock, it records the active sequence and index, mixes the sequence down, builds a streamer and
 * posts a ready runnable to the playback handler. If the exited flag was set during mixdown, it
 * returns without a streamer or a ready post. A throwable is only logged, so no ready runnable
 * follows a failure.
 */
package com.miderel.apps.mpa.engine;

import android.util.Log;

import com.miderel.apps.mpa.engine.model.Model;
import com.miderel.apps.mpa.engine.model.ModelStore;

final class PlaybackMixdownThread extends Thread {

    final BaseSequencePlaybackState playbackState;

    PlaybackMixdownThread(BaseSequencePlaybackState playbackState, String name) {
        super(name);
        this.playbackState = playbackState;
    }

    @Override
    public void run() {
        ModelStore modelStore = playbackState.engine.getEngineModel();
        modelStore.lockRead();
        try {
            Model model = modelStore.getModel();
            // The sequence and its index are read within one lock hold, so they refer to the same
            // model state.
            playbackState.sequence = model.getActiveSequence();
            playbackState.sequenceIndex = model.getActiveSequenceIndex();
            playbackState.sequence.mixDown(
                    playbackState.engine.getSequencesDirectory(),
                    model.getBpm(),
                    false,
                    false,
                    null, model.getSlotList(),
                    playbackState,
                    playbackState.handler);

            // This early return still passes through finally, so the read lock is released.
            if (playbackState.exited) {
                return;
            }

            playbackState.streamer = playbackState.sequence.createStreamer(
                    playbackState.engine.getSequencesDirectory(),
                    playbackState.engine.getTrackPool(),
                    model.getSlotList(),
                    model.getBpm(),
                    playbackState,
                    false);

            // Readiness is posted only after the streamer exists, so startStreaming
            // runs on the handler's thread with it set.
            playbackState.handler.post(new PlaybackReadyRunnable(this));

        } catch (Throwable t) {
            Log.e(BaseSequencePlaybackState.TAG, "ERROR", t);

        } finally {
            // Runs on every path, including the exit return and errors.
            modelStore.unlockRead();
        }
    }

}
