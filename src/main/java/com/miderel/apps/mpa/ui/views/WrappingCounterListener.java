package com.miderel.apps.mpa.ui.views;

public interface WrappingCounterListener {
	public abstract void onChanged(WrappingCounter wrappingcounter);
	/**
	 * step is the step as passed to add, before wrapping.
	 */
	public abstract void onStepped(WrappingCounter wrappingcounter, int step);
}
