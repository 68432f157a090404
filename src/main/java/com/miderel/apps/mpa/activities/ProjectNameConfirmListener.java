package com.miderel.apps.mpa.activities;

import android.content.DialogInterface;
import android.widget.EditText;

final class ProjectNameConfirmListener implements DialogInterface.OnClickListener {
    final ProjectActivity activity;
    final EditText input;
    /**
     * Set at construction and passed to onRenameOrDuplicate unchanged.
     */
    final boolean flag;

    ProjectNameConfirmListener(ProjectActivity activity, EditText input, boolean flag) {
        this.activity = activity;
        this.input = input;
        this.flag = flag;
    }

    public void onClick(DialogInterface dialog, int id) {
        // The text is passed as typed, with no trimming or empty check.
        activity.projectManager.onRenameOrDuplicate(input.getText().toString(), flag);
    }
}
