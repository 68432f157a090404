package com.miderel.apps.mpa.ui.views.song;

/**
 * Notified when a single sequence instance changes its start or track, is selected, deselected or
 * removed.
 */
public interface SequenceInstanceListener {
    void onSequenceChanged(SequenceInstance sequence);

    void onSequenceSelected(SequenceInstance sequence);

    void onSequenceDeselected(SequenceInstance sequence);

    void onSequenceRemoved(SequenceInstance sequence);
}
