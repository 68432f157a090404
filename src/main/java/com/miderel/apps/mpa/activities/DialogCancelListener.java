/*
 * Dialog button handler that cancels the dialog it belongs to, whichever button id it receives.
 */
package com.miderel.apps.mpa.activities;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnClickListener {
    final ProjectActivity activity;

    DialogCancelListener(ProjectActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
