/*
 * Top of the sample library tree: one folder node per configured path is built in the constructor,
 * so loadChildren returns the prepared list at once without touching the disk.
 */
package com.miderel.apps.mpa.model.samplelibrary;

import java.util.ArrayList;
import java.util.List;

class RootNode extends AbstractLibraryNode implements GroupNode {

    private static final long serialVersionUID = 1L;
    
    
    private final List children = new ArrayList();


    public RootNode(SampleContext context, String[] folderPaths) {
        super(null);

        for (String folderPath : folderPaths) {
            children.add(new SampleFolderNode(this, context, folderPath));
        }
    }


    @Override
    public String getTitle() {
        return "<root>";
    }
    
    @Override
    public boolean isLoadingChildrenInstant() {
        return true;
    }
    
    @Override
    public List loadChildren() {
        // Returns the internal list itself, not a copy.
        return children;
    }
}
