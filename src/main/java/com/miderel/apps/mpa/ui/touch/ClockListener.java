/*
 * Receives each Clock tick with the current uptime in milliseconds and the milliseconds since the
 * previous tick.
 */
package com.miderel.apps.mpa.ui.touch;

public interface ClockListener {
	void onTick(long time, int delta);
}
