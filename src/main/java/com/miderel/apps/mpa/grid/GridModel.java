/*
 * Contract for a grid of lanes and pulses: listeners hear of changes and slot requests, taps and
 * slot assignment edit it, and the first and last indexes bound what is shown.
 */
package com.miderel.apps.mpa.grid;

public interface GridModel {

    void addListener(GridListener gridListener);

    void removeListener(GridListener gridListener);

    /**
     * Takes pulse before lane, the reverse of the order in CellVisitor.visit.
     */
    void tapCell(int pulse, int lane);

    int getGridStep();

    void forEachCell(CellVisitor visitor);

    boolean isLaneAssigned(int lane);

    int getFirstIndex();

    int getLastIndex();

    int getVisiblePulses();

    void assignSlot(long slotId, int lane);

    int getLaneCount();

    String getTitle(int lane);

    int getPulsesPerBeat();
}
