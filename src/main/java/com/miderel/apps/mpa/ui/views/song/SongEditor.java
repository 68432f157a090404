/*
 * Editor state for the song view: the zoom level, the selected sequence definition and the current
 * SongModel. The editor listens to its model and passes model changes and refused placements on to
 * its own SongEditorListener list, so views register only with the editor. Every zoom step,
 * selection change and model change ends in onEditorChanged.
 */
package com.miderel.apps.mpa.ui.views.song;

import java.util.ArrayList;
import java.util.List;

public final class SongEditor implements SongModelListener {
    private float zoom;
    private float minZoom, maxZoom, handleRatio;
    private SequenceDefinition selectedDefinition;
    private float gridScale;
    /**
     * A plain ArrayList that each notify loop iterates. A listener must not add or remove
     * listeners from inside a callback, or the for-each loop throws
     * ConcurrentModificationException. A listener added twice is notified twice.
     */
    private final List<SongEditorListener> listeners;
    private SongModel model;

    public SongEditor() {
        this.zoom = 0.4f;
        this.maxZoom = 0.75f;
        this.minZoom = 0.1f;
        this.handleRatio = 0.5f;
        this.selectedDefinition = null;
        this.gridScale = 1.0f;
        this.listeners = new ArrayList<>();
        this.model = new SongModel(3);
        this.model.addListener(this);
    }

    private void notifyEditorChanged() {
        for (SongEditorListener songEditorListener : this.listeners) {
            songEditorListener.onEditorChanged(this);
        }
    }

    private void notifyPlacementRefused() {
        for (SongEditorListener songEditorListener : this.listeners) {
            songEditorListener.onPlacementRefused(this);
        }
    }

    @Override
    public void onPlacementRefused() {
        notifyPlacementRefused();
    }

    /**
     * Direction 1 multiplies the zoom by 1.25 and any other value multiplies it by 0.75. A step
     * that would leave [0.1, 0.75] is dropped, not clamped: from 0.4, zooming in gives 0.5, then
     * 0.625, and the next step, 0.78125, is refused. Listeners get onZoomChanged with the old zoom
     * first, then onEditorChanged.
     */
    public final void stepZoom(int direction) {
        float newZoom = this.zoom * (direction == 1 ? 1.25f : 0.75f);
        if (newZoom >= this.minZoom && newZoom <= this.maxZoom) {
            float oldZoom = this.zoom;
            this.zoom = newZoom;
            for (SongEditorListener songEditorListener : this.listeners) {
                songEditorListener.onZoomChanged(this, oldZoom);
            }
            notifyEditorChanged();
        }
    }

    public final void setSelectedDefinition(SequenceDefinition sequenceDefinition) {
        if (this.selectedDefinition != sequenceDefinition) {
            this.selectedDefinition = sequenceDefinition;
            notifyEditorChanged();
        }
    }

    @Override
    public void onModelChanged(SongModel songModel) {
        notifyEditorChanged();
    }

    public final void addListener(SongEditorListener songEditorListener) {
        this.listeners.add(songEditorListener);
    }

    public final SongModel getModel() {
        return this.model;
    }

    /**
     * The editor unregisters from the old model before registering with the new one, so only the
     * current model's events reach it. The selected definition is then reset to null, which
     * notifies listeners only if a definition was selected.
     */
    public final void setModel(SongModel songModel) {
        this.model.removeListener(this);
        this.model = songModel;
        this.model.addListener(this);
        setSelectedDefinition(null);
    }

    public final void removeListener(SongEditorListener songEditorListener) {
        this.listeners.remove(songEditorListener);
    }

    public final float getZoom() {
        return this.zoom;
    }

    public final SequenceDefinition getSelectedDefinition() {
        return this.selectedDefinition;
    }

    public final float getGridScale() {
        return this.gridScale;
    }
}
