package com.miderel.apps.mpa.grid;

/**
 * Callback visited for the cells of a {@link GridModel}.
 */
public interface CellVisitor {
    /**
     * Visits a cell with the given model index in a lane.
     *
     * @param lane     the lane of the cell
     * @param modelIdx the model index of the cell
     */
    void visit(int lane, int modelIdx);
}
