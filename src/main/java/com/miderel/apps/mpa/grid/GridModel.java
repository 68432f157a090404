package com.miderel.apps.mpa.grid;

/**
 * Data behind the grid; OvalCellPainter draws only indexes from getFirstIndex() inclusive up to
 * getLastIndex() exclusive.
 */
public interface GridModel {

    void addListener(GridListener gridListener);

    void removeListener(GridListener gridListener);

    void setRange(int firstIndex, int lastIndex);

    int getPageCount();

    void forEachCell(CellVisitor cellPainter);

    boolean isSelected(int id);

    int getFirstIndex();

    int getLastIndex();

    int getCurrentIndex();

    void selectItem(long id, int index);

    int getTotalCount();

    String getTitle(int id);

    int getSize();
}
