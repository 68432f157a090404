/*
 * Mixes down each non-empty sequence of the model on a background thread while holding the model
 * read lock. After each mixed sequence it posts a progress runnable to the state's handler, and at
 * the end it posts a done runnable that calls finishPrepare. The canceled flag is checked only
 * between sequences, so a cancel lets the current mixdown finish first. A throwable is logged,
 * marks the state as canceled and still leads to a done runnable.
 */
package com.miderel.apps.mpa.engine;

import android.util.Log;

import com.miderel.apps.mpa.engine.model.Model;
import com.miderel.apps.mpa.model.streamer.Sequence;

import java.util.List;

final class FullSequenceMixdownThread extends Thread {

    final FullSequencePrepareState state;


    FullSequenceMixdownThread(FullSequencePrepareState state, String name) {
        super(name);
        this.state = state;
    }

    @Override
    public void run() {
        try {
            Model model = state.engine.getEngineModel().getModel();
            state.engine.getEngineModel().lockRead();
            try {
                for (Sequence sequence : (List<Sequence>) model.getSequences()) {
                    if (!sequence.isEmpty()) {
                        sequence.mixDown(
                                state.engine.getSequencesDirectory(),
                                model.getBpm(),
                                false,
                                false,
                                null,
                                model.getSlotList(),
                                state,
                                state.handler);

                        // Posted only for non-empty sequences, so the processed count tracks mixed
                        // sequences rather than every sequence in the list.
                        state.handler.post(new SequenceProcessedRunnable(this));
                    }
                    if (state.canceled) {
                        break;
                    }
                }

                // Posted even after a cancel; a throwable escaping the loop posts it as a cancel.
                state.handler.post(new PrepareDoneRunnable(this));

            } finally {
                // Released in finally so a failing mixdown cannot leave the read lock held.
                state.engine.getEngineModel().unlockRead();
            }

        } catch (Throwable t) {
            Log.e(FullSequencePrepareState.TAG, "Error in the prepare thread", t);
            // Set before posting so finishPrepare sees this run as canceled.
            state.canceled = true;
            state.handler.post(new PrepareDoneRunnable(this));
        }
    }
}
