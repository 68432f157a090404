/*
 * onPinchStart decides whether scaling begins; when onPinch returns true, the current event
 * becomes the new start.
 */
package com.miderel.apps.mpa.ui.util;

public interface PinchListener {
    boolean onPinchStart(PinchDetector detector);
    boolean onPinch(PinchDetector detector);
}
