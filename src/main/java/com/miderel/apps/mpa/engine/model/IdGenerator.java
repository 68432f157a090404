package com.miderel.apps.mpa.engine.model;

/**
 * An interface for ID auto-generation.
 *
 */
public interface IdGenerator {

	long generateNextLongId();

}
