package com.miderel.apps.mpa.ui.views.song;

/**
 * Listener for SongModel changes and refused placements. SongEditor hands onPlacementRefused on to
 * its own listeners and treats onModelChanged as an editor change.
 */
public interface SongModelListener {
    void onPlacementRefused();

    void onModelChanged(SongModel songModel);
}
