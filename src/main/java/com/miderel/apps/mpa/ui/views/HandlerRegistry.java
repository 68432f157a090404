/*
 * Groups touch handlers for ExclusiveToggleHandler; the HashSet keeps each handler once and
 * iterates in no set order.
 */
package com.miderel.apps.mpa.ui.views;

import java.util.HashSet;
import java.util.Set;

public final class HandlerRegistry {
	private Set handlers;
	
	public HandlerRegistry() {
		handlers = new HashSet();
	}
	
	public Iterable getHandlers() {
		return handlers;
	}
	
	public void register(PadTouchHandler handler) {
		handlers.add(handler);
	}
}
