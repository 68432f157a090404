package com.miderel.apps.mpa.ui.util;

import android.graphics.Canvas;

/**
 * Paints layer layerId onto a canvas backed by that layer's bitmap of the given size.
 */
public interface LayerRenderer {
    void render(int layerId, Canvas canvas, int width, int height);
}
