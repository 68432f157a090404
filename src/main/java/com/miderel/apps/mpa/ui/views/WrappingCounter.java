/*
 * Integer counter kept between 0 and size - 1 that wraps on add and notifies observers, first with
 * onStepped carrying the raw step, then with onChanged. size must be above zero, because % by zero
 * throws ArithmeticException.
 */
package com.miderel.apps.mpa.ui.views;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class WrappingCounter {
	private int value;
	private int size;
	private List observers;
	
	public WrappingCounter(int size) {
		observers = new ArrayList();
		this.size = size;
		value = 0;
	}
	
	private void notifyObservers() {
		WrappingCounterListener wrappingcounterlistener;
		for(Iterator iterator = observers.iterator(); iterator.hasNext(); wrappingcounterlistener.onChanged(this))
			wrappingcounterlistener = (WrappingCounterListener)iterator.next();
		
	}
	
	public final int getSize() {
		return size;
	}
	
	public final void add(int i) {
		// A zero step changes nothing and notifies nobody.
		if(i != 0) {
			value = value + i;
			
			// keep the value within [0, size)
			if(value >= size)
				value = value % size;
			else
				if(value < 0)
					value = (size - -value % size) % size;
				
			WrappingCounterListener wrappingcounterlistener;
			for(Iterator iterator = observers.iterator(); iterator.hasNext(); wrappingcounterlistener.onStepped(this, i))
				wrappingcounterlistener = (WrappingCounterListener)iterator.next();
			
			notifyObservers();
		}
	}
	
	public final void addObserver(WrappingCounterListener wrappingcounterlistener) {
		observers.add(wrappingcounterlistener);
	}
	
	public final int getValue() {
		return value;
	}
}
