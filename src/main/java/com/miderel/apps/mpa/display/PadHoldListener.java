/*
 * Links one pad to the engine and animates its value: a press posts message 1010 with the pad
 * index, and a release posts 1020. When VersionChecks.isAtLeastApi14() is true, a press sets the
 * pad to full and a release starts a fade that onTick then lowers. startFade and lightUp set the
 * same fading flag from outside.
 */
package com.miderel.apps.mpa.display;

import android.view.MotionEvent;

import com.miderel.apps.mpa.engine.Engine;
import com.miderel.apps.mpa.engine.EngineMessages;
import com.miderel.apps.mpa.ui.views.PadModel;
import com.miderel.apps.mpa.ui.views.PressHandler;
import com.miderel.libs.math.VersionChecks;

final class PadHoldListener extends PressHandler {

  private Engine engine;
  private final int padIndex;
  private boolean fading = false;

  public PadHoldListener(Engine engine, PadModel pad, int padIndex) {
    super(pad);
    this.engine = engine;
    this.padIndex = padIndex;
  }

  public void startFade() {
    fading = true;
  }

  public void lightUp(float player_decay_time_sec) {
    getPad().setValue(1);
    fading = false;
  }

  /**
   * While fading, the pad value falls linearly from 1 to 0 over 0.2 s; e.g. a 50 ms frame lowers
   * it by 0.25. At or below 0.01 it snaps to 0 and fading stops.
   */
  @Override public void onTick(long millis, int elapsedTime) {
    super.onTick(millis, elapsedTime);
    if (fading) {
      final PadModel pad = getPad();
      float newValue = pad.getValue();
      // The threshold is checked before subtracting, so one tick can leave a negative value, e.g.
      // 0.05 minus 0.25 gives -0.2, which the next tick snaps to 0.
      if (newValue <= 0.01f) {
        pad.setValue(0);
        fading = false;
      } else {
        float time_sec = elapsedTime / 1000f;
        float period_sec = 0.2f;
        newValue = newValue - time_sec / period_sec;
        pad.setValue(newValue);
      }
    }
  }

  @Override protected void onPress(MotionEvent event) {
    super.onPress(event);
    engine.postMessage(EngineMessages.obtain(1010, padIndex));
    if (VersionChecks.isAtLeastApi14()) {
      fading = false;
      getPad().setValue(1);
    }
  }

  @Override protected void onRelease(MotionEvent event) {
    super.onRelease(event);
    engine.postMessage(EngineMessages.obtain(1020, padIndex));
    if (VersionChecks.isAtLeastApi14()) {
      fading = true;
    }
  }
}
