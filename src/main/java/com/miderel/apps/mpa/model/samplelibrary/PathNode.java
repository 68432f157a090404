/*
 * Marker interface for library nodes backed by a file system path.
 */
package com.miderel.apps.mpa.model.samplelibrary;

public interface PathNode extends LibraryNode {
}
