/*
 * Gives the service's executor StoreThread instances, each wrapping the runnable the executor
 * passes in.
 */
package com.alvelor.mpastore;

import java.util.concurrent.ThreadFactory;

final class StoreThreadFactory implements ThreadFactory {
	final StoreService service;

	StoreThreadFactory(StoreService service) {
		this.service = service;
	}

	@Override
	public Thread newThread(Runnable command) {
		return new StoreThread(this, command);
	}
}
