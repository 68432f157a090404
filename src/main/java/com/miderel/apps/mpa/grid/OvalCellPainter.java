/*
 * Draws each visited cell as a lane-coloured oval with a grid-paint outline, placed in its lane
 * row and pulse column, and skips cells outside the visible index range reported by the view's
 * presenter.
 */
package com.miderel.apps.mpa.grid;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

final class OvalCellPainter implements CellVisitor {

    final GridView view;
    final float rowHeight;
    final RectF gridRect;
    final RectF viewRect;
    final RectF ovalRect;
    final Canvas canvas;

    OvalCellPainter(GridView view, float rowHeight, RectF gridRect, RectF viewRect,
                    RectF ovalRect, Canvas canvas) {
        this.view = view;
        this.rowHeight = rowHeight;
        this.gridRect = gridRect;
        this.viewRect = viewRect;
        this.ovalRect = ovalRect;
        this.canvas = canvas;
    }

    @Override
    public void visit(int lane, int pulse) {
        // The upper bound is exclusive, so a pulse equal to getLastIndex is not drawn.
        if (pulse < view.presenter.getFirstIndex()
                || pulse >= view.presenter.getLastIndex()) {
            return;
        }

        // Rows stack from the canvas top at rowHeight each, so lane 2 starts at twice rowHeight.
        float top = lane * rowHeight;

        float left = view.pulseX(pulse, gridRect, viewRect);
        // Lane colours cycle through the view's paints; with three paints, lane 4 uses paint 1.
        Paint p = view.lanePaints[lane % view.lanePaints.length];
        // draw the oval
        ovalRect.set(
                left + 1,
                top + 1,
                left + view.cellWidth(viewRect) - 2,
                top + rowHeight - 2);
        // ovalRect is overwritten on every visit, so each cell reuses the same rectangle.
        canvas.drawOval(ovalRect, p);
        // The grid-paint oval is drawn after the fill so it lies on top of it.
        canvas.drawOval(ovalRect, view.gridPaint);
    }
}
