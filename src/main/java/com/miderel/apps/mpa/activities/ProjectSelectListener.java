/*
 * Maps a clicked item index to an entry in names and passes that project name to the presenter;
 * names must match the dialog's item order.
 */
package com.miderel.apps.mpa.activities;

import android.content.DialogInterface;

final class ProjectSelectListener implements DialogInterface.OnClickListener {
    final ProjectActivity activity;
    final String[] names;

    ProjectSelectListener(ProjectActivity activity, String[] names) {
        this.activity = activity;
        this.names = names;
    }

    public void onClick(DialogInterface dialog, int item) {
        activity.presenter.onProjectSelected(names[item]);
    }
}
