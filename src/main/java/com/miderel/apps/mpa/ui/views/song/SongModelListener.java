package com.miderel.apps.mpa.ui.views.song;

/**
 * Listener for SongModel changes. SongEditor treats onChanged as a selection change and
 * onModelChanged as an editor change.
 */
public interface SongModelListener {
    void onChanged();

    void onModelChanged(SongModel songModel);
}
