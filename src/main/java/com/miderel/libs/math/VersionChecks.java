package com.miderel.libs.math;

import android.os.Build;

public abstract class VersionChecks {

    /**
     * Checks if at least API 14 (4.0 Ice Cream Sandwich) is running
     *
     * @return true if on 4.0+
     */
    public static boolean isAtLeastApi14() {
        // This tests the SDK level of the device running the app, not the build target.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
