/*
 * Runs after a settings-panel animation ends to drop the panel's animations, remove the outgoing
 * child and tell the engine bridge that the panel has switched.
 */
package com.miderel.apps.mpa.activities;

final class PostAnimationCleanupRunnable implements Runnable {
  final AnimationEndListener listener;

  PostAnimationCleanupRunnable(AnimationEndListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    listener.activity.settingPanel.setInAnimation(null);
    listener.activity.settingPanel.setOutAnimation(null);
    // Keep only the view that is currently shown
    if (listener.activity.settingPanel.getChildCount() > 1) {
      // Only one child is removed: index 1 when child 0 is displayed, otherwise index 0.
      if (listener.activity.settingPanel.getCurrentView() == listener.activity.settingPanel
          .getChildAt(0)) {
        listener.activity.settingPanel.removeViewAt(1);
      } else {
        listener.activity.settingPanel.removeViewAt(0);
      }
    }
    listener.activity.engineBridge.onPanelSwitched();
  }
}
