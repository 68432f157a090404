/*
 * Serializable node of the sample library tree, with a parent and a title.
 */
package com.miderel.apps.mpa.model.samplelibrary;

import java.io.Serializable;

public interface LibraryNode extends Serializable {

    LibraryNode getParent();

    String getTitle();
}
