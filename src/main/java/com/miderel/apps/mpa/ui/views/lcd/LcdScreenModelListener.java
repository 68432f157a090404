package com.miderel.apps.mpa.ui.views.lcd;

/**
 * Callback that LcdScreenModel calls after its light level actually changes.
 */
public interface LcdScreenModelListener {
	public void onModelChanged(LcdScreenModel model);
}
