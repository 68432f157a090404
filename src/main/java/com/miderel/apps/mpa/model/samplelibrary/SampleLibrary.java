/*
 * Entry point of the sample library. It owns the root node and a single-thread executor, and hands
 * back a Future for each child listing, run on the caller's thread for instant nodes and queued on
 * the executor otherwise.
 */
package com.miderel.apps.mpa.model.samplelibrary;

import android.util.Log;

import com.miderel.apps.mpa.engine.Engine;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public final class SampleLibrary {
    
    static final String TAG = SampleLibrary.class.getSimpleName();


    private ExecutorService executor;
    
    private RootNode root;
    
    
    public SampleLibrary(Engine engine, String[] sampleFolders) {
        SampleContext context = new SampleContext(engine);
        
        this.root = new RootNode(context, sampleFolders);
        // There is one worker thread, so queued listings run one after another in submission
        // order.
        this.executor = Executors.newSingleThreadExecutor(new LibraryThreadFactory(this));
    }


    public final Future loadChildrenAsync(GroupNode node) {
        ChildrenLoadTask task = new ChildrenLoadTask(this, node);
        FutureTask futureTask = new FutureTask(task);

        if (node.isLoadingChildrenInstant()) {
            // Runs synchronously, so the returned future is already done.
            futureTask.run();
        }
        else {
            this.executor.submit(futureTask);
        }
        
        return futureTask;
    }


    public final void dispose() {
        try {
            // Interrupts running work, and the executor rejects later submissions.
            executor.shutdownNow();
        }
        catch (Throwable e) {
            Log.e(TAG, "Failed to dispose the sample library: " + e);
        }
    }


    public final GroupNode getRoot() {
        return this.root;
    }
}
