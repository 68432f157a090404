/*
 * Places a SequenceDefinition on a SongTrack at a start measure, and derives the end measure from
 * the definition's bar length. It reports changes, selection and removal to a listener held
 * through a WeakReference, so the listener is not kept alive by this object. The selection and the
 * listener are not serialized, and after readObject notifications go nowhere until setListener is
 * called.
 */
package com.miderel.apps.mpa.ui.views.song;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;

public class SequenceInstance implements Serializable {

    private static final long serialVersionUID = 1000L;

    private final SequenceDefinition definition;
    private float startMeasure;

    private SongTrack track;

    private transient boolean selected = false;
    private transient WeakReference listener = new WeakReference(null);

    public SequenceInstance(SequenceDefinition definition, SongTrack track,
            float startMeasure, SequenceInstanceListener listener) {
        this.definition = definition;

        // Both setters run while the listener reference is still empty, so their notifyChanged
        // calls reach no one during construction.
        setStartMeasure(startMeasure);
        setTrack(track);

        this.listener = new WeakReference(listener);
    }

    private void notifyDisposed() {
        SequenceInstanceListener listener = (SequenceInstanceListener) this.listener
                .get();
        if (listener != null) {
            listener.onSequenceRemoved(this);
        }
    }

    private void notifyChanged() {
        SequenceInstanceListener listener = (SequenceInstanceListener) this.listener
                .get();
        if (listener != null) {
            listener.onSequenceChanged(this);
        }
    }

    private void notifySelected() {
        SequenceInstanceListener listener = (SequenceInstanceListener) this.listener
                .get();
        if (listener != null) {
            listener.onSequenceSelected(this);
        }
    }

    private void notifyDeselected() {
        SequenceInstanceListener listener = (SequenceInstanceListener) this.listener
                .get();
        if (listener != null) {
            listener.onSequenceDeselected(this);
        }
    }

    private void readObject(java.io.ObjectInputStream oin) throws IOException,
            ClassNotFoundException {
        oin.defaultReadObject();

        // Transient fields skip their initializers on deserialization; without this the reference
        // would be null and every notify method would throw.
        listener = new WeakReference(null);
    }

    public final boolean coversMeasure(float measure) {
        // Both ends are inclusive: a start of 4 with a 2-bar definition covers measures 4 through
        // 6.
        return getStartMeasure() <= measure && getEndMeasure() >= measure;
    }

    public final void dispose() {
        // Deselecting first means a selected instance sends onSequenceDeselected before
        // onSequenceRemoved.
        setSelected(false);
        notifyDisposed();
    }

    public final SequenceDefinition getDefinition() {
        return definition;
    }

    public final float getEndMeasure() {
        return getStartMeasure() + getDefinition().getLengthBars();
    }

    public final float getStartMeasure() {
        return startMeasure;
    }

    public final SongTrack getTrack() {
        return track;
    }

    public boolean intersectsMeasures(float start, float end) {
        // Matches if the start lies in [start, end), or the end lies strictly inside, or the
        // instance spans the whole range. For an instance from 2 to 6 against a range from 3 to 5,
        // only the third case holds.
        return (getStartMeasure() >= start && getStartMeasure() < end)
                || (getEndMeasure() > start && getEndMeasure() < end)
                || (getStartMeasure() < start && getEndMeasure() >= end);
    }

    public final boolean isSelected() {
        return selected;
    }

    void setListener(SequenceInstanceListener inListener) {
        listener = new WeakReference(inListener);
    }

    public final void setSelected(boolean selected) {
        // Only an actual change notifies, so repeating the current value sends nothing.
        if (this.selected != selected) {
            this.selected = selected;

            if (selected) {
                notifySelected();
            } else {
                notifyDeselected();
            }
        }
    }

    public final void setStartMeasure(float startMeasure) {
        // Negative starts clamp to 0, and onSequenceChanged fires even if the value did not
        // change.
        this.startMeasure = startMeasure < 0 ? 0 : startMeasure;
        notifyChanged();
    }

    public final void setTrack(SongTrack track) {
        if (track == null) {
            throw new NullPointerException("track");
        }

        this.track = track;
        notifyChanged();
    }

    @Override
    public String toString() {
        return String.format("seq['%s' @%1.2f]", definition.getName(),
                startMeasure);
    }

}
