/*
 * Single shared count of active touches: increments and decrements pair up, the count never drops
 * below zero, and isActive reports whether any remain.
 */
package com.miderel.apps.mpa.ui.views;

public final class ActiveTouchCounter {
	private final static ActiveTouchCounter INSTANCE = new ActiveTouchCounter();
	private int count = 0;
	
	private ActiveTouchCounter() {}
	
	public static ActiveTouchCounter getInstance() {
		return INSTANCE;
	}
	
	public void increment() {
		count++;
	}

	public void decrement() {
		count--;
		if(count<0) count = 0;
	}

	public boolean isActive() {
		return count > 0;
	}
}
