/*
 * Dialog button handler that finishes the splash activity held by its license callback, whichever
 * button is clicked.
 */
package com.miderel.apps.mpa.activities;

import android.content.DialogInterface;

final class LicenseCloseListener implements DialogInterface.OnClickListener {
    final SplashLicenseCallback listener;

    LicenseCloseListener(SplashLicenseCallback listener) {
        this.listener = listener;
    }

    public void onClick(DialogInterface dialog, int which) {
        listener.activity.finish();
    }
}
