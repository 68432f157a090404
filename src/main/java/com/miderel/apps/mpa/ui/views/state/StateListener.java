/*
 * Callback through which views receive engine state data updates.
 */
package com.miderel.apps.mpa.ui.views.state;

import com.miderel.apps.mpa.engine.EngineStateData;

public interface StateListener {
	void onStateChanged(EngineStateData stateData);
}
