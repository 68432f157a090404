/*
 * Keeps SongTracks in step with sequence instance events. Selection and deselection become
 * notifySelectionUpdated with true or false, and a removal drops the instance from the tracks.
 */
package com.miderel.apps.mpa.ui.views.song;

import java.util.List;

final class SongTracksListener implements SequenceInstanceListener {
    final SongTracks tracks;

    SongTracksListener(SongTracks songTracks) {
        this.tracks = songTracks;
    }

    @Override
    public void onSequenceDeselected(SequenceInstance sequenceInstance) {
        this.tracks.notifySelectionUpdated(sequenceInstance, false);
    }

    @Override
    public void onSequenceChanged(SequenceInstance sequenceInstance) {
        // A changed instance is added to its own track and removed from every other one, so
        // afterwards exactly one listed track holds it.
        SongTrack track = sequenceInstance.getTrack();
        // An instance whose track is not in the list gets no updates and raises
        // IllegalStateException instead.
        if (this.tracks.tracks.contains(track)) {
            for (SongTrack songTrack : (List<SongTrack>) this.tracks.tracks) {
                if (songTrack == track) {
                    songTrack.addSequenceInstance(sequenceInstance);
                } else {
                    songTrack.removeSequenceInstance(sequenceInstance);
                }
            }
            return;
        }
        throw new IllegalStateException("wrong track");
    }

    @Override
    public void onSequenceSelected(SequenceInstance sequenceInstance) {
        this.tracks.notifySelectionUpdated(sequenceInstance, true);
    }

    @Override
    public void onSequenceRemoved(SequenceInstance sequenceInstance) {
        // Removal goes through SongTracks itself, not through each track as onSequenceChanged
        // does.
        this.tracks.removeSequenceInstance(sequenceInstance);
    }
}
