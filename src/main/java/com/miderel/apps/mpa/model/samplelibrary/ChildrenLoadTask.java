/*
 * Callable that wraps a group node's loadChildren so SampleLibrary can run it inside a FutureTask,
 * either on the calling thread or on its executor; failures surface through the future's get.
 */
package com.miderel.apps.mpa.model.samplelibrary;

import java.util.List;
import java.util.concurrent.Callable;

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
            return node.loadChildren();
        }
        catch (Exception e) {
            throw e;
        }
    }
}
