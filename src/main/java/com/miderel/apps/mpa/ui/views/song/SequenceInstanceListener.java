package com.miderel.apps.mpa.ui.views.song;

/**
 * Notified when a single sequence instance is selected, moved, resized or removed.
 */
public interface SequenceInstanceListener {
    void onSequenceSelected(SequenceInstance sequence);

    void onSequenceMoved(SequenceInstance sequence);

    void onSequenceResized(SequenceInstance sequence);

    void onSequenceRemoved(SequenceInstance sequence);
}
