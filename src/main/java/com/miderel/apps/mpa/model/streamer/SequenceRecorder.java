/*
 * Drives a recording session for one track of a sequence. startPreparing mixes the sequence down
 * on a background thread, reporting progress and then readiness on the listener handler.
 * startStreamer then plays the mix, and recordNote or recordNoteAt add note events at the
 * streamer's current pulse. When the streamer ends it reports back here; the streamer is released
 * and the listener is told recording is complete.
 */
package com.miderel.apps.mpa.model.streamer;

import android.os.Handler;

import com.miderel.apps.mpa.engine.Engine;
import com.miderel.apps.mpa.engine.model.ModelStore;

import java.util.List;

public final class SequenceRecorder implements MixDownProgressListener, AudioStreamerListener {
    private static final String TAG = SequenceRecorder.class.getSimpleName();
    
    /**
     * Null until startStreamer and again after stopStreamer; notes are ignored while it is null.
     */
    private AudioStreamer streamer = null;
    
    private final int sequenceIndex;
    private final int trackIndex;
    final boolean countIn;
    final boolean withMetronome;
    
    final Engine engine;
    final Sequence sequence;
    /**
     * Package-visible so RecordingReadyNotifier reads it when it runs, and a listener set
     * meanwhile still gets the ready call.
     */
    SequenceRecorderListener listener;
    final Handler listenerHandler;

    public SequenceRecorder(Engine engine, Sequence sequence, int sequenceIndex, int trackIndex, boolean countIn,
            boolean withMetronome, SequenceRecorderListener listener, Handler listenerHandler) {
        this.engine = engine;
        this.sequence = sequence;
        this.sequenceIndex = sequenceIndex;
        this.trackIndex = trackIndex;
        this.countIn = countIn;
        this.withMetronome = withMetronome;
        this.listener = listener;
        if(listenerHandler != null) {
            this.listenerHandler = listenerHandler;
        } else {
            // Handler() binds to the constructing thread's Looper, so without a handler the
            // recorder must be built on a thread that has one.
            this.listenerHandler = new Handler();
        }
    }
    
    public synchronized void startPreparing() {
        // Returns at once; the thread does the mix-down and posts readiness.
        Thread prepareThread = new RecorderPrepareThread(this, "SequenceRecorder prepare");
        prepareThread.start();
    }
    
    public void recordNote(long slotId) {
        recordNoteAt(slotId, -1);
    }

    public synchronized void recordNoteAt(long slotId, int note) {
        if(streamer != null) {
            // The streamer's pulse is rounded and, with count-in, one bar (96 pulses) is taken
            // off. So 100.4 becomes 4, and any note during the count-in is clamped to 0.
            int curPositionPulses = (int)Math.round(streamer.getPosition());
            if(countIn) {
                curPositionPulses -= TempoUtil.barsToPulses(1);
            }
            if(curPositionPulses < 0) {
                curPositionPulses = 0;
            }
            // Events are stored with length 0.
            sequence.addTrackEvent(trackIndex, new TrackEvent(curPositionPulses, TrackEvent.TYPE_NOTE, slotId, 0, note));
        }
    }
    
    public synchronized void setListener(SequenceRecorderListener listener) {
        this.listener = listener;
    }

    public synchronized void startStreamer() {
        ModelStore modelStore = engine.getEngineModel();
        modelStore.lockRead();
        try {
            float bpm = modelStore.getModel().getBpm();
            List slots = modelStore.getModel().getSlotList();
            // Only the model reads are under the read lock; streamer.start runs after the lock is
            // released.
            streamer = sequence.createStreamer(engine.getSequencesDirectory(), engine.getTrackPool(), slots, bpm, this, withMetronome);
        } finally {
            modelStore.unlockRead();
        }
        streamer.start();
    }
    
    public synchronized void stopStreamer() {
        if(streamer != null) {
            // The streamer is released and dropped, so later notes are ignored.
            streamer.release();
            streamer = null;
        }
    }
    
    public synchronized void stopRecording() {
        // No completion callback is sent on this path.
        stopStreamer();
    }
    
    public Sequence getSequence() {
        return sequence;
    }
    
    public Track getTrack() {
        return sequence.getTrack(trackIndex);
    }
    
    public int getSequenceIndex() {
        return sequenceIndex;
    }
    
    public int getTrackIndex() {
        return trackIndex;
    }
    
    @Override
    public Handler getStreamerListenerHandler() {
        return listenerHandler;
    }
    
    @Override
    public void onMixDownProgress(Sequence sequence, int current, int total) {
        if(listener != null) {
            // 3 of 12 gives 25.0; with float division a total of 0 yields infinity or NaN rather
            // than an exception.
            listener.onRecordingPrepareProgress(this, (float) current / total * 100f);
        }
    }
    
    @Override
    public void onStreamerFinished(AudioStreamer streamer) {
        // Runs on the listener handler via FinishedNotifier; the streamer is released before
        // completion is reported.
        stopStreamer();
        if(listener != null) {
            listener.onRecordingComplete(this);
        }
    }
}
