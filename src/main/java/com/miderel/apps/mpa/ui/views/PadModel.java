/*
 * Holds one pad's name, pressed flag and a value bounded by MathUtils.clamp to 0 and 1, and calls
 * its PadListeners when these change. Each setter compares before storing, so setting the current
 * value notifies nobody. Any change calls onStateChanged, and a rename calls onNameChanged first.
 */
package com.miderel.apps.mpa.ui.views;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.miderel.libs.math.MathUtils;

public final class PadModel {
	private List listeners;
	private String name;
	private boolean pressed;
	private float value;
	
	public PadModel() {
		listeners = new ArrayList();
		name = "PAD";
		pressed = false;
		value = 0.0F;
	}
	
	private void notifyChanged() {
		PadListener padlistener;
		for(Iterator iterator = listeners.iterator(); iterator.hasNext(); padlistener.onStateChanged(this))
			padlistener = (PadListener)iterator.next();
		
	}
	
	public final String getName() {
		return name;
	}
	
	public final void setValue(float f) {
		// Compared after clamping, so setting 1.5 on a pad already at 1 is no change.
		f = MathUtils.clamp(f, 0.0F, 1.0F);
		if(value != f) {
			value = f;
			for(Object listener : listeners) {}
			notifyChanged();
		}
	}
	
	public final void addListener(PadListener padlistener) {
		listeners.add(padlistener);
	}
	
	public final void setName(String newName) {
		// Null is stored as an empty string, so name is never null for the equals call.
		if(newName == null)
			newName = "";
		
		if(!name.equals(newName)) {
			name = newName;
			
			PadListener padlistener;
			for(Iterator iterator = listeners.iterator(); iterator.hasNext(); padlistener.onNameChanged(this))
				padlistener = (PadListener)iterator.next();
			
			notifyChanged();
		}
	}
	
	public final void setPressed(boolean flag, long l) {
		if(pressed != flag) {
			pressed = flag;
			if(pressed)
				for(Object listener : listeners) {}
			else
				for(Object listener : listeners) {}
			
			notifyChanged();
		}
	}
	
	public final void removeListener(PadListener padlistener) {
		listeners.remove(padlistener);		
	}
	
	public final boolean isPressed() {
		return pressed;
	}
	
	public final float getValue() {
		return value;
	}
}
