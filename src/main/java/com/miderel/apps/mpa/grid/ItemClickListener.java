package com.miderel.apps.mpa.grid;

import android.content.DialogInterface;

/**
 * Maps a dialog choice to a slot id and assigns that slot to the lane given at construction.
 */
final class ItemClickListener implements DialogInterface.OnClickListener {

    final GridView gridView;
    final long[] ids;
    final GridModel model;
    final int lane;

    ItemClickListener(GridView gridView, long[] ids, GridModel model, int lane) {
        this.gridView = gridView;
        this.ids = ids;
        this.model = model;
        this.lane = lane;
    }

    @Override
    public void onClick(DialogInterface di, int i) {
        // The dialog's item order must match ids, because i is used directly as the index.
        long id = ids[i];
        model.assignSlot(id, lane);
    }
}
