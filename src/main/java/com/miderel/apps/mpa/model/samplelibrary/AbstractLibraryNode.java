/*
 * Base for library tree nodes that keeps the parent given at construction and returns it
 * unchanged; the root node passes null.
 */
package com.miderel.apps.mpa.model.samplelibrary;

abstract class AbstractLibraryNode implements LibraryNode {

    private static final long serialVersionUID = 1L;

    private final LibraryNode parent;
    
    
    public AbstractLibraryNode(LibraryNode parent) {
        this.parent = parent;
    }
    

    @Override
    public final LibraryNode getParent() {
        return parent;
    }
}
