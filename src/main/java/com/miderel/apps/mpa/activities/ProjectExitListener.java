package com.miderel.apps.mpa.activities;

import android.content.DialogInterface;

final class ProjectExitListener implements DialogInterface.OnClickListener {
    final ProjectActivity activity;

    ProjectExitListener(ProjectActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int id) {
        // The restart result is set before the activity finishes.
        activity.requestRestart();
        activity.finish();
    }
}
