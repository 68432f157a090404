/*
 * Dialog button handler that asks the project activity to show its export dialog, whichever button
 * was clicked.
 */
package com.miderel.apps.mpa.activities;

import android.content.DialogInterface;

final class ExportDialogListener implements DialogInterface.OnClickListener {
    final ProjectActivity activity;

    ExportDialogListener(ProjectActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.showExportDialog();
    }
}
