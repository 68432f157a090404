/*
 * Manages named projects stored as name.bin plus an optional name.song in Model's store directory,
 * with the default project kept under the base name model__. loadProjects rebuilds the sorted name
 * list and reads the current project from the SharedPreferences key projectName. setCurrentProject
 * writes that key back and reloads, so each switch, successful rename or duplicate, and delete
 * ends with a fresh list. Results reach the ProjectListener through callbacks rather than return
 * values. loadProjects must run before any method that uses currentProject.
 */
package com.miderel.apps.mpa.project;

import android.content.SharedPreferences;
import android.util.Log;

import com.miderel.apps.mpa.engine.model.Model;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProjectManager {

    private static final String TAG = ProjectManager.class.getSimpleName();

    private final ProjectListener listener;
    private final SharedPreferences preferences;
    private final ProjectExportInfo exportInfo;

    /**
     * Immutable empty list until loadProjects, which swaps in a new ArrayList on each call, so a
     * list obtained earlier from getProjectNames is not updated.
     */
    private List projectNames = Collections.emptyList();
    private String currentProject;

    public ProjectManager(ProjectListener listener, SharedPreferences preferences,
            ProjectExportInfo exportInfo) {
        this.listener = listener;
        this.preferences = preferences;
        this.exportInfo = exportInfo;

        String message = "Got export info for " + exportInfo.getSequenceCount() + " sequences";
    }

    /**
     * The default project maps to the base name model__; for example, project "Beat" gives
     * store/Beat.bin. Needs currentProject to be set.
     */
    private File getBinFile() {
        return new File(Model.getStoreDirectory(), (currentProject
                .equals("(Default Project)") ? "model__" : currentProject) + ".bin");
    }

    private File getSongFile() {
        return new File(Model.getStoreDirectory(), (currentProject
                .equals("(Default Project)") ? "model__" : currentProject) + ".song");
    }

    final void loadProjects() {
        try {
            this.projectNames = new ArrayList();
            this.currentProject = null;

            // listFiles returns null when the directory cannot be listed; the loop then throws,
            // and the catch passes the error to onError.
            File[] files = new File(Model.getStoreDirectory())
                    .listFiles(new BinFileFilter(this));
            for (File file : files) {
                String fileName = file.getName();
                if (!fileName.startsWith(".")) {
                    // Drops the four characters of ".bin"; for example, "Beat.bin" becomes "Beat".
                    String projectName = fileName.substring(0, fileName.length() - 4);
                    // The default project's file model__.bin is shown under the display name
                    // "(Default Project)".
                    if (projectName.equals("model__")) {
                        projectName = null;
                    }
                    if (projectName == null) {
                        projectName = "(Default Project)";
                    }
                    projectNames.add(projectName);
                }
            }

            // Sentinel entry that ProjectPresenter.onProjectSelected turns into the create dialog.
            projectNames.add("(Create a new project..)");

            // Natural string order; names starting with "(" come ahead of names starting with a
            // letter, digit or underscore, and "(Create" precedes "(Default".
            Collections.sort(projectNames);

            // setCurrentProject stores null for the default project, which removes the key, so
            // this default brings the name back.
            currentProject = preferences.getString("projectName", "(Default Project)");

            listener.onProjectsLoaded();

        } catch (Exception e) {
            listener.onError(e);
        }
    }

    /**
     * Does nothing, and notifies nobody, when the new name equals the current one. A rename moves
     * the files; a duplicate copies them and keeps the originals. The .song file is optional. Both
     * fail on the name of an existing project, whose files stay.
     */
    final void renameProject(String newName, boolean isDuplicate) {
        boolean success = false;
        if (!newName.equals(currentProject)) {

            File oldBinFile = getBinFile();
            File oldSongFile = getSongFile();
            File newBinFile = new File(oldBinFile.getParentFile(), newName + ".bin");
            File newSongFile = new File(oldSongFile.getParentFile(), newName + ".song");

            if (!isDuplicate) {
                // Refuses to overwrite an existing .bin file; renameTo's result decides success.
                success = !newBinFile.exists() && oldBinFile.renameTo(newBinFile);
                // Short-circuiting skips the .song move when the .bin move failed; a present .song
                // must also move for the rename to count.
                if (oldSongFile.exists() && (!success || !oldSongFile.renameTo(newSongFile))) {
                    success = false;
                }
            } else if (!newBinFile.exists()) {
                try {
                    // Set before copying so that an exception during either copy turns it back to
                    // false in the catch.
                    success = true;
                    FileUtils.copyFile(oldBinFile, newBinFile);
                    if (oldSongFile.exists()) {
                        FileUtils.copyFile(oldSongFile, newSongFile);
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Error while copying", t);
                    success = false;
                }
            }

            if (success) {
                // setCurrentProject already calls onProjectChanged and reloads the list before
                // onProjectRenamed below fires.
                setCurrentProject(newName);
            }

            listener.onProjectRenamed(success, isDuplicate);
        }
    }

    /**
     * The trim check rejects names made only of spaces, which the regex alone would accept; the
     * regex allows letters, digits, underscore and space, so "My Song 2" passes and "a-b" or
     * "(Default Project)" fail.
     */
    final boolean isValidName(String name) {
        return name.trim().length() > 0 && name.matches("[\\w ]+");
    }

    public final List getProjectNames() {
        return projectNames;
    }

    /**
     * Commits the preference first, then notifies, then reloads, so loadProjects reads back the
     * value just written.
     */
    final void setCurrentProject(String newProject) {
        preferences.edit().putString("projectName",
                newProject.equals("(Default Project)") ? null : newProject).commit();
        currentProject = newProject;
        listener.onProjectChanged();
        loadProjects();
    }

    public final String getCurrentProject() {
        return currentProject;
    }

    public final boolean isCustomProject() {
        return !currentProject.equals("(Default Project)");
    }

    /**
     * Deletes only the .bin file and leaves any .song file in place, then switches to the default
     * project, which also reloads the list.
     */
    final void deleteCurrentProject() {
        boolean success = getBinFile().delete();
        listener.onProjectDeleted(success);
        setCurrentProject("(Default Project)");
    }

}
