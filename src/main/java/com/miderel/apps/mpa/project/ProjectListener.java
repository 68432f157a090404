/*
 * Callbacks that ProjectManager fires after loading, renaming, deleting or switching projects, and
 * when loading fails.
 */
package com.miderel.apps.mpa.project;

public interface ProjectListener {

    void onProjectsLoaded();

    void onError(Throwable e);

    void onProjectDeleted(boolean success);

    void onProjectRenamed(boolean success, boolean isDuplicate);

    void onProjectChanged();

}
