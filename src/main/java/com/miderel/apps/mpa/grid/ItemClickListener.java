package com.miderel.apps.mpa.grid;

import android.content.DialogInterface;

/**
 * Maps a dialog choice to an id and selects it at the position given at construction.
 */
final class ItemClickListener implements DialogInterface.OnClickListener {

    final GridView gridView;
    final long[] ids;
    final GridModel model;
    final int position;

    ItemClickListener(GridView gridView, long[] ids, GridModel model, int position) {
        this.gridView = gridView;
        this.ids = ids;
        this.model = model;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface di, int i) {
        // The dialog's item order must match ids, because i is used directly as the index.
        long id = ids[i];
        model.selectItem(id, position);
    }
}
