/*
 * Drives a pad's value from the shared clock and posts a key message to the Engine on each press.
 * On each tick, a pad that is not sustained decays toward 0 over releaseTime. A sustained pad
 * stays at the 1 set by setSustained or, when oscillating, follows a sine between 0.5 and 1.
 * setKey chooses the message, and -1 sends none.
 */
package com.miderel.apps.mpa.ui.views;

import android.view.MotionEvent;

import com.miderel.apps.mpa.engine.Engine;

public class EngineTouchHandler extends PressHandler {
	private final Engine engine;

	private float releaseTime = 0.5F;
	private boolean sustained = false;
	private boolean oscillating = false;
	private int key = -1;
	
	public EngineTouchHandler(PadModel pad, Engine engine) {
		super(pad);
		this.engine = engine;
	}
	
	public void setKey(int key) {
		this.key = key;
	}

    @Override
    public void onTick(long currentTimeMillis, int delta) {
        super.onTick(currentTimeMillis, delta);
        
        if(!sustained) {
        	// decay while not sustained
            if (this.getPad().getValue() <= 0.01f) {
            	this.getPad().setValue(0.0f);
            }
            else {
                // The step is delta / 1000 / releaseTime: with releaseTime 0.5 and delta 20, each
                // tick takes 0.04 off, so a full pad empties in 25 ticks.
                float decrement = (float)delta/1000f/releaseTime;            	
            	this.getPad().setValue(this.getPad().getValue()-decrement);
            }
        }
        else if(oscillating) {
        	// The low 24 bits of the time fit an int; every 6 units is one degree and % 180 wraps,
        	// so a cycle takes 1080 units, e.g. 540 gives 90 degrees and a value of 1.
        	double arg = Math.toRadians((int)(currentTimeMillis & 0xffffffL)/6.0%180.0);
        	float sine = (float)(0.5f+Math.sin(arg)*0.5f);
        	this.getPad().setValue(sine);
        }
    }

    @Override
    protected void onPress(MotionEvent event) {
    	super.onPress(event);
    	if(key != -1) {
    		engine.postEmptyMessage(key);
    	}
    }
	
    public final void setSustained(boolean flag) {
        sustained = flag;
        if(flag) getPad().setValue(1.0F);
    }
    
    public final void setOscillating(boolean flag) {
    	oscillating = flag;
    }
}
