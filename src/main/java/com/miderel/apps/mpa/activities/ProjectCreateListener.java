package com.miderel.apps.mpa.activities;

import android.content.DialogInterface;

final class ProjectCreateListener implements DialogInterface.OnClickListener {
    final ProjectActivity activity;

    ProjectCreateListener(ProjectActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int id) {
        // Starts a new project with no confirmation step here.
        activity.projectManager.newProject();
    }
}
