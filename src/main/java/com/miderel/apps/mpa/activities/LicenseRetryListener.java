/*
 * Dismisses the dialog, then schedules a LicenseRetryRunnable on the splash activity's handler one
 * second later to run the license check again.
 */
package com.miderel.apps.mpa.activities;

import android.content.DialogInterface;

final class LicenseRetryListener implements DialogInterface.OnClickListener {
    final SplashLicenseCallback listener;

    LicenseRetryListener(SplashLicenseCallback listener) {
        this.listener = listener;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        listener.activity.handler.postDelayed(new LicenseRetryRunnable(this), 1000);
    }
}
