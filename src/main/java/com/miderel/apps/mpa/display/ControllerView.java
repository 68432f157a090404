/*
 * Callbacks through which EngineController hands engine events to the screen, gives it the root
 * view, and passes on messages it does not handle itself.
 */
package com.miderel.apps.mpa.display;

import android.os.Message;
import android.view.View;

import com.miderel.apps.mpa.engine.EngineStateData;
import com.miderel.apps.mpa.project.ProjectExportInfo;
import com.miderel.apps.mpa.ui.views.song.SongEditorInfo;

public interface ControllerView
{
    void confirmExit();
    void onEngineState(EngineStateData data);
    View getRootView();
    /**
     * Fallback for unknown message ids; returning false makes the controller log the message.
     */
    boolean handleEngineMessage(Message message);
    void onPadLabels(String[] labels);
    void onExport(ProjectExportInfo data);
    void onSongEditor(SongEditorInfo songEditorInfo);
    void showFaq();
    void showVideos();
}
