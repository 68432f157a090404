package com.miderel.apps.mpa.model.samplelibrary;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Adapts loadChildren to Callable so SampleLibrary can wrap it in a FutureTask.
 */
final class ChildrenLoadTask implements Callable {

    final SampleLibrary library;
    
    final GroupNode node;
    
    
    ChildrenLoadTask(SampleLibrary library, GroupNode node) {
        this.library = library;
        this.node = node;
    }


    @Override
    public List call() throws GroupNode.ChildrenNotAvailableException {
        try {
            List result = node.loadChildren();
            String message = "Loaded " + result.size() + " children for " + node.getTitle();
            
            return result;
        }
        catch (Exception e) {
            String message = "Loading children for " + node.getTitle() + " failed: " + e;
            // Rethrown unchanged; a caller of Future.get receives it wrapped in an
            // ExecutionException.
            throw e;
        }
    }
}
