/*
 * Draws a song timeline inside its SongViewContainer: a bar grid labelled every four bars, the
 * start and end times of the visible span, a scroll hint, one block per sequence on its track row,
 * and three fading overlay buttons (zoom in, zoom out, clear). onDraw takes the visible window
 * from the parent's drawing rect and turns it into a measure range through the editor's zoom, in
 * inches per measure. It then draws only the sequences the model returns for that range. Touches
 * map x to measures and y to a track index and go to the SongSelectionController. The shared Clock
 * drives the overlay fade, and trackHeight is shared by drawing and hit testing.
 */
package com.miderel.apps.mpa.ui.views.song;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.miderel.apps.mpa.R;
import com.miderel.apps.mpa.ui.touch.Clock;
import com.miderel.apps.mpa.ui.touch.ClockListener;
import com.miderel.apps.mpa.ui.util.ColorUtils;
import com.miderel.apps.mpa.ui.util.DisplayUtils;

import java.util.Collection;

public class SongView extends View implements ClockListener {
    private static final String TAG = SongView.class.getSimpleName();

    /**
     * Replaced only through setSongEditor, which moves editorListener to the new editor and
     * rebuilds selectionController with it.
     */
    private SongEditor songEditor;
    private SongSelectionController selectionController;

    private Typeface monoTypeface;
    private Typeface sansTypeface;
    private Typeface boldTypeface;

    private Paint backgroundPaint;
    private Paint gridPaint;
    private Paint gridLightPaint;
    private Paint labelPaint;
    private Paint timePaint;
    private float labelBaseline;
    private float timeBaseline;
    private float timePadding;

    private Paint borderPaint;
    private Paint fillPaint;
    private Paint bitmapPaint;
    private Paint outlinePaint;

    private float buttonSize;
    private float cornerRadius;

    private Bitmap zoomInIcon;
    private Bitmap zoomOutIcon;
    private Bitmap clearIcon;

    private Paint sequencePaint;
    private Paint namePaint;
    private Paint selectedNamePaint;
    private float sequenceCornerRadius;

    private Paint hintPaint;

    /**
     * Palette read by initPaints and by the draw methods; colors copied into paints in initPaints
     * are fixed at that moment.
     */
    private SongColors colors = new SongColors();

    /**
     * Opacity factor from 0 to 1 for the overlay buttons: restartHint sets 0.9, onTick fades it to
     * 0, and drawButtons draws nothing at 0.1 or below.
     */
    private float overlayAlpha = 0;
    /**
     * Clock time of the last restartHint; the initial -1 keeps onTick from fading before a start
     * time exists.
     */
    private long hintStartTime = -1;

    /**
     * Hit areas filled in by drawButton on each draw and tested in onTouchEvent; an empty RectF
     * contains no point, so no touch hits a button before the first draw.
     */
    private RectF zoomInBounds = new RectF();
    private RectF zoomOutBounds = new RectF();
    private RectF clearBounds = new RectF();
    private Paint redPaint;
    /**
     * Pixel height of one track row: view height minus 0.52 inch (0.12 inch top padding plus the
     * 0.4 inch bottom text band), divided by the number of tracks. If 0.52 inch is 83 px, a 483 px
     * tall view with 4 tracks gives rows of 100 px.
     */
    private float trackHeight;

    /**
     * A single instance, so setSongEditor can remove exactly this listener from the old editor.
     */
    private final SongEditorListener editorListener = new SongViewEditorListener(this);

    public SongView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public SongView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * The inverse of measuresToPixels: converts pixels to inches, then divides by the zoom. At a
     * zoom of 0.5 inch per measure, 1 inch of x is 2 measures.
     */
    private float pixelsToMeasures(float pxX) {
        return DisplayUtils.pixelsToInches(getContext(), pxX) / getSongEditor().getZoom();
    }

    private void drawButton(Canvas canvas,
                            float x,
                            float y,
                            Bitmap icon,
                            RectF bounds) {
        // setColor also resets alpha to the color's own value, so multiplying by overlayAlpha on
        // every draw does not compound the fade from frame to frame.
        fillPaint.setColor(colors.getAccentColor());
        fillPaint.setAlpha((int) (fillPaint.getAlpha() * overlayAlpha));
        // A new gradient on each draw because it spans this button's own y range, from 1.2 times
        // to 0.7 times the accent value.
        fillPaint.setShader(
                new LinearGradient(
                        0,
                        y,
                        0,
                        y + buttonSize,
                        ColorUtils.scaleValue(colors.getAccentColor(), 1.2f),
                        ColorUtils.scaleValue(colors.getAccentColor(), 0.7f),
                        TileMode.CLAMP));

        borderPaint.setColor(colors.getShadowColor());
        borderPaint.setAlpha((int) (borderPaint.getAlpha() * overlayAlpha));

        bitmapPaint.setColor(colors.getHighlightColor());
        bitmapPaint.setAlpha((int) (bitmapPaint.getAlpha() * overlayAlpha));

        RectF buttonRect = new RectF(x, y, x + buttonSize, y + buttonSize);
        // Records the drawn square so onTouchEvent tests the same area that was painted.
        bounds.set(buttonRect);

        canvas.drawRoundRect(
                buttonRect,
                cornerRadius,
                cornerRadius,
                fillPaint);
        canvas.drawRoundRect(
                buttonRect,
                cornerRadius,
                cornerRadius,
                borderPaint);

        // The icon takes two thirds of the button and is centred on it.
        float iconSize = buttonSize * .66f;
        float cx = buttonSize / 2 + x;
        float cy = buttonSize / 2 + y;

        canvas.drawBitmap(
                icon,
                null,
                new RectF(
                        cx - iconSize / 2,
                        cy - iconSize / 2,
                        cx + iconSize / 2,
                        cy + iconSize / 2),
                bitmapPaint);
    }

    private void drawScrollHint(Canvas canvas, Rect rect) {
        // Horizontally centred in the visible rect. The y value is the middle of the 0.4 inch
        // bottom band; subtracting half of the negative ascent moves the baseline down, so the
        // glyphs sit roughly centred in that band.
        canvas.drawText(
                "DRAG HERE TO SCROLL",
                rect.centerX(),
                rect.height()
                    - DisplayUtils.inchesToPixelsY(getContext(), 0.4f) / 2f
                    - hintPaint.ascent() / 2f,
                hintPaint);
    }

    private void drawTimeLabels(
            Canvas canvas,
            Rect rect,
            float leftBoundary,
            float rightBoundary) {
        // Both ends are floored to whole seconds after the model converts measures to seconds.
        int startSeconds = (int) Math.floor(songEditor.getModel().measureToTimeSec(leftBoundary));
        int endSeconds =
                (int) Math.floor(
                        songEditor
                            .getModel()
                            .measureToTimeSec(rightBoundary));

        timePaint.setTextAlign(Paint.Align.LEFT);
        // Minutes and seconds with two digits each, so 125 seconds prints 02m:05s; the start time
        // is left-aligned and the end time right-aligned.
        canvas.drawText(
                String.format("%02dm:%02ds",
                                startSeconds / 60,
                                startSeconds % 60),
                rect.left + timePadding,
                rect.bottom - timeBaseline,
                timePaint);
        timePaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(
                String.format("%02dm:%02ds",
                                endSeconds / 60,
                                endSeconds % 60),
                rect.right - timePadding,
                rect.bottom - timeBaseline,
                timePaint);
    }

    private void drawSequence(
            Canvas canvas,
            SequenceInstance sequence,
            boolean newSequence) {
        float startBar =
                sequence.getStartMeasure();
        float endBar =
                sequence.getStartMeasure() + sequence.getDefinition().getLengthBars();

        // Measures times zoom gives inches, which are then converted to pixels on x; a block spans
        // from its start measure to the start plus its length in bars.
        float left =
                DisplayUtils.inchesToPixelsX(
                        getContext(),
                        startBar * songEditor.getZoom());
        float right =
                DisplayUtils.inchesToPixelsX(
                        getContext(),
                        endBar * songEditor.getZoom());
        int padding =
                DisplayUtils.inchesToPixelsY(
                        getContext(),
                        0.12f);
        // A row starts at the 0.12 inch padding plus its track index times trackHeight. With 19 px
        // of padding and 100 px rows, track index 2 starts at y 219.
        int top =
                (int) (padding +
                        (songEditor
                                .getModel()
                                .getTrackIndex(sequence.getTrack())
                                * trackHeight));
        int bottom =
                (int) (top +
                        trackHeight);

        RectF fill = new RectF(left, top, right, bottom);
        // Shrinks the block by the grid stroke plus 1 px on every side, so it stays inside the
        // grid lines around its row.
        fill.inset(
                gridPaint.getStrokeWidth() + 1,
                gridPaint.getStrokeWidth() + 1);

        // The color is looked up by the definition's id, not by the track.
        int color =
                colors.getTrackColor(sequence.getDefinition().getId());

        sequencePaint.setColor(color);
        sequencePaint.setShader(
                new LinearGradient(
                        left,
                        top,
                        left,
                        bottom,
                        color,
                        ColorUtils.scaleValue(
                                color,
                                0.7f),
                        TileMode.CLAMP));

        outlinePaint.setColor(
                ColorUtils.scaleValue(color, 1.5f));

        // Selected blocks get a half-transparent fill; because setColor above resets alpha,
        // unselected blocks draw at the color's own alpha.
        if (sequence.isSelected()) {
            sequencePaint.setAlpha(128);
        }

        outlinePaint.setAlpha(128);

        canvas.drawRoundRect(
                fill,
                sequenceCornerRadius,
                sequenceCornerRadius,
                sequencePaint);

        canvas.drawRoundRect(
                fill,
                sequenceCornerRadius,
                sequenceCornerRadius,
                outlinePaint);

        float namePadding =
                DisplayUtils.inchesToPixelsX(
                        getContext(),
                        0.03f);

        // The text box is the block inset again by 0.03 inch, and the clip below keeps long names
        // inside it.
        fill.inset(namePadding, namePadding);

        // Saved so that restore removes this block's clip before the next sequence is drawn.
        canvas.save(
                Canvas.CLIP_SAVE_FLAG);
        canvas.clipRect(fill);

        Paint paint =
                sequence.isSelected()
                        ? selectedNamePaint
                        : namePaint;

        // Right-aligned at the inner right edge, so a long name is cut on its left. Subtracting
        // the negative ascent puts the top of the glyphs at the inner top.
        canvas.drawText(
                sequence.getDefinition().getName(),
                fill.right,
                fill.top - paint.ascent(),
                paint);

        canvas.restore();
    }

    /**
     * Restarts the shared Clock (the main screen pauses it) and subscribes to it, then shows the
     * overlay at once through restartHint.
     */
    private void init(AttributeSet attrs, int defStyle) {
        setHapticFeedbackEnabled(true);
        setHorizontalScrollBarEnabled(true);

        // Paints and icons must exist before the first draw; initPaints creates both.
        initPaints();

        setSongEditor(new SongEditor());

        Clock.getInstance().resume();
        Clock.getInstance().addListener(this);

        restartHint();
    }

    /**
     * At a zoom of 0.5 inch per measure, measure 8 is 4 inches, which is then converted with the
     * display's x density.
     */
    final int measuresToPixels(float measure) {
        float inches = measure * getSongEditor().getZoom();
        return DisplayUtils.inchesToPixelsX(
                getContext(),
                inches);
    }

    private void drawButtons(Canvas canvas, Rect rect) {
        // Below this level nothing is drawn, and the three bounds keep whatever they held at the
        // last draw.
        if (overlayAlpha <= .1f) {
            return;
        }

        // The left edge of the first button, three slots of 0.38 back from the right edge. Each
        // slot is a 0.33 button plus a 0.05 gap.
        float zoomInLeft =
                rect.right
                        - DisplayUtils.inchesToPixelsX(getContext(), 3 * 0.38000003f);
        float buttonTop =
                rect.top
                        + DisplayUtils.inchesToPixelsX(getContext(), 0.05f);

        drawButton(canvas, zoomInLeft, buttonTop, zoomInIcon, zoomInBounds);

        // Each next button starts one 0.38 inch slot further right, so the clear button's slot
        // ends at rect.right with a 0.05 inch gap after it.
        float zoomOutLeft =
                zoomInLeft
                        + DisplayUtils.inchesToPixelsX(getContext(), 0.38000003f);

        drawButton(canvas, zoomOutLeft, buttonTop, zoomOutIcon, zoomOutBounds);

        float clearLeft =
                zoomOutLeft
                        + DisplayUtils.inchesToPixelsX(getContext(), 0.38000003f);

        drawButton(canvas, clearLeft, buttonTop, clearIcon, clearBounds);
    }

    private void drawGrid(
            Canvas canvas,
            Rect rect,
            float leftBoundary,
            float rightBoundary) {
        // onDraw passes already floored and ceiled bounds. From 3 to 10 this gives gridx 8, and
        // the loop visits bars 3 through 11.
        int gridx =
                (int) FloatMath.ceil(rightBoundary - leftBoundary) + 1;

        int padding =
                DisplayUtils.inchesToPixelsY(
                        getContext(),
                        0.12f);
        int textPadding =
                DisplayUtils.inchesToPixelsY(
                        getContext(),
                        0.4f);

        // Vertical lines run from the top padding down to the start of the 0.4 inch bottom text
        // band, clamped to the visible rect.
        int top = Math.max(rect.top, padding);
        int bottom = Math.min(rect.bottom, getHeight() - textPadding);

        for (int i = 0; i <= gridx; i++) {
            // Every bar gets a line. Each fourth bar uses the stronger gridPaint, and from bar 4
            // on it is also labelled with its number; bar 0 gets the strong line but no label.
            int mbar = (int) (i + leftBoundary);
            int bar = DisplayUtils.inchesToPixelsX(getContext(), mbar * songEditor.getZoom());

            if (mbar % 4 == 0 && mbar > 0) {
                canvas.drawText(
                        "" + mbar,
                        bar,
                        labelBaseline,
                        labelPaint);
            }

            canvas.drawLine(
                    bar,
                    top,
                    bar,
                    bottom,
                    (mbar % 4) == 0 ? gridPaint : gridLightPaint);
        }

        canvas.drawLine(rect.left, top, rect.right, top, gridPaint);

        canvas.drawLine(rect.left, bottom, rect.right, bottom, gridPaint);

        // Separators only between rows: with 3 tracks, lines at padding plus 1 and 2 track
        // heights.
        for (int i = 1; i < songEditor.getModel().getTotalTracks(); i++) {
            int y = (int) (padding + (i * trackHeight));
            canvas.drawLine(rect.left, y, rect.right, y, gridLightPaint);
        }
    }

    /**
     * Returns -1 above the top padding or inside the bottom text band; otherwise it floors (y -
     * padding) / trackHeight. With 19 px of padding and 100 px rows, y 250 gives track 2.
     */
    private int pixelToTrackIndex(float y) {
        int padding =
                DisplayUtils.inchesToPixelsY(
                        getContext(),
                        0.12f);
        int textPadding =
                DisplayUtils.inchesToPixelsY(
                        getContext(),
                        0.4f);

        int bottom = getHeight() - textPadding;

        return
                (y < padding || y >= bottom)
                        ? -1
                        : (int) Math.floor((y - padding) / trackHeight);
    }

    private void drawBackground(Canvas canvas, Rect rect) {
        canvas.drawRect(
                rect,
                backgroundPaint);
    }

    private void initPaints() {
        monoTypeface = Typeface.MONOSPACE;
        sansTypeface = Typeface.SANS_SERIF;
        boldTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);

        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Style.FILL);
        backgroundPaint.setDither(true);

        gridPaint = new Paint();
        gridPaint.setStrokeWidth(DisplayUtils.inchesToPixelsX(getContext(), 0.01f));
        gridPaint.setColor(ColorUtils.scaleValue(colors.getBackgroundColor(), 6.0f));
        gridPaint.setStyle(Style.STROKE);
        gridPaint.setAntiAlias(true);

        redPaint = new Paint(gridPaint);
        redPaint.setColor(Color.RED);

        gridLightPaint = new Paint(gridPaint);
        // Keeps gridPaint's RGB but forces alpha to 0x77 for the lighter lines.
        gridLightPaint.setColor(0x77000000 | (gridPaint.getColor() & 0xFFFFFF));

        labelPaint = new Paint(gridPaint);
        labelPaint.setColor(colors.getTextColor());
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(DisplayUtils.inchesToPixelsY(getContext(), 0.07f));
        labelPaint.setTypeface(monoTypeface);
        labelPaint.setStyle(Style.FILL_AND_STROKE);

        // Copies labelPaint's color, monospace font, centring and style, then changes only the
        // size.
        timePaint = new Paint(labelPaint);
        timePaint.setTextSize(DisplayUtils.inchesToPixelsY(getContext(), 0.1f));
        labelPaint.setColor(colors.getTextColor());

        labelBaseline = DisplayUtils.inchesToPixelsY(getContext(), 0.08f);
        timeBaseline = DisplayUtils.inchesToPixelsY(getContext(), 0.26f);
        timePadding = DisplayUtils.inchesToPixelsX(getContext(), 0.03f);

        borderPaint = new Paint();
        borderPaint.setStyle(Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(DisplayUtils.inchesToPixelsX(getContext(), 0.03f));
        borderPaint.setColor(colors.getShadowColor());

        buttonSize = DisplayUtils.inchesToPixelsX(getContext(), 0.33f);
        cornerRadius = DisplayUtils.inchesToPixelsX(getContext(), 0.03f);

        fillPaint = new Paint();
        fillPaint.setStyle(Style.FILL);
        fillPaint.setAntiAlias(true);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setColor(colors.getHighlightColor());
        bitmapPaint.setFilterBitmap(true);

        outlinePaint = new Paint();
        outlinePaint.setStyle(Style.STROKE);
        outlinePaint.setStrokeWidth(DisplayUtils.inchesToPixelsX(getContext(), 0.01f));
        outlinePaint.setAntiAlias(true);

        namePaint = new Paint();
        namePaint.setAntiAlias(true);
        namePaint.setColor(colors.getOverlayColor());
        namePaint.setTextAlign(Paint.Align.RIGHT);
        namePaint.setTextSize(DisplayUtils.inchesToPixelsY(getContext(), 0.075f));
        namePaint.setTypeface(sansTypeface);

        selectedNamePaint = new Paint(namePaint);
        selectedNamePaint.setTypeface(boldTypeface);

        sequenceCornerRadius = DisplayUtils.inchesToPixelsX(getContext(), 0.025f);

        sequencePaint = new Paint();
        sequencePaint.setStyle(Style.FILL);
        sequencePaint.setAntiAlias(true);

        // Starts from labelPaint, so it is monospace. Setting alpha after the copy dims it to 64
        // of 255, and the text is drawn twice as wide.
        hintPaint = new Paint(labelPaint);
        hintPaint.setAlpha(64);
        hintPaint.setTextSize(timePaint.getTextSize());
        hintPaint.setTextAlign(Paint.Align.CENTER);
        hintPaint.setStyle(Style.FILL_AND_STROKE);
        hintPaint.setTextScaleX(2f);

        // These bitmaps belong to this view and are recycled in onDetachedFromWindow, then decoded
        // again in onAttachedToWindow.
        zoomInIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.song_zoom_in);
        zoomOutIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.song_zoom_out);
        clearIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_notification_clear_all);
    }

    /**
     * onDraw calls this each frame; a parent of any other type throws ClassCastException here.
     */
    final SongViewContainer getContainer() {
        return (SongViewContainer) getParent();
    }

    /**
     * Runs at init and on every ACTION_DOWN; resetting the start time restarts the 2.5 second wait
     * before the fade.
     */
    private void restartHint() {
        hintStartTime = Clock.getInstance().now();
        overlayAlpha = 0.9f;
        invalidate();
    }

    public final SongEditor getSongEditor() {
        return songEditor;
    }

    // Fades the overlay buttons out once 2.5 seconds have passed since the hint was restarted.
    @Override
	public void onTick(long clockTime, int tickTime) {
        if (hintStartTime != -1 && overlayAlpha > 0) {
            float deltaMs = (clockTime - hintStartTime);
            float hintFade = deltaMs / 1000;
            if (hintFade > 2.5f) {
                // A linear fade from 0.9 to 0 over 0.3 seconds after the wait: at 2.65 s alpha is
                // 0.45, and at 2.8 s it is 0. From then on the outer check stops further
                // invalidates until restartHint.
                float alpha = 0.9f - ((hintFade - 2.5f) / 0.3f) * 0.9f;
                overlayAlpha = alpha < 0 ? 0 : (alpha > 1.0f ? 1.0f : alpha);
                invalidate();
            }
        }
	}

    /**
     * Moves the listener from the old editor to the new one and rebinds the selection controller.
     * Only a replacement shares the height among its tracks and invalidates, not the first call
     * from init.
     */
    public void setSongEditor(SongEditor songEditor) {
        SongEditor oldEditor = this.songEditor;
        if (oldEditor != null) {
            oldEditor.removeListener(editorListener);
        }

        this.songEditor = songEditor;
        this.songEditor.addListener(editorListener);
        // A new controller for each editor, so selection and zoom act on the current editor.
        this.selectionController = new SongSelectionController(songEditor);

        if (oldEditor != null) {
            trackHeight = (getHeight() - DisplayUtils.inchesToPixelsY(getContext(), 0.52f))
                    / songEditor.getModel().getTotalTracks();
            invalidate();
        }
    }

    public final SongColors getColors() {
        return colors;
    }

    public SongSelectionController getSelectionController() {
        return selectionController;
    }

    @Override
    protected final int getSuggestedMinimumHeight() {
        return DisplayUtils.inchesToPixelsY(getContext(), 0.5f);
    }

    @Override
    protected final int getSuggestedMinimumWidth() {
        // Wide enough for the longest song length at the current zoom, so the container can scroll
        // to its end; 64 measures at 0.5 inch each is 32 inches.
        return DisplayUtils.inchesToPixelsX(getContext(), songEditor.getModel().getMaxLengthMeasures() * songEditor.getZoom());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view attached again decodes the icons its last detach recycled.
        if (zoomInIcon.isRecycled()) {
            zoomInIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.song_zoom_in);
            zoomOutIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.song_zoom_out);
            clearIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_notification_clear_all);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Recycled before super. A later reattach finds zoomInIcon recycled and decodes all three
        // icons again.
        zoomInIcon.recycle();
        zoomOutIcon.recycle();
        clearIcon.recycle();

        super.onDetachedFromWindow();
    }

    /**
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // HorizontalScrollView offsets its drawing rect by its scroll x, so rect.left is the
        // scroll position in this view's coordinates.
        HorizontalScrollView container = getContainer();

        Rect rect = new Rect();
        container.getDrawingRect(rect);

        // Removing the container's padding narrows the window to its content area.
        rect.right -= container.getPaddingLeft() + container.getPaddingRight();
        rect.bottom -= container.getPaddingTop() + container.getPaddingBottom();

        drawBackground(canvas, rect);

        int scrollOffset = rect.left;
        int scrollRight = rect.left + container.getWidth();
        // Window edges in measures: at a zoom of 0.5 inch per measure, a 2 inch scroll offset
        // gives a leftBoundary of 4.
        float leftBoundary =
                DisplayUtils.pixelsToInches(getContext(), scrollOffset) / songEditor.getZoom();

        float rightBoundary =
                DisplayUtils.pixelsToInches(getContext(), scrollRight) / songEditor.getZoom();
        // The grid gets whole-bar bounds, while the time labels use the exact fractional ones.
        drawGrid(canvas, rect, FloatMath.floor(leftBoundary), FloatMath.ceil(rightBoundary));

        drawTimeLabels(
                canvas,
                rect,
                leftBoundary,
                rightBoundary);

        drawScrollHint(canvas, rect);

        // Only sequences the model returns for the whole-bar window are drawn, in the collection's
        // iteration order, so later blocks paint over earlier ones.
        Collection<SequenceInstance> sequences =
                songEditor
                    .getModel()
                    .getSequenceInstancesBetween(
                            FloatMath.floor(leftBoundary),
                            FloatMath.ceil(rightBoundary));

        if (!sequences.isEmpty()) {
            for (SequenceInstance s : sequences) {
                drawSequence(canvas, s, false);
            }
        }

        // Drawn last so the buttons sit above the sequence blocks.
        drawButtons(canvas, rect);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minw = getSuggestedMinimumWidth();
        int minh = getSuggestedMinimumHeight();

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // AT_MOST and EXACTLY take the given width. UNSPECIFIED, which a HorizontalScrollView
        // passes for its child's width, falls back to the suggested minimum, so the width follows
        // song length and zoom.
        int measuredWidth = minw;
        switch (MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.AT_MOST:
                measuredWidth = widthSize;
                break;
            case MeasureSpec.EXACTLY:
                measuredWidth = widthSize;
                break;
            default:
                break;
        }

        // Height follows the same rule; only UNSPECIFIED falls back to 0.5 inch.
        int measuredHeight = minh;
        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.AT_MOST:
                measuredHeight = heightSize;
                break;
            case MeasureSpec.UNSPECIFIED:
                break;
            case MeasureSpec.EXACTLY:
                measuredHeight = heightSize;
                break;
            default:
                break;
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only a height change rebuilds the vertical gradient and trackHeight; a width change, as
        // after a zoom, leaves both as they are.
        if (h != oldh) {
            // The gradient goes from a 4x brighter top to the plain background at 25%, stays flat
            // to 67%, then moves to a 2x brighter band with an alpha factor of 2 at the bottom.
            backgroundPaint.setShader(
                    new LinearGradient(
                        0,
                        0,
                        0,
                        h,
                        new int [] {
                            ColorUtils.scaleValue(colors.getBackgroundColor(), 4.f),
                            colors.getBackgroundColor(),
                            colors.getBackgroundColor(),
                            ColorUtils.withAlphaFactor(
                                    ColorUtils.scaleValue(colors.getBackgroundColor(), 2.0f),
                                    2.0f)
                        },
                        new float [] {
                            0,
                            0.25f,
                            0.67f,
                            1.0f
                        },
                        TileMode.CLAMP));

            trackHeight =
            		(h - DisplayUtils.inchesToPixelsY(
                                        getContext(),
                                        0.52f))
            				/ songEditor.getModel().getTotalTracks();
        }
    }

    @Override
	public boolean onTouchEvent(MotionEvent event) {
        // Both mappings are computed for every event; trackIndex is -1 outside the track rows and
        // is passed to selectAt as -1.
        float measure = pixelsToMeasures(event.getX());
        int trackIndex = pixelToTrackIndex(event.getY());

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
                // restartHint sets overlayAlpha to 0.9 first, so the check below passes. The
                // buttons' last drawn bounds are then tested before falling back to selection.
                restartHint();
                if (overlayAlpha > 0) {
                    if (zoomInBounds.contains(event.getX(), event.getY())) {
                        selectionController.zoomStep(1);
                    } else if (zoomOutBounds.contains(event.getX(), event.getY())){
                        selectionController.zoomStep(-1);
                    } else if (clearBounds.contains(event.getX(), event.getY())) {
                        selectionController.deselectAll();
                    } else {
                        selectionController.selectAt(measure, trackIndex);
                    }
                }
				break;
			case MotionEvent.ACTION_UP:
				Log.w(TAG, "UP!!!");
				break;
        }
        // The result comes from View.onTouchEvent, which returns true only when this view is
        // clickable or long-clickable.
        return super.onTouchEvent(event);
    }
}
