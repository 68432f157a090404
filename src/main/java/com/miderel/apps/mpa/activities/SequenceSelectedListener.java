/*
 * Keeps an export note's visibility in step with the spinner selection by looking up the sequence
 * at the selected position.
 */
package com.miderel.apps.mpa.activities;

import android.view.View;
import android.widget.AdapterView;

import com.miderel.apps.mpa.project.SequenceInfo;

/**
 * exportNote is visible exactly when the selected sequence is not ready for export.
 */
final class SequenceSelectedListener implements AdapterView.OnItemSelectedListener {
    final ProjectActivity activity;
    final SequenceInfo[] sequences;
    final View exportNote;

    SequenceSelectedListener(ProjectActivity activity, SequenceInfo[] sequences, View exportNote) {
        this.activity = activity;
        this.sequences = sequences;
        this.exportNote = exportNote;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // position indexes sequences directly, so the array must follow the adapter's item order.
        SequenceInfo sequence = sequences[position];
        // INVISIBLE rather than GONE keeps the note's layout space, so the dialog does not shift
        // between selections.
        exportNote.setVisibility(sequence.isReadyForExport() ? View.INVISIBLE : View.VISIBLE);
    }

    public void onNothingSelected(AdapterView<?> parent) {
        // With no selection, exportNote is hidden.
        exportNote.setVisibility(View.INVISIBLE);
    }
}
