/*
 * Dialog key handler that finishes the sequencer activity on any key event, down or up, whatever
 * the key code.
 */
package com.miderel.apps.mpa.activities;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class EngineErrorKeyListener implements DialogInterface.OnKeyListener {
    final SequencerActivity activity;

    EngineErrorKeyListener(SequencerActivity activity) {
        this.activity = activity;
    }

    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        activity.finish();
        // Returning true consumes the event.
        return true;
    }
}
