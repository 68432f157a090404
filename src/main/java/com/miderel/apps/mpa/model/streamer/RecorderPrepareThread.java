/*
 * Worker thread behind SequenceRecorder.startPreparing. It reads the tempo and slot list under the
 * model's read lock and mixes the recorder's sequence down into the sequences folder, with the
 * recorder as progress listener. Afterwards it posts RecordingReadyNotifier to the recorder's
 * handler.
 */
package com.miderel.apps.mpa.model.streamer;

import com.miderel.apps.mpa.engine.model.ModelStore;

import java.util.List;

final class RecorderPrepareThread extends Thread {
    final SequenceRecorder recorder;

    RecorderPrepareThread(SequenceRecorder recorder, String name) {
        super(name);
        this.recorder = recorder;
    }

    public void run() {
        String sequenceFolder = recorder.engine.getSequencesDirectory();
        ModelStore modelStore = recorder.engine.getEngineModel();
        // The read lock is held for the whole mix-down, not just the two reads. If mixDown throws,
        // the lock is still released but readiness is never posted.
        modelStore.lockRead();
        try {
            float bpm = modelStore.getModel().getBpm();
            List slots = modelStore.getModel().getSlotList();
            recorder.sequence.mixDown(sequenceFolder, bpm, recorder.withMetronome, recorder.countIn, recorder.engine.getSlotStore().getMetronome(), slots, recorder,
                recorder.listenerHandler);
        } finally {
            modelStore.unlockRead();
        }
        recorder.listenerHandler.post(new RecordingReadyNotifier(this));
    }
}
