/*
 * Turns taps and commands on the song view into edits of the editor's current SongModel. Each call
 * looks the model up again through the editor, so it follows setModel. Zoom steps go to the editor
 * itself.
 */
package com.miderel.apps.mpa.ui.views.song;

public final class SongSelectionController {
    private final SongEditor editor;

    public SongSelectionController(SongEditor songEditor) {
        this.editor = songEditor;
    }

    /**
     * An instance is created only on an empty spot and only while a definition is selected, using
     * the editor's grid scale. Otherwise nothing happens.
     */
    private void createSequenceAt(float position, int trackIndex) {
        if (this.editor.getModel().findHitSequence(position, trackIndex) == null) {
            SequenceDefinition selectedDefinition = this.editor.getSelectedDefinition();
            if (selectedDefinition != null) {
                this.editor.getModel().createSequenceInstance(selectedDefinition, position, trackIndex, this.editor.getGridScale());
            }
        }
    }

    public void deselectAll() {
        this.editor.getModel().deselectAll();
    }

    /**
     * A track index of -1 is ignored. A hit toggles that sequence's selection, and a miss places
     * the selected definition at that spot.
     */
    public void selectAt(float position, int trackIndex) {
        if (trackIndex != -1) {
            SequenceInstance hitSequence = this.editor.getModel().findHitSequence(position, trackIndex);
            if (hitSequence != null) {
                if (hitSequence.isSelected()) {
                    this.editor.getModel().removeFromSelection(hitSequence);
                    return;
                }
                this.editor.getModel().addToSelection(hitSequence);
                return;
            }
            createSequenceAt(position, trackIndex);
        }
    }

    public final void zoomStep(int direction) {
        this.editor.stepZoom(direction);
    }

    public void eraseSelection() {
        this.editor.getModel().eraseSelection();
    }

    public void duplicateSelection() {
        this.editor.getModel().duplicateSelection();
    }

    public void selectRange() {
        this.editor.getModel().selectRange();
    }
}
