/*
 * Filename filter that accepts any name ending in ".bin"; ProjectManager.loadProjects passes it to
 * listFiles to find project files in the store directory.
 */
package com.miderel.apps.mpa.project;

import java.io.File;
import java.io.FilenameFilter;

final class BinFileFilter implements FilenameFilter {

    final ProjectManager projectManager;

    BinFileFilter(ProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    @Override
    public boolean accept(File dir, String filename) {
        return filename.endsWith(".bin");
    }

}
