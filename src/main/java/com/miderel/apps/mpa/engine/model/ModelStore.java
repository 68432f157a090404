/*
 * Shared-Model access: wrap reads and writes in matching lock/unlock calls, and request delayed or
 * immediate saves.
 */
package com.miderel.apps.mpa.engine.model;

public interface ModelStore {

	public abstract void lockRead();

	public abstract void lockWrite();

	public abstract void scheduleSave();
	
	public abstract void saveNow();

	public abstract Model getModel();

	public abstract void unlockRead();

	public abstract void unlockWrite();

}
