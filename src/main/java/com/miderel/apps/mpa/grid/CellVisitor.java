package com.miderel.apps.mpa.grid;

/**
 * Callback visited for the cells of a {@link GridModel}.
 */
public interface CellVisitor {
    /**
     * Visits a cell at the given pulse in a lane.
     *
     * @param lane  the lane of the cell
     * @param pulse the pulse of the cell
     */
    void visit(int lane, int pulse);
}
