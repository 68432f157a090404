package com.miderel.apps.mpa.display;

import android.view.MotionEvent;

import com.miderel.apps.mpa.engine.Engine;
import com.miderel.apps.mpa.ui.views.PadModel;
import com.miderel.apps.mpa.ui.views.PressHandler;

/**
 * A pad press is sent to the engine as an empty message whose code is the pad index. The base
 * handler runs first.
 */
public final class PadPressListener extends PressHandler {

  private final Engine engine;
  private final int padIndex;

  public PadPressListener(Engine engine, PadModel pad, int padIndex) {
    super(pad);
    this.engine = engine;
    this.padIndex = padIndex;
  }

  @Override protected void onPress(MotionEvent event) {
    super.onPress(event);
    engine.postEmptyMessage(padIndex);
  }
}
