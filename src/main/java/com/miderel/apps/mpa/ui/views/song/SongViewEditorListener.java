package com.miderel.apps.mpa.ui.views.song;

import android.view.HapticFeedbackConstants;

import com.miderel.apps.mpa.ui.util.DisplayUtils;

final class SongViewEditorListener implements SongEditorListener {
    final SongView view;

    SongViewEditorListener(SongView songView) {
        this.view = songView;
    }

    @Override
    public void onEditorChanged(SongEditor songEditor) {
        this.view.invalidate();
    }

    @Override
    public void onZoomChanged(SongEditor songEditor, float previousZoom) {
        // The offset is converted to measures with the old zoom before relayout, then back to
        // pixels with the new zoom, so the same song position stays in view. For example, 0.5 inch
        // at zoom 0.4 is 1.25 measures.
        float scrollMeasures = DisplayUtils.pixelsToInches(this.view.getContext(), this.view.getContainer().getScrollX()) / previousZoom;
        this.view.requestLayout();
        this.view.getContainer().scrollTo(this.view.measuresToPixels(scrollMeasures), 0);
    }

    @Override
    public void onPlacementRefused(SongEditor songEditor) {
        this.view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
    }
}
