/*
 * Handles license check results for the splash activity: a() logs success and schedules
 * SplashStartRunnable after two seconds, while a(ApplicationErrorCode) and b() each open a dialog
 * whose close button finishes the activity, and b() adds a Retry button.
 */
package com.miderel.apps.mpa.activities;

import android.app.AlertDialog;
import android.util.Log;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.LicenseCheckerCallback.ApplicationErrorCode;
import com.miderel.apps.mpa.R;

final class SplashLicenseCallback implements LicenseCheckerCallback {

    final SplashActivity activity;

    SplashLicenseCallback(SplashActivity activity) {
        this.activity = activity;
    }

    public void a() {
        Log.i(SplashActivity.TAG, "License OK");
        // 2000 ms delay on the activity's handler; the runnable starts the sequencer and finishes
        // the splash.
        activity.handler.postDelayed(new SplashStartRunnable(this), 2000);
    }

    public void a(ApplicationErrorCode errorCode) {
        Log.e(SplashActivity.TAG, "License check unavailable: " + errorCode);
        // The dialog is not cancelable, so the back key cannot dismiss it and its close button is
        // the only way out.
        new AlertDialog.Builder(activity).setTitle(R.string.app_name)
                .setMessage(
                        "We were unable to check your license.\nPlease try restarting the app again.\nIf the problem persists, please contact us at support@beatmaker.example.")
                .setCancelable(false)
                .setPositiveButton("Close the app", new LicenseCloseListener(this))
                .show();
    }

    public void b() {
        Log.e(SplashActivity.TAG, "License check FAILED");
        // Uses the same non-cancelable form, with Retry rescheduling the check and Close finishing
        // the activity.
        new AlertDialog.Builder(activity).setTitle(R.string.app_name)
                .setMessage(
                        "License check failed.\nPlease try starting the app again when your internet connection is ON.\nThis is required to protect the app from piracy.\nIf the problem persists, please contact us at support@beatmaker.example.")
                .setCancelable(false)
                .setNegativeButton("Close the app", new LicenseExitListener(this))
                .setPositiveButton("Retry", new LicenseRetryListener(this))
                .show();
    }

}
