/*
 * Thread factory for the library's single-thread executor; every thread it creates gets the same
 * name, built from SampleLibrary's simple name.
 */
package com.miderel.apps.mpa.model.samplelibrary;

import java.util.concurrent.ThreadFactory;

final class LibraryThreadFactory implements ThreadFactory {
    
    final SampleLibrary library;
        

    LibraryThreadFactory(SampleLibrary library) {
        this.library = library;
    }


    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, SampleLibrary.class.getSimpleName() + " Executor");
    }
}
