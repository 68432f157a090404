/*
 * Pinch listener bound to a SongViewContainer. Both pinch callbacks return true for every event,
 * and neither one changes the container, the editor or any other state.
 */
package com.miderel.apps.mpa.ui.views.song;

import com.miderel.apps.mpa.ui.util.PinchDetector;
import com.miderel.apps.mpa.ui.util.SimplePinchListener;

final class ScaleGestureHandler extends SimplePinchListener {
    final SongViewContainer container;

    ScaleGestureHandler(SongViewContainer songViewContainer) {
        this.container = songViewContainer;
    }

    @Override
    public boolean onPinchStart(PinchDetector pinchDetector) {
        String tag = SongViewContainer.TAG;
        String message = "scale=" + pinchDetector.getScaleFactor();
        return true;
    }

    @Override
    public boolean onPinch(PinchDetector pinchDetector) {
        return true;
    }
}
