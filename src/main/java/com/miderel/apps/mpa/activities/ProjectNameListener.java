/*
 * Reads the input field's current text at click time and passes it to the presenter's
 * createProject, with no trimming or empty check here.
 */
package com.miderel.apps.mpa.activities;

import android.content.DialogInterface;
import android.widget.EditText;

final class ProjectNameListener implements DialogInterface.OnClickListener {
    final ProjectActivity activity;
    final EditText input;

    ProjectNameListener(ProjectActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    public void onClick(DialogInterface dialog, int id) {
        activity.presenter.createProject(input.getText().toString());
    }
}
