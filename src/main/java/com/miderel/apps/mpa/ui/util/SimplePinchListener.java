/*
 * Accepts every pinch start and never rebases, so getScaleFactor stays relative to where the pinch
 * began.
 */
package com.miderel.apps.mpa.ui.util;

public class SimplePinchListener implements PinchListener {
    @Override
    public boolean onPinchStart(PinchDetector detector) {
        return true;
    }

    @Override
    public boolean onPinch(PinchDetector detector) {
        return false;
    }

}
