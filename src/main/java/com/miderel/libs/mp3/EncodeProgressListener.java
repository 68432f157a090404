/*
 * Callback contract a long encode job polls to report percent progress and check for cancellation.
 */
package com.miderel.libs.mp3;

public interface EncodeProgressListener {
    void onProgress(int percents);
    boolean isCancelled();
}
