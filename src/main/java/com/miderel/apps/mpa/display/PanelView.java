package com.miderel.apps.mpa.display;

import com.miderel.apps.mpa.ui.views.AnalogButton;
import com.miderel.apps.mpa.ui.views.EdgeWheel;
import com.miderel.apps.mpa.ui.views.Keyboard;
import com.miderel.apps.mpa.ui.views.lcd.LcdScreen;

/**
 * Supplies the widgets the controller binds. getPadButton is called for every index from 0 to
 * Model.getTotalPads() - 1. The controller makes each alt button share its primary button's state.
 */
public interface PanelView
{
	AnalogButton getPadButton(int i);

	LcdScreen getMainLcd();

	AnalogButton getPlayButton();

	AnalogButton getStopButton();

	AnalogButton getRecordButton();

	AnalogButton getTopKnobButton();

	AnalogButton getSideKnobButton();

	AnalogButton getSwitchButton();

	EdgeWheel getEdgeWheel();

	AnalogButton getBottomKnobButton();

	AnalogButton getBottomAltKnobButton();

	AnalogButton getNavButton();

	AnalogButton getNavAltButton();

	LcdScreen getSecondaryLcd();

	Keyboard getKeyboard();

	AnalogButton getModeButton();

	AnalogButton getModeAltButton();

	AnalogButton getTopKnobAltButton();

	AnalogButton getBottomAltButton();

	AnalogButton getBottomAltButton2();
}
