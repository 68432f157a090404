package com.miderel.apps.mpa.engine;

/**
 * Progress snapshot for the full prepare. All counts start at zero, and currentSequenceProgress is
 * a percent from 0 to 100.
 */
public class FullSequencePrepareState$Data extends BaseStateData {
    private static final long serialVersionUID = 1;
    boolean canceled;
    int totalNonEmptySequences = 0;
    int totalSequencesProcessed = 0;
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
        return 19;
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
