/*
 * Dialog button handler that finishes the sequencer activity on any click, ignoring the dialog and
 * the button index.
 */
package com.miderel.apps.mpa.activities;

import android.content.DialogInterface;

final class EngineErrorExitListener implements DialogInterface.OnClickListener {
    final SequencerActivity activity;

    EngineErrorExitListener(SequencerActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }

}
