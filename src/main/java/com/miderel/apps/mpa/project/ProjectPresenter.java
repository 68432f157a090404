/*
 * Links ProjectActivity to ProjectManager. The activity forwards user choices here, and names are
 * checked with isValidName before they reach the manager. Invalid input shows a message and
 * reopens the same dialog. The activity is also the manager's ProjectListener, so manager results
 * go straight back to it.
 */
package com.miderel.apps.mpa.project;

import android.preference.PreferenceManager;

import com.miderel.apps.mpa.activities.ProjectActivity;

public final class ProjectPresenter {

    private final ProjectManager projectManager;
    private final ProjectActivity activity;

    public ProjectPresenter(ProjectActivity activity) {
        // The activity doubles as the ProjectListener. The launching Intent must carry extras
        // holding an "exportInfo" Parcelable.
        this.projectManager = new ProjectManager(activity,
                PreferenceManager.getDefaultSharedPreferences(activity),
                activity.getIntent().getExtras().getParcelable("exportInfo"));
        this.activity = activity;
    }

    public final ProjectManager getProjectManager() {
        return this.projectManager;
    }

    public final void onProjectSelected(String projectName) {
        // The sentinel list entry added by ProjectManager.loadProjects opens the create dialog
        // instead of being treated as a project name.
        if (projectName.equals("(Create a new project..)")) {
            this.activity.showCreateProjectDialog();
        } else {
            this.projectManager.setCurrentProject(projectName);
        }
    }

    public void onRenameOrDuplicate(String name, boolean duplicate) {
        if (this.projectManager.isValidName(name)) {
            this.projectManager.renameProject(name, duplicate);
        } else {
            this.activity.showInvalidNameMessage();
            // Reopens the dialog in the same mode, rename or duplicate, so the user can retry.
            this.activity.showRenameOrDuplicateDialog(duplicate);
        }
    }

    public void promptRenameOrDuplicate(boolean duplicate) {
        this.activity.showRenameOrDuplicateDialog(duplicate);
    }

    public final void loadProjects() {
        projectManager.loadProjects();
    }

    public void createProject(String name) {
        if (projectManager.isValidName(name)) {
            activity.showProjectCreatedMessage();
            // No file is written here; the valid name only becomes the persisted current project
            // and the list is reloaded.
            projectManager.setCurrentProject(name);
        } else {
            activity.showInvalidNameMessage();
            activity.showCreateProjectDialog();
        }
    }

    public void deleteProject() {
        projectManager.deleteCurrentProject();
    }
    
}
