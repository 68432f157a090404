package com.miderel.apps.mpa.ui.views.song;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Owns one SongTrack per track of the song model, indexed by position in tracks. Forwards instance
 * selection changes to a Listener held weakly.
 */
class SongTracks implements Serializable {
    private static final long serialVersionUID = 1000;

    /**
     * Receives updates about sequence positions and selection; SongTracks holds it through a weak reference.
     */
    public interface Listener extends Serializable {
        public void onSongTracksSequencePositionUpdated(SongTracks songTracks);

        public void onSongTracksSelectionUpdated(SongTracks songTracks, SequenceInstance sequenceInstance, boolean selected);
    }

    /**
     * Weak, so this object does not keep its listener alive. Each notification checks for a
     * cleared reference and then does nothing.
     */
    private transient WeakReference<Listener> listenerRef;

    List tracks;

    private transient SequenceInstanceListener sequenceListener;

    public SongTracks(SongModel songModel, Listener listener) {
        // Must run before any instance is created, since each new instance receives
        // sequenceListener.
        createSequenceListener();
        // The track count comes from getTotalTracks() once. Nothing in this class adds or removes
        // tracks after construction.
        tracks = new ArrayList<SongTrack>(songModel.getTotalTracks());
        for (int i = 0; i < songModel.getTotalTracks(); i++) {
            tracks.add(new SongTrack());
        }
        listenerRef = new WeakReference<Listener>(listener);
    }

    private void createSequenceListener() {
        sequenceListener = new SongTracksListener(this);
    }

    final void notifySelectionUpdated(SequenceInstance sequence, boolean selected) {
        Listener listener = listenerRef.get();
        if (listener != null) {
            listener.onSongTracksSelectionUpdated(this, sequence, selected);
        }
    }

    private void notifySequencePositionUpdated() {
        Listener listener = listenerRef.get();
        if (listener != null) {
            listener.onSongTracksSequencePositionUpdated(this);
        }
    }

    /**
     * defaultReadObject does not restore transient fields. The weak reference therefore starts
     * empty, and no notifications are sent until setListener is called. The selection listener is
     * rebuilt and given to every stored instance.
     */
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        listenerRef = new WeakReference<Listener>(null);
        createSequenceListener();
        for( SongTrack track : (List<SongTrack>) tracks ) {
            track.setListenerForAllSequenceInstances(sequenceListener);
        }
    }

    /**
     * Create a new SequenceInstance of the given SequenceDefinition on the given track at the given xPos measure
     * position.
     *
     * @param sequenceDef The SequenceDefinition to use to create the new SequenceInstance.
     * @param trackIndex The track index for the new SequenceInstance.
     * @param xPos The measure position for the new SequenceInstance.
     * @return The created SequenceInstance if successful, or null if the track index was out of bounds.
     */
    public final SequenceInstance createSequenceInstance(final SequenceDefinition sequenceDef, final int trackIndex, final float xPos) {
        SequenceInstance newInstance = null;
        if (trackIndex >= 0 && trackIndex < tracks.size()) {
            final SongTrack track = (SongTrack) tracks.get(trackIndex);
            // The instance is created with this track, which addSequenceInstance requires. The
            // position notification is sent only when an instance was actually added.
            newInstance = new SequenceInstance(sequenceDef, track, xPos, sequenceListener);
            track.addSequenceInstance(newInstance);
            notifySequencePositionUpdated();
        }
        return newInstance;
    }
    /**
     * Find the first SequenceInstance that falls within the given range of measure positions,
     * for the track indicated by trackIndex.
     *
     * @param startMeasure Start measure position.
     * @param endMeasure End measure position.
     * @param trackIndex Index of the track holding the SequenceInstance.
     * @return A SequenceInstance matching the range of positions and track, if any, or null if none was found
     *         or if trackIndex was out of range.
     * @see SongTrack#findHitSequence(float, float)
     */
    public SequenceInstance findHitSequence(final float startMeasure, final float endMeasure, final int trackIndex) {
        // An out-of-range index returns null rather than throwing, unlike
        // getSequenceInstancesInside.
        SequenceInstance hitSequence = null;
        if (trackIndex >= 0 && trackIndex < tracks.size()) {
            final SongTrack track = (SongTrack) tracks.get(trackIndex);
            hitSequence = track.findHitSequence(startMeasure, endMeasure);
        }
        return hitSequence;
    }
    /**
     * Find a SequenceInstance that falls at the given measure position,
     * for the track indicated by trackIndex.
     *
     * @param xPos Measure position.
     * @param trackIndex Index of the track holding the SequenceInstance.
     * @return A SequenceInstance matching the position and track, if any, or null if none was found
     *         or if trackIndex was out of range.
     * @see SongTrack#findHitSequence(float)
     */
    public SequenceInstance findHitSequence(final float xPos, final int trackIndex) {
        SequenceInstance hitSequence = null;
        if (trackIndex >= 0 && trackIndex < tracks.size()) {
            final SongTrack track = (SongTrack) tracks.get(trackIndex);
            hitSequence = track.findHitSequence(xPos);
        }
        return hitSequence;
    }
    /**
     * Get a Collection of all SequenceInstances corresponding to the given SequenceDefinition, in all tracks.
     *
     * @return A Collection of all SequenceInstances corresponding to the given SequenceDefinition.
     */
    public Collection getAllSequenceInstances(final SequenceDefinition sequenceDef) {
        final ArrayList results = new ArrayList();
        for (Iterator it = tracks.iterator(); it.hasNext();) {
            final SongTrack track = (SongTrack) it.next();
            track.addSequenceInstancesToList(results, sequenceDef);
        }
        return results;
    }
    /**
     * Returns the last SequenceInstance position measure available among all tracks.
     * @return last SequenceInstance position measure available among all tracks.
     */
    public float getEndPosition() {
        // Starting at 0 means an empty song reports 0. So does one whose tracks all end at or
        // below 0.
        float lastPosition = 0;
        for (final Iterator it = tracks.iterator(); it.hasNext();) {
            final SongTrack track = (SongTrack) it.next();
            final float trackEndPosition = track.getEndPosition();
            if (trackEndPosition > lastPosition) {
                lastPosition = trackEndPosition;
            }
        }
        return lastPosition;
    }
    /**
     * Returns a Collection of all SequenceInstances in all tracks whose start or end measure falls within the range
     * determined by startMeasure and endMeasure.
     *
     * @param startMeasure Start measure position.
     * @param endMeasure End measure position.
     * @return A Collection of all SequenceInstances in all tracks whose start or end measure falls within the range.
     */
    public final Collection getSequenceInstancesBetween(final float startMeasure, final float endMeasure) {
        // Per-track bounds follow SongTrack: startMeasure is inclusive and endMeasure exclusive.
        // The Set keeps an instance found by both its start and its end only once.
        final Set results = new HashSet();
        for (final Iterator it = tracks.iterator(); it.hasNext();) {
            final SongTrack track = (SongTrack) it.next();
            track.collectSequenceInstancesBetween(results, startMeasure, endMeasure);
        }
        return results;
    }
    /**
     * Returns a Collection of all SequenceInstances between the track indices whose start and end measures fall within
     * startMeasure and endMeasure.
     *
     * @param startMeasure Start measure position.
     * @param endMeasure End measure position.
     * @param startTrack Start track index.
     * @param endTrack End track index.
     * @return A Collection of all SequenceInstances between the track indices whose start and end measures fall within
     *         startMeasure and endMeasure.
     */
    public Collection getSequenceInstancesInside(final float startMeasure, final float endMeasure, final int startTrack, final int endTrack) {
        final Set results = new HashSet();
        // Both track indices are inclusive and are not range-checked. An index outside tracks
        // throws IndexOutOfBoundsException. A startTrack greater than endTrack gives an empty
        // result.
        for (int trackIndex = startTrack; trackIndex <= endTrack; trackIndex++) {
            final SongTrack track = (SongTrack) tracks.get(trackIndex);
            track.collectSequenceInstancesInside(results, startMeasure, endMeasure);
        }
        return results;
    }
    /**
     * Retrieve the index of the given SongTrack.
     *
     * @param track A SongTrack.
     * @return The index of the given SongTrack, or -1 if the track was not found.
     */
    public int getTrackIndex(final SongTrack track) {
        // Matching uses equals on SongTrack.
        return tracks.contains(track) ? tracks.indexOf(track) : -1;
    }
    /**
     * Remove all SequenceInstances with the given definition from all tracks.
     */
    public void removeAllSequenceInstances(final SequenceDefinition sequenceDef) {
        for (final Iterator it = tracks.iterator(); it.hasNext();) {
            final SongTrack track = (SongTrack) it.next();
            track.removeAllSequenceInstances(sequenceDef);
        }
    }
    /**
     * Remove the given SequenceInstance from its track.
     *
     * @param sequenceInstance A non-null SequenceInstance.
     */
    public final void removeSequenceInstance(final SequenceInstance sequenceInstance) {
        // A null track throws NullPointerException. The position notification is sent even if the
        // instance was not stored on its track.
        final SongTrack track = sequenceInstance.getTrack();
        track.removeSequenceInstance(sequenceInstance);
        notifySequencePositionUpdated();
    }
    
    void setListener(Listener listener) {
        // Replaces any earlier listener. Passing null stops all notifications.
        this.listenerRef = new WeakReference<Listener>(listener);
    }
}
