/*
 * Confirms an export by reading the sequence and the repeat count from two spinners, then either
 * starts the export through the project activity or shows a toast when the sequence is not ready.
 */
package com.miderel.apps.mpa.activities;

import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.Toast;

import com.miderel.apps.mpa.project.SequenceInfo;

final class ExportConfirmListener implements DialogInterface.OnClickListener {
    final ProjectActivity activity;
    final Spinner sequenceSpinner;
    final Spinner repeatSpinner;

    ExportConfirmListener(ProjectActivity activity, Spinner sequenceSpinner, Spinner repeatSpinner) {
        this.activity = activity;
        this.sequenceSpinner = sequenceSpinner;
        this.repeatSpinner = repeatSpinner;
    }

    public void onClick(DialogInterface dialog, int which) {
        final SequenceInfo sequence = (SequenceInfo) sequenceSpinner.getSelectedItem();
        final String repeatsStr = (String) repeatSpinner.getSelectedItem();
        // Parsing runs before the null check, so a non-numeric or null repeat item throws
        // NumberFormatException even when no sequence is selected.
        final int repeats = Integer.parseInt(repeatsStr);
        // With no sequence selected, the click does nothing.
        if (sequence != null) {
            if (sequence.isReadyForExport()) {
                activity.exportSequence(sequence, repeats);
                dialog.dismiss();
            } else {
                Toast.makeText(activity,
                        "The selected sequence is not ready for export",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
