/*
 * Runs the runnable handed over by its factory and logs any Throwable under the service's log tag
 * instead of letting it escape the thread.
 */
package com.alvelor.mpastore;

import android.util.Log;

final class StoreThread extends Thread {
	final StoreThreadFactory factory;
	final Runnable task;
	
	StoreThread(StoreThreadFactory factory, Runnable task) {
		super();
		this.factory = factory;
		this.task = task;
	}

	@Override
	public void run() {
		try {
			task.run();
		} catch (Throwable e) {
			Log.e(StoreService.LOG_TAG, "Error in the store client executor", e);
		}
	}
}
