package com.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the licence library's policy (the licence server cannot be had here; see
 * LicenseChecker). No server answer ever allows access, so there is nothing to decide on.
 */
public class ServerManagedPolicy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
