/*
 * Serializable, cloneable state data reporting its control mode and engine state code.
 */
package com.miderel.apps.mpa.engine;

import java.io.Serializable;

public interface EngineStateData extends Serializable, Cloneable {
    ControlMode getControlMode();

    int getEngineStateCode();
}
