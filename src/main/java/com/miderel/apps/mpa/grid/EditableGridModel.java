package com.miderel.apps.mpa.grid;

/**
 * Adds changes to the current index, selection, scroll and model state to GridModel.
 */
public interface EditableGridModel extends GridModel {

    void setCurrentIndex(int currentIndex);

    void clearSelection();

    void commit();

    void scrollTo(int scroll);

    void reset();

    void refresh();
}
