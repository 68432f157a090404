/*
 * Dialog button handler that finishes the sequencer activity on any click; the dialog itself is
 * not dismissed here.
 */
package com.miderel.apps.mpa.activities;

import android.content.DialogInterface;

final class ExitConfirmListener implements DialogInterface.OnClickListener {
    final SequencerActivity activity;

    ExitConfirmListener(SequencerActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int id) {
        activity.finish();
    }
}
