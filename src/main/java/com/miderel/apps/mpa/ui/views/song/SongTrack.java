package com.miderel.apps.mpa.ui.views.song;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Keeps one track's instances indexed twice, by start and by end measure, so that range queries
 * can use sorted submaps. Both maps must always hold the same instances.
 */
class SongTrack implements Serializable {
    private static final long serialVersionUID = 1000;

    /**
     * Map of all SequenceInstances by start position.
     */
    private TreeMap<Float, SequenceInstance> sequenceInstancesByStart = new TreeMap<Float, SequenceInstance>();

    /**
     * Map of all SequenceInstances by end position.
     */
    private TreeMap<Float, SequenceInstance> sequenceInstancesByEnd = new TreeMap<Float, SequenceInstance>();

    /**
     * Remove the given SequenceInstance if it is already present and add it again by its start and end positions.
     * @param sequenceInstance a non-null SequenceInstance.
     */
    final void addSequenceInstance(final SequenceInstance sequenceInstance) {
        // Only an instance created for this track may be stored here.
        if (sequenceInstance.getTrack() != this) {
            throw new IllegalArgumentException("track != this");
        }
        // Removal searches by value, so it still finds the instance after its start or end has
        // moved. Re-adding then files it under its current keys. Each map keeps only one instance
        // per key.
        removeSequenceInstance(sequenceInstance);

        sequenceInstancesByStart.put(sequenceInstance.getStartMeasure(), sequenceInstance);
        sequenceInstancesByEnd.put(sequenceInstance.getEndMeasure(), sequenceInstance);
    }
    /**
     * Add all SequenceInstances corresponding to the given definition to the given results.
     */
    public void addSequenceInstancesToList(final List results, final SequenceDefinition sequenceDef) {
        for (final SequenceInstance nextInstance : sequenceInstancesByStart.values()) {
            if ((nextInstance.getDefinition()).equals(sequenceDef)) {
                results.add(nextInstance);
            }
        }
    }
    /**
     * Add all SequenceInstances whose start or end measure falls within the given start and end parameters
     * to the given results.
     *
     * @param results Collection of resulting SequenceInstances.
     * @param startMeasure Start measure.
     * @param endMeasure End measure.
     */
    final void collectSequenceInstancesBetween(final Set results, final float startMeasure, final float endMeasure) {
        // subMap includes startMeasure and excludes endMeasure. For example, 2 to 4 matches keys
        // 2.0 and 3.5 but not 4.0. It throws IllegalArgumentException if startMeasure is greater
        // than endMeasure. The Set keeps an instance found in both maps only once.
        results.addAll(sequenceInstancesByStart.subMap(startMeasure, endMeasure).values());
        results.addAll(sequenceInstancesByEnd.subMap(startMeasure, endMeasure).values());
    }
    public void collectSequenceInstancesInside(final Set results, final float startMeasure, final float endMeasure) {
        // Unlike the Between query, both bounds are inclusive here, and the instance must lie
        // wholly inside the range.
        for (final SequenceInstance instance : sequenceInstancesByStart.values()) {
            if (instance.getStartMeasure() >= startMeasure && instance.getEndMeasure() <= endMeasure) {
                results.add(instance);
            }
        }
    }
    /**
     * Find a SequenceInstance containing the given measure position.
     * Note that the method will return the <strong>first</strong>  SequenceInstance matching
     * the requirement, but there may be more than one.
     *
     * @param xPos The measure position.
     * @return The first SequenceInstance containing the given measure, or null if none was
     *         found.
     */
    public SequenceInstance findHitSequence(final float xPos) {
        SequenceInstance hitSequence = null;
        // Iteration follows ascending start, so "first" means the hit with the lowest start
        // measure.
        for (final SequenceInstance sequenceInstance : sequenceInstancesByStart.values()) {
            if (sequenceInstance.coversMeasure(xPos)) {
                hitSequence = sequenceInstance;
                break;
            }
        }
        return hitSequence;
    }
    /**
     * Find a SequenceInstance within the given start and end parameters.
     * Note that the method will return the <strong>first</strong> SequenceInstance matching
     * the requirement, but there may be more than one.
     *
     * @param startMeasure Start measure position.
     * @param endMeasure End measure position.
     * @return The first SequenceInstance within the given start and end parameters, or null
     *         if none was found.
     */
    public SequenceInstance findHitSequence(final float startMeasure, final float endMeasure) {
        SequenceInstance hitSequence = null;
        for (final SequenceInstance sequenceInstance : sequenceInstancesByStart.values()) {
            if (sequenceInstance.intersectsMeasures(startMeasure, endMeasure)) {
                hitSequence = sequenceInstance;
                break;
            }
        }
        return hitSequence;
    }
    public float getEndPosition() {
        // An empty track ends at 0. Otherwise the track ends at the largest end key.
        return sequenceInstancesByEnd.isEmpty() ? 0 : (sequenceInstancesByEnd.lastKey());
    }
    /**
     * Remove all SequenceInstances with the given definition.
     */
    public void removeAllSequenceInstances(final SequenceDefinition sequenceDef) {
        // Matches are collected first because removing them while iterating values() would throw
        // ConcurrentModificationException.
        final Set removeSet = new HashSet();
        for (final SequenceInstance nextHit : sequenceInstancesByStart.values()) {
            if ((nextHit.getDefinition()).equals(sequenceDef)) {
                removeSet.add(nextHit);
            }
        }
        for (final Iterator it = removeSet.iterator(); it.hasNext();) {
            removeSequenceInstance((SequenceInstance) it.next());
        }
    }

    /**
     * Remove a SequenceInstance from this track.
     *
     * @param sequenceInstance A non-null SequenceInstance.
     */
    final void removeSequenceInstance(final SequenceInstance sequenceInstance) {
        // Removes by equals. An instance that is not present leaves both maps unchanged.
        sequenceInstancesByStart.values().remove(sequenceInstance);
        sequenceInstancesByEnd.values().remove(sequenceInstance);
    }
    /**
     * SongTracks calls this after deserialization to hand its rebuilt listener to every instance.
     */
    void setListenerForAllSequenceInstances(SequenceInstanceListener listener) {
        for (SequenceInstance instance : sequenceInstancesByStart.values()) {
            instance.setListener(listener);
        }
    }
}
