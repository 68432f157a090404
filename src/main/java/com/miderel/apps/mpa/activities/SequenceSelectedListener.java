package com.miderel.apps.mpa.activities;

import android.view.View;
import android.widget.AdapterView;

import com.miderel.apps.mpa.project.SequenceInfo;

/**
 * exportView is visible exactly when the selected sequence is not ready for export.
 */
final class SequenceSelectedListener implements AdapterView.OnItemSelectedListener {
    final ProjectActivity activity;
    final SequenceInfo[] sequences;
    final View exportView;

    SequenceSelectedListener(ProjectActivity activity, SequenceInfo[] sequences, View exportView) {
        this.activity = activity;
        this.sequences = sequences;
        this.exportView = exportView;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // position indexes sequences, so the array must match the adapter's order.
        SequenceInfo sequence = sequences[position];
        exportView.setVisibility(sequence.isReadyForExport() ? View.INVISIBLE : View.VISIBLE);
    }

    public void onNothingSelected(AdapterView<?> parent) {
        // With no selection, exportView is hidden.
        exportView.setVisibility(View.INVISIBLE);
    }
}
