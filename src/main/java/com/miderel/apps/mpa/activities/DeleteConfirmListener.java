package com.miderel.apps.mpa.activities;

import android.content.DialogInterface;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final ProjectActivity activity;

    DeleteConfirmListener(ProjectActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int id) {
        // Confirms the delete dialog: the current project is deleted and the default one becomes active.
        activity.presenter.deleteProject();
    }
}
