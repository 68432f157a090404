/*
 * Runs the splash activity's license checker again, passing the activity's own licenseCallback to
 * receive the result.
 */
package com.miderel.apps.mpa.activities;

final class LicenseRetryRunnable implements Runnable {

    final LicenseRetryListener listener;

    LicenseRetryRunnable(LicenseRetryListener callback) {
        listener = callback;
    }

    public void run() {
        listener.listener.activity.licenseChecker.checkAccess(listener.listener.activity.licenseCallback);
    }
}
