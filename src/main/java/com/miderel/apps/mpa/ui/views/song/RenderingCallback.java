/*
 * Contract for a song render: it polls for cancellation, reports failures and stage progress, then
 * reports the final result with its file name.
 */
package com.miderel.apps.mpa.ui.views.song;

public interface RenderingCallback {
    boolean isCancelled();

    void onRenderingFailed(SongModel.RenderingFailure renderingFailure);

    void onRenderingStage(SongModel.RenderingStage renderingStage, int progress);

    void onRendered(boolean success, String resultFileName);
}
