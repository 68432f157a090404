/*
 * Library node tied to a file system path, whose title is the path's last name element, worked out
 * once in the constructor.
 */
package com.miderel.apps.mpa.model.samplelibrary;

import java.io.File;

abstract class AbstractPathNode extends AbstractLibraryNode implements PathNode {

    private static final long serialVersionUID = 1L;
    
    
    protected final String path;
    private String title;
    

    public AbstractPathNode(LibraryNode parent, String path) {
        super(parent);
        
        this.path = path;

        File file = new File(path);
        this.title = file.getName();
        // An empty name, as for the path "/" or "", becomes "<unknown>"; "/samples/kick.wav" gives
        // "kick.wav".
        if ("".equals(this.title) || this.title == null) {
            this.title = "<unknown>";
        }
    }


    public final String getPath() {
        return path;
    }
    
    @Override
    public String getTitle() {
        return title;
    }
}
