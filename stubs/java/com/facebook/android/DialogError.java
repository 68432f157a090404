package com.facebook.android;

/**
 * Stand-in for the Facebook SDK dialog error type: only named by the app's listeners.
 */
public class DialogError extends Throwable {
}
