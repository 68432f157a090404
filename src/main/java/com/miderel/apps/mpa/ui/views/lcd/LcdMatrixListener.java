/*
 * Callback that LcdMatrix invokes after its content changes while no batch is open.
 */
package com.miderel.apps.mpa.ui.views.lcd;

public interface LcdMatrixListener {
	void onMatrixChanged(LcdMatrix matrix);
}
