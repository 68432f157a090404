/*
 * Dialog button handler that cancels the dialog on click, leaving the project activity and its
 * presenter untouched.
 */
package com.miderel.apps.mpa.activities;

import android.content.DialogInterface;

final class ProjectDialogCancelListener implements DialogInterface.OnClickListener {
    final ProjectActivity activity;

    ProjectDialogCancelListener(ProjectActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
