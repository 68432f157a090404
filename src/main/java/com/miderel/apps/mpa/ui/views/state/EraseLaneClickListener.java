/*
 * Closes the erase-lane dialog, then erases the lane at the picked item index, which equals the
 * lane index.
 */
package com.miderel.apps.mpa.ui.views.state;

import android.content.DialogInterface;

final class EraseLaneClickListener implements DialogInterface.OnClickListener {
    final GridStateView view;

    EraseLaneClickListener(GridStateView gridStateView) {
        this.view = gridStateView;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        this.view.gridController.eraseLane(which);
    }
}
