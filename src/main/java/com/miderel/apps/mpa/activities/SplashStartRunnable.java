/*
 * Starts the sequencer intent built by the splash activity, then finishes the splash activity so
 * it leaves the back stack.
 */
package com.miderel.apps.mpa.activities;

import android.content.Intent;

final class SplashStartRunnable implements Runnable {

    final SplashLicenseCallback listener;

    SplashStartRunnable(SplashLicenseCallback listener) {
        this.listener = listener;
    }

    public void run() {
        final Intent intent = listener.activity.createSequencerIntent();
        listener.activity.startActivity(intent);
        listener.activity.finish();
    }

}
