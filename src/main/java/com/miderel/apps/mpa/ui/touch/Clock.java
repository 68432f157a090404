/*
 * Single UI-thread timer that ticks roughly every 100 ms by posting a ClockTick to a Handler, then
 * calls onTick on each registered ClockListener. Listeners are weak keys, so a listener no longer
 * referenced elsewhere drops out without removal. Each tick schedules the next one unless the
 * clock is paused, and resume starts a new chain.
 */
package com.miderel.apps.mpa.ui.touch;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.Iterator;
import java.util.WeakHashMap;

public final class Clock {

	private static Clock instance = null;
	
	private static String TAG = Clock.class.getSimpleName();

	/**
	 * Listeners are the keys and the values are always null; there is no remove method, so garbage
	 * collection is the only way a listener leaves.
	 */
	private WeakHashMap listeners = new WeakHashMap();
	/**
	 * -1 means there was no previous tick. The first tick after creation or resume is then posted
	 * relative to now and reports a delta of 1.
	 */
	private long lastTick;
	private android.os.Handler handler;
	private int period = 100; 
	private Runnable tickRunnable;
	private boolean paused = false;
	private int underruns = 0;
	
	private Clock() {
		tickRunnable = new ClockTick(this);
		lastTick = -1;
		handler = new android.os.Handler();
		scheduleTick();
	}
	
	/**
	 * A Handler built without a Looper binds to the calling thread's Looper, which is why the
	 * first call must be on the main thread.
	 */
	public static Clock getInstance() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("Invalid thread, getClock() can only be called from UI thread");
		}
		if (Clock.instance == null) {
			Clock.instance = new Clock();
		}
		return Clock.instance;
	}
	
	private void scheduleTick() {
		if (lastTick == -1) {
			handler.postDelayed(tickRunnable, period);
		} else {
			// Ticks are aligned to the previous tick. With lastTick 1000 the target is 1100; if
			// now is already 1150, the tick moves to 1200 and an underrun is counted, with a
			// warning logged every 50th underrun.
			long time = lastTick + period;
			if (now() > time) {
				underruns++;
				if (underruns >= 50) {
					Log.w(TAG, underruns + " clock underruns");
					underruns = 0;
				}
				handler.postAtTime(tickRunnable, time + period);
			} else {
				handler.postAtTime(tickRunnable, time);
			}
		}
	}
	
	final void tick() {
		long prevTime = lastTick;
		lastTick = now();
		Iterator iterator = listeners.keySet().iterator();
		while (iterator.hasNext()) {
			ClockListener listener = (ClockListener) iterator.next();
			long tickNow = now();
			// Delta is measured from the previous tick's start to this listener's call, so later
			// listeners in one tick can see a slightly larger value.
			listener.onTick(tickNow, prevTime == -1 ? 1 : (int) (tickNow - prevTime));
		}
		if (!paused) {
			scheduleTick();
		}
	}

	public void addListener(ClockListener listener) {
		listeners.put(listener, null);
	}

	public long now() {
		return SystemClock.uptimeMillis();
	}
	
	public void pause() {
		if (!paused) {
			paused = true;
			// A tick already posted would run on and, after a quick resume, start a second chain.
			handler.removeCallbacks(tickRunnable);
		}
	}
	
	public void resume() {
		if (paused) {
			paused = false;
			// Clearing lastTick keeps the paused gap out of the next delta and keeps the next tick
			// from being aligned to a stale time.
			lastTick = -1;
			scheduleTick();
		}
	}

}
