/*
 * Dialog button handler that cancels the dialog on click without starting any export.
 */
package com.miderel.apps.mpa.activities;

import android.content.DialogInterface;

final class ExportCancelListener implements DialogInterface.OnClickListener {
    final ProjectActivity activity;

    ExportCancelListener(ProjectActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
