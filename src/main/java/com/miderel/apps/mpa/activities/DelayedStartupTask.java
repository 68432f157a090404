/*
 * Runnable that hides the soft keyboard from the sequencer activity's root view window, using the
 * input method service fetched through the engine's context.
 */
package com.miderel.apps.mpa.activities;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

final class DelayedStartupTask implements Runnable {

    final SequencerActivity activity;

    DelayedStartupTask(SequencerActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // Any failure, such as a null service or view, is swallowed, so run never throws.
        try {
            final InputMethodManager imm = (InputMethodManager) activity.engine.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getRootView().getWindowToken(), 0);
        } catch (Throwable t) {
            // too bad
        }
    }

}
