/*
 * Wraps a single SongView in a horizontal scroll container; SongView reads this container's
 * drawing rect and padding to find its visible range. init builds the child with the container's
 * own attributes and style, makes it fill the parent and adds it as the only child. Scrolling
 * invalidates the song view so newly visible bars are drawn. Touches go to a PinchDetector instead
 * of normal scrolling only while gestureEnabled is true.
 */
package com.miderel.apps.mpa.ui.views.song;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.miderel.apps.mpa.R;
import com.miderel.apps.mpa.ui.util.PinchDetector;
import com.miderel.libs.math.VersionChecks;

public class SongViewContainer extends HorizontalScrollView {
    static final String TAG = SongViewContainer.class.getSimpleName();

    /**
     * While false, touches take the HorizontalScrollView scroll path and the pinch detector
     * receives none.
     */
    private boolean gestureEnabled = false;

    private SongView songView;
    private PinchDetector touchHandler;

    public SongViewContainer(Context context) {
        super(context);
        init(null, 0);
    }

    public SongViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public SongViewContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        setVerticalFadingEdgeEnabled(false);
        setHorizontalFadingEdgeEnabled(false);

        setBackgroundResource(R.drawable.border);

        touchHandler =
                new PinchDetector(
                        getContext(),
                        new ScaleGestureHandler(this));

        // The child receives the same AttributeSet and style as the container.
        songView = new SongView(getContext(), attrs, defStyle);
        ViewGroup.LayoutParams layoutParams =
                new ViewGroup.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT);
        songView.setLayoutParams(layoutParams);

        addView(songView);
    }

    public final SongView getSongView() {
        return songView;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // On API levels below 14 no extra redraw is requested here.
        if (VersionChecks.isAtLeastApi14()) {
            songView.invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return
                gestureEnabled
                    ? touchHandler.onTouchEvent(ev)
                    : super.onTouchEvent(ev);
    }
}
