/*
 * Dialog button handler that cancels the dialog on click, leaving the sequencer activity running.
 */
package com.miderel.apps.mpa.activities;

import android.content.DialogInterface;

final class ExitCancelListener implements DialogInterface.OnClickListener {
    final SequencerActivity activity;

    ExitCancelListener(SequencerActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
