/*
 * Receives SongEditor events: any state change, a refused placement, and zoom steps with the
 * previous zoom.
 */
package com.miderel.apps.mpa.ui.views.song;

public interface SongEditorListener {
    void onEditorChanged(SongEditor songEditor);

    void onPlacementRefused(SongEditor songEditor);

    void onZoomChanged(SongEditor songEditor, float previousZoom);
}
