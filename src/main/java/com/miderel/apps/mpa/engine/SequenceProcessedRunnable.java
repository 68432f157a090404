/*
 * Adds one to the prepare state's count of mixed-down sequences and fires a data update;
 * FullSequenceMixdownThread posts one after each non-empty sequence.
 */
package com.miderel.apps.mpa.engine;

final class SequenceProcessedRunnable implements Runnable {

    final FullSequenceMixdownThread prepareThread;

    SequenceProcessedRunnable(FullSequenceMixdownThread prepareThread) {
        this.prepareThread = prepareThread;
    }

    @Override
    public void run() {
        ((FullSequencePrepareState.Data) prepareThread.state.data()).totalSequencesProcessed++;
        prepareThread.state.fireDataUpdate();
    }
}
