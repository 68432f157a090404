/*
 * Input modes that a state's data reports through getControlMode.
 */
package com.miderel.apps.mpa.engine;

public enum ControlMode {

	PADS,

	SETTINGS,

	KEYBOARD

}
