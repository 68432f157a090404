/*
 * Calls finishPrepare on the prepare state after the full-sequence mixdown thread ends, whether it
 * completed, was canceled or failed.
 */
package com.miderel.apps.mpa.engine;

final class PrepareDoneRunnable implements Runnable {

    final FullSequenceMixdownThread prepareThread;

    PrepareDoneRunnable(FullSequenceMixdownThread prepareThread) {
        this.prepareThread = prepareThread;
    }

    @Override
    public void run() {
        prepareThread.state.finishPrepare();
    }

}
