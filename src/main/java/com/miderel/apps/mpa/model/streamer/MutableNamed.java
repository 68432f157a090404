/*
 * Something with a name and a muted flag, both changeable.
 */
package com.miderel.apps.mpa.model.streamer;

public interface MutableNamed {
	String getName();
	void setName(String name);
	void setMuted(boolean muted);
	boolean isMuted();
}
