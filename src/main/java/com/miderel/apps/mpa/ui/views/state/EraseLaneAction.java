/*
 * Runnable that opens its GridStateView's erase-lane dialog when run.
 */
package com.miderel.apps.mpa.ui.views.state;

final class EraseLaneAction implements Runnable {
    final GridStateView view;

    EraseLaneAction(GridStateView gridStateView) {
        this.view = gridStateView;
    }

    @Override
    public void run() {
        this.view.showEraseLaneDialog();
    }
}
