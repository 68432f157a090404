/*
 * Dialog button handler that finishes the splash activity reached through its license callback, on
 * any click.
 */
package com.miderel.apps.mpa.activities;

import android.content.DialogInterface;

final class LicenseExitListener implements DialogInterface.OnClickListener {
    final SplashLicenseCallback listener;

    LicenseExitListener(SplashLicenseCallback listener) {
        this.listener = listener;
    }

    public void onClick(DialogInterface dialog, int which) {
        listener.activity.finish();
    }
}
