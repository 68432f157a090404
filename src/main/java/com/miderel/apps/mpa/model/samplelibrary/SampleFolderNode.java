/*
 * Folder node that lists its directory on demand. Subfolders become folder nodes and .wav or .mp3
 * files become sample nodes, one level per loadChildren call, and the listing runs on
 * SampleLibrary's executor because it is not instant.
 */
package com.miderel.apps.mpa.model.samplelibrary;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SampleFolderNode extends AbstractPathNode implements GroupNode {

    private static final long serialVersionUID = 1L;

    private SampleContext context;
    

    public SampleFolderNode(LibraryNode parent, SampleContext context, String path) {
        super(parent, path);
        
        this.context = context;
    }


    /**
     * The extension test ignores case, so "KICK.WAV" matches too.
     */
    private static boolean isAudioFile(String path) {
        return path.toLowerCase().endsWith(".wav") 
            || path.toLowerCase().endsWith(".mp3");
    }


    @Override
    public boolean isLoadingChildrenInstant() {
        return false;
    }
    
    @Override
    public List loadChildren() throws ChildrenNotAvailableException {
        try {
            // listFiles gives null when the path is not a readable directory, and the loop then
            // throws; that failure, like any failure while building a child, is reported as
            // ChildrenNotAvailableException and drops the whole listing.
            File[] files = new File(path).listFiles();
            
            List result = new ArrayList();
                      
            for (File file : files) {
                String filePath = file.getAbsolutePath();
                if (file.isDirectory()) {
                    result.add(new SampleFolderNode(this, context, filePath));
                }
                else if (isAudioFile(filePath)) {
                    result.add(new SampleNode(this, context, filePath));
                }
            }
            
            return result;
        }
        catch (Exception e) {
            throw new ChildrenNotAvailableException();
        }
    }
}
