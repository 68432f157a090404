package com.android.vending.licensing;

/**
 * Stand-in for the licence library's result callback (the licence server cannot be had here; see
 * LicenseChecker). Only the members the app implements and names.
 */
public interface LicenseCheckerCallback {

    /** The licence is valid. */
    void a();

    /** The licence is not valid. */
    void b();

    /** The check could not be made. */
    void a(ApplicationErrorCode errorCode);

    /** Why a check could not be made; the stand-in never reports one. */
    enum ApplicationErrorCode {
    }
}
