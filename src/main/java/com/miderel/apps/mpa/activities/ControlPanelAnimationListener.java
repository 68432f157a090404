/*
 * Reacts only to the end of an animation: it updates the sequencer activity's engine bridge layout
 * first, then refreshes it; start and repeat callbacks do nothing.
 */
package com.miderel.apps.mpa.activities;

import android.view.animation.Animation;

final class ControlPanelAnimationListener implements Animation.AnimationListener {
    final SequencerActivity activity;

    ControlPanelAnimationListener(SequencerActivity activity) {
        this.activity = activity;
    }

    public void onAnimationEnd(Animation animation) {
        activity.engineBridge.updateLayout();
        activity.engineBridge.refresh();
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }
}
