/*
 * Reacts to the end of a SequencerActivity settings-panel animation by queuing
 * PostAnimationCleanupRunnable on that panel.
 */
package com.miderel.apps.mpa.activities;

import android.view.animation.Animation;

final class AnimationEndListener implements Animation.AnimationListener {
  final SequencerActivity activity;

  AnimationEndListener(SequencerActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onAnimationStart(Animation animation) {
    // nop
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
    // nop
  }

  @Override
  public void onAnimationEnd(Animation animation) {
    // Posting defers the cleanup until this callback has returned, instead of removing panel
    // children from inside the animation callback.
    activity.settingPanel.post(new PostAnimationCleanupRunnable(this));
  }
}
