package com.miderel.apps.mpa.display;

import android.view.MotionEvent;

import com.miderel.apps.mpa.engine.Engine;
import com.miderel.apps.mpa.ui.views.PadModel;
import com.miderel.apps.mpa.ui.views.PressHandler;

/**
 * A button press is sent to the engine as an empty message whose code is the button's message id.
 * The base handler runs first.
 */
public final class ButtonPressListener extends PressHandler {

  private final Engine engine;
  private final int messageId;

  public ButtonPressListener(Engine engine, PadModel pad, int messageId) {
    super(pad);
    this.engine = engine;
    this.messageId = messageId;
  }

  @Override protected void onPress(MotionEvent event) {
    super.onPress(event);
    engine.postEmptyMessage(messageId);
  }
}
