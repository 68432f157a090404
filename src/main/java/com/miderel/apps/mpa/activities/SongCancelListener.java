/*
 * Dialog button handler that cancels its dialog on click, whichever button id is passed.
 */
package com.miderel.apps.mpa.activities;

import android.content.DialogInterface;

final class SongCancelListener implements DialogInterface.OnClickListener {
    final SongActivity activity;

    SongCancelListener(SongActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
