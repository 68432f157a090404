/*
 * Contract for nodes with children; SampleLibrary runs loadChildren directly when
 * isLoadingChildrenInstant is true, and otherwise on its executor.
 */
package com.miderel.apps.mpa.model.samplelibrary;

import java.util.List;

public interface GroupNode extends LibraryNode {

    public static class ChildrenNotAvailableException extends Exception {

        private static final long serialVersionUID = 1L;
    }

    boolean isLoadingChildrenInstant();

    List loadChildren() throws ChildrenNotAvailableException;
}
