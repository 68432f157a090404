package com.facebook.android;

/**
 * Stand-in for the Facebook SDK error type: only named by the app's listeners.
 */
public class FacebookError extends RuntimeException {
}
