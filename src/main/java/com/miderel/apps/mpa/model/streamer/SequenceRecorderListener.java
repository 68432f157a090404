/*
 * Callbacks for a recorder's preparation progress (0 to 100 percent), its readiness and its
 * completion.
 */
package com.miderel.apps.mpa.model.streamer;

public interface SequenceRecorderListener {
    void onRecordingComplete(SequenceRecorder recorder);
    void onRecordingPrepareProgress(SequenceRecorder recorder, float percent);
    void onRecordingReady(SequenceRecorder recorder);
}
