package com.miderel.apps.mpa.ui.views.song;

/**
 * Holds a rendering result so that RenderingCallback.onRendered can run later, from wherever this
 * runnable is posted.
 */
final class DeferredCallbackRunnable implements Runnable {
    final SongModel model;
    final RenderingCallback callback;
    final boolean enabled;
    final String label;

    DeferredCallbackRunnable(SongModel model, RenderingCallback callback, boolean enabled, String label) {
        this.model = model;
        this.callback = callback;
        this.enabled = enabled;
        this.label = label;
    }

    @Override
    public void run() {
        this.callback.onRendered(this.enabled, this.label);
    }
}
