package com.android.vending.licensing;

/**
 * Stand-in for the licence library's obfuscator of cached licence responses (the licence server
 * cannot be had here; see LicenseChecker). Nothing is cached, so there is nothing to obfuscate.
 */
public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
