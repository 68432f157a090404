package com.miderel.apps.mpa.grid;

/**
 * Adds erasing a lane, paging, zooming and the slot chooser to GridModel.
 */
public interface EditableGridModel extends GridModel {

    void eraseLane(int lane);

    void nextPage();

    void zoomIn();

    void requestSlotChoice(int lane);

    void zoomOut();

    void previousPage();
}
