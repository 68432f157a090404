package com.miderel.apps.mpa.display;

import com.miderel.apps.mpa.ui.views.AnalogButton;
import com.miderel.apps.mpa.ui.views.EdgeWheel;
import com.miderel.apps.mpa.ui.views.Keyboard;
import com.miderel.apps.mpa.ui.views.lcd.LcdScreen;

/**
 * Supplies the widgets the controller binds. getPadButton is called for every index from 0 to
 * Model.getTotalPads() - 1. The controller makes each keyboard-side button share the state of its
 * twin on the pads side.
 */
public interface PanelView
{
	AnalogButton getPadButton(int i);

	LcdScreen getMainLcd();

	AnalogButton getBackButton();

	AnalogButton getDoItButton();

	AnalogButton getModeButton();

	AnalogButton getPlayButton();

	AnalogButton getSampleButton();

	AnalogButton getPanicButton();

	EdgeWheel getEdgeWheel();

	AnalogButton getRecButton();

	AnalogButton getOverdubButton();

	AnalogButton getKeybButton();

	AnalogButton getKeyboardModeButton();

	LcdScreen getSecondaryLcd();

	Keyboard getKeyboard();

	AnalogButton getKeyboardBackButton();

	AnalogButton getKeyboardDoItButton();

	AnalogButton getKeyboardPlayButton();

	AnalogButton getKeyboardOverdubButton();

	AnalogButton getKeyboardRecButton();
}
