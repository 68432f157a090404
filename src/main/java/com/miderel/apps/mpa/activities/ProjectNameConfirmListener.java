/*
 * When a dialog button is clicked, passes the text typed into the input field, together with the
 * fixed duplicate flag, to the presenter's onRenameOrDuplicate.
 */
package com.miderel.apps.mpa.activities;

import android.content.DialogInterface;
import android.widget.EditText;

final class ProjectNameConfirmListener implements DialogInterface.OnClickListener {
    final ProjectActivity activity;
    final EditText input;
    /**
     * Set at construction and passed to onRenameOrDuplicate unchanged.
     */
    final boolean duplicate;

    ProjectNameConfirmListener(ProjectActivity activity, EditText input, boolean duplicate) {
        this.activity = activity;
        this.input = input;
        this.duplicate = duplicate;
    }

    public void onClick(DialogInterface dialog, int id) {
        // The text is read at click time, not at construction.
        activity.presenter.onRenameOrDuplicate(input.getText().toString(), duplicate);
    }
}
