/*
 * Copies one scan progress snapshot (both totals and the current directory) into the sample list
 * state's data, marks the scan as running and fires one data update.
 */
package com.miderel.apps.mpa.engine;

final class ScanProgressRunnable implements Runnable {

    final SampleListState state;
    final int totalToScan;
    final int totalScanned;
    final String currentDirectory;

    ScanProgressRunnable(SampleListState state, int totalToScan, int totalScanned, String currentDirectory) {
        this.state = state;
        this.totalToScan = totalToScan;
        this.totalScanned = totalScanned;
        this.currentDirectory = currentDirectory;
    }

    @Override
    public void run() {
        ((SampleListState.Data) state.data()).scanning = true;
        ((SampleListState.Data) state.data()).totalToScan = totalToScan;
        ((SampleListState.Data) state.data()).totalScanned = totalScanned;
        ((SampleListState.Data) state.data()).currentDirectory = currentDirectory;
        // Fired once, after all four fields are set, so a single update covers the whole snapshot.
        state.fireDataUpdate();
    }
}
