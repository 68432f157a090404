/*
 * Counts the model's non-empty sequences on entry, then starts a mixdown thread that is handed
 * this state, and publishes progress through Data as percentage updates. Message 1060 marks the
 * work canceled in both the published Data and the volatile field. finishPrepare checks that
 * field, skips the reply when it is set, and pops the state either way. Model reads in onEnter and
 * createSongEditorInfo happen under the model read lock.
 */
package com.miderel.apps.mpa.engine;

import android.os.Handler;
import android.os.Message;

import com.miderel.apps.mpa.model.streamer.MixDownProgressListener;
import com.miderel.apps.mpa.model.streamer.Sequence;
import com.miderel.apps.mpa.ui.views.song.SongEditorInfo;

import java.util.List;

public class FullSequencePrepareState extends BaseState implements MixDownProgressListener {
    /**
     * Snapshot sent with each fireDataUpdate; its fields are package-private so the enclosing
     * state writes them directly.
     */
    public static class Data extends BaseStateData {
        private static final long serialVersionUID = 1;
        boolean canceled;
        int totalNonEmptySequences = 0;
        int totalSequencesProcessed = 0;
        /**
         * Percent of the current sequence mixed, from 0 to 100 while cur stays between 0 and
         * total.
         */
        int currentSequenceProgress = 0;

        @Override
        public ControlMode getControlMode() {
            return ControlMode.PADS;
        }

        public final int getCurrentSequenceProgress() {
            return this.currentSequenceProgress;
        }

        @Override
        public int getEngineStateCode() {
            return STATE_FULL_SEQUENCE_PREPARE;
        }

        public final int getTotalNonEmptySequences() {
            return this.totalNonEmptySequences;
        }

        public final int getTotalSequencesProcessed() {
            return this.totalSequencesProcessed;
        }

        public final boolean isCanceled() {
            return this.canceled;
        }
    }

    private static final long serialVersionUID = 1;
    static final String TAG = FullSequencePrepareState.class.getSimpleName();
    Handler handler;
    /**
     * Volatile so that a write from one thread is seen by any other thread that calls
     * finishPrepare.
     */
    volatile boolean canceled = false;

    public FullSequencePrepareState(Engine engine) {
        super(engine, new Data());
    }

    /**
     * Unless canceled, sends the song editor info, built under the read lock; then leaves this
     * state.
     */
    final void finishPrepare() {
        if (!canceled) {
            engine.sendReply(EngineMessages.obtain(2260, 0, createSongEditorInfo()));
        }
        engine.popState();
    }

    /**
     * Builds the info under the read lock; returning inside try still runs the finally, so the
     * lock is released even if generation throws.
     */
    private SongEditorInfo createSongEditorInfo() {
        engine.getEngineModel().lockRead();
        try {
            return engine.getEngineModel().getModel().generateSongEditorInfo(engine);
        } finally {
            engine.getEngineModel().unlockRead();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        if (!super.handleMessage(msg)) {
            switch (msg.what) {
                case 1060:
                    onStateBackDown();
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        return handled;
    }

    @Override
    protected boolean isBackOverridden() {
        return true;
    }

    @Override
    protected boolean isBlocking() {
        return true;
    }

    @Override
    protected boolean isKeybOverridden() {
        return true;
    }

    @Override
    public void onEnter() {
        int totalNonEmptySequences = 0;
        super.onEnter();
        // Counts into a local under the read lock and stores the count only after unlocking, so
        // the lock is held just for the scan.
        engine.getEngineModel().lockRead();
        try {
            for (Sequence sequence : (List<Sequence>) engine.getEngineModel().getModel().getSequences()) {
                if (!sequence.isEmpty()) {
                    totalNonEmptySequences++;
                }
            }
        } finally {
            engine.getEngineModel().unlockRead();
        }
        ((Data) data()).totalNonEmptySequences = totalNonEmptySequences;
        fireDataUpdate();
        // An Android Handler binds to the calling thread's Looper, so onEnter must run on a thread
        // that has one.
        this.handler = new Handler();
        new FullSequenceMixdownThread(this, "Full Prepare").start();
    }

    /**
     * Integer percentage: cur 3 of total 8 gives 300 / 8 = 37. A total of 0 makes the division
     * throw ArithmeticException.
     */
    @Override
    public void onMixDownProgress(Sequence sequence, int cur, int total) {
        ((Data) data()).currentSequenceProgress = (cur * 100) / total;
        fireDataUpdate();
    }

    public void onStateBackDown() {
        ((Data) data()).canceled = true;
        fireDataUpdate();
        this.canceled = true;
    }
}
