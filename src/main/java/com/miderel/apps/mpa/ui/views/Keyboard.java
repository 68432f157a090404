/*
 * Draws a piano keyboard and turns touches into presses on its own KeyboardModel, which it also
 * listens to. A size change fits as many keys as the width allows and rebuilds the gradients. The
 * model then calls onKeysChanged, which sets the white-key width, enables drawing and moves the
 * base note so C4 sits near the middle. onDraw paints white keys, then black keys over them,
 * recording each black key's rectangle. keyAt uses those rectangles for touches in the top band
 * and plain division below it, and presses reach the NotePressedListener as absolute notes.
 */
package com.miderel.apps.mpa.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.miderel.apps.mpa.ui.util.ColorUtils;
import com.miderel.apps.mpa.ui.util.DisplayUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Keyboard extends View implements KeyboardModelListener {
    private static final String TAG = Keyboard.class.getSimpleName();

    /**
     * Black-key outline rectangles from the last onDraw, mapped to key index; cleared and refilled
     * on each draw, so hit tests before the first draw find no black key.
     */
    private Map keyBounds;
    private float cornerRadius;
    private float minKeyWidth;
    private KeyboardModel model;
    private Paint outlinePaint;
    private Paint blackKeyPaint;
    private Paint pressedWhiteKeyPaint;
    private Paint whiteKeyPaint;
    private NotePressedListener noteListener;
    private Paint pressedBlackKeyShadePaint;
    private Paint blackKeyShadePaint;
    /**
     * Pixel width of one white key, set in onKeysChanged as view width over the model's white-key
     * count; onDraw and keyAt both step by it.
     */
    private float whiteKeyWidth;
    /**
     * Stays false until the model calls onKeysChanged on this view. The model's constructor makes
     * its first call before this view is a listener, so nothing is drawn until a size change fits
     * the keys.
     */
    private boolean initialized;

    public Keyboard(Context context, AttributeSet attributeset, int i) {
        super(context, attributeset, i);
        initialized = false;
        whiteKeyWidth = 0.0F;
        // Narrowest white key allowed, in the units DisplayUtils.pixelsToInches returns;
        // fitKeysToWidth divides by it.
        minKeyWidth = 0.3F;
        keyBounds = new HashMap();
        // initPaints also creates the model and registers this view as its listener, so every
        // constructor must call it.
        initPaints();
    }

    public Keyboard(Context context, AttributeSet attributeset) {
        super(context, attributeset);
        initialized = false;
        whiteKeyWidth = 0.0F;
        minKeyWidth = 0.3F;
        keyBounds = new HashMap();
        initPaints();
    }

    public Keyboard(Context context) {
        super(context);
        initialized = false;
        whiteKeyWidth = 0.0F;
        minKeyWidth = 0.3F;
        keyBounds = new HashMap();
        initPaints();
    }

    private float blackKeyWidth() {
        return whiteKeyWidth * 0.7F;
    }

    /**
     * Black keys cover the top 55% of the view, and keyAt uses this height to choose between its
     * two hit tests.
     */
    private float blackKeyHeight() {
        return 0.55F * (float) getHeight();
    }

    /**
     * Fill first, then the outline over it, both inset by the stroke width so the outline stays
     * inside the key's slot.
     */
    private void drawWhiteKey(Canvas canvas, float x, boolean pressed) {
        float stroke = outlinePaint.getStrokeWidth();
        canvas.drawRoundRect(new RectF(x + stroke, stroke, (x + whiteKeyWidth) - stroke, getHeight() - stroke), cornerRadius, cornerRadius, pressed ? pressedWhiteKeyPaint : whiteKeyPaint);
        canvas.drawRoundRect(new RectF(x + stroke, stroke, (x + whiteKeyWidth) - stroke, getHeight() - stroke), cornerRadius, cornerRadius, outlinePaint);
    }

    private void fitKeysToWidth(int width) {
        // How many minimum-width white keys fit: a pixelsToInches result of 2.1 gives floor(2.1 /
        // 0.3) = 7.
        int keys = (int) Math.floor(DisplayUtils.pixelsToInches(getContext(), width) / minKeyWidth);
        if (keys <= 0) {
            Log.w(TAG, (new StringBuilder("Could not fit keys into width: ")).append(width).toString());
        } else {
            // countTotalKeys counts from the base through white key number keys, black keys
            // included; from C4 with 7 it returns 13, C up to the next C.
            keys = KeyboardModel.countTotalKeys(model.getBaseNote(), keys);
            // changeTotalKeys releases held keys and calls onKeysChanged here at once, which sets
            // whiteKeyWidth and may move the base note.
            model.changeTotalKeys(keys);
        }
    }

    /**
     * The gradients run down the view and depend on getHeight, so onSizeChanged rebuilds them. The
     * pressed white shade runs from ColorUtils.scaleValue of the white colour with 0.8 at the top
     * to 0.5 at the bottom. The pressed black shade spans half the black key, and CLAMP holds its
     * end colour below that.
     */
    private void initGradients() {
        LinearGradient lineargradient = new LinearGradient(0.0F, 0.0F, 0.0F, blackKeyHeight(), 0xff666666, 0xff000000, android.graphics.Shader.TileMode.CLAMP);
        blackKeyShadePaint.setShader(lineargradient);
        lineargradient = new LinearGradient(0.0F, 0.0F, 0.0F, blackKeyHeight() / 2.0F, 0xff333333, 0xff101010, android.graphics.Shader.TileMode.CLAMP);
        pressedBlackKeyShadePaint.setShader(lineargradient);
        lineargradient = new LinearGradient(0.0F, 0.0F, 0.0F, getHeight(), ColorUtils.scaleValue(whiteKeyPaint.getColor(), 0.8F), ColorUtils.scaleValue(whiteKeyPaint.getColor(), 0.5F), android.graphics.Shader.TileMode.CLAMP);
        pressedWhiteKeyPaint.setShader(lineargradient);
    }

    private void initPaints() {
        model = new KeyboardModel();
        model.addListener(this);
        whiteKeyPaint = new Paint();
        whiteKeyPaint.setColor(0xfffffafa);
        whiteKeyPaint.setStyle(android.graphics.Paint.Style.FILL);
        whiteKeyPaint.setAntiAlias(true);
        // Copied after the white colour is set; initGradients later gives it a shader, so pressed
        // white keys draw the gradient instead of the flat colour.
        pressedWhiteKeyPaint = new Paint(whiteKeyPaint);
        blackKeyPaint = new Paint();
        blackKeyPaint.setColor(0xff000000);
        blackKeyPaint.setStyle(android.graphics.Paint.Style.FILL);
        blackKeyPaint.setAntiAlias(true);
        blackKeyShadePaint = new Paint();
        blackKeyShadePaint.setStyle(android.graphics.Paint.Style.FILL);
        blackKeyShadePaint.setAntiAlias(true);
        pressedBlackKeyShadePaint = new Paint(blackKeyShadePaint);
        outlinePaint = new Paint();
        outlinePaint.setColor(0xff3d3939);
        outlinePaint.setStyle(android.graphics.Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(DisplayUtils.inchesToPixelsX(getContext(), 0.005F));
        outlinePaint.setAntiAlias(true);
        cornerRadius = DisplayUtils.inchesToPixelsX(getContext(), 0.02F);
    }

    /**
     * Returns a key index counted from baseNote, or -1. Below the black keys the white key is
     * found by division: 2.5 white widths gives white index 2, and from a C base countTotalKeys(C,
     * 2) - 1 = 4, the E. A negative index makes countTotalKeys return 0, giving -1, and indices
     * past the last key are passed on for pressKey to ignore.
     */
    private int keyAt(float x, float y) {
        // below the black keys only white keys can be hit
        if (y > blackKeyHeight()) {
            x = (int) Math.floor(x / whiteKeyWidth);
            return KeyboardModel.countTotalKeys(model.getBaseNote(), (int) x) - 1;
        }
        // In the top band only the black-key rectangles from the last onDraw are searched; -1
        // means none contains the point.
        Iterator iterator = keyBounds.entrySet().iterator();
        Map.Entry entry;
        do {
            if (!iterator.hasNext())
                return -1;
            entry = (Map.Entry) iterator.next();
        } while (!((RectF) entry.getKey()).contains(x, y));
        return ((Integer) entry.getValue()).intValue();
    }

    private int keyAtEvent(MotionEvent event) {
        // index of the pointer that caused the action
        int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // For ACTION_DOWN the index bits are zero, so the first pointer is used.
        return keyAt(event.getX(pointerIndex), event.getY(pointerIndex));
    }

    @Override
    public void onBaseNoteChanged(KeyboardModel keyboardmodel) {
        invalidate();
    }

    @Override
    public void onKeyPressed(KeyboardModel keyboardModel, int key, int note) {
        // Only the absolute note reaches the listener, not the key index.
        if (noteListener != null)
            noteListener.onNotePressed(note);
        invalidate();
    }

    @Override
    public void onKeyReleased(KeyboardModel keyboardModel, int key, int note) {
        if (noteListener != null) ;
        invalidate();
    }

    @Override
    public void onKeysChanged(KeyboardModel keyboardModel) {
        int whiteKeys = keyboardModel.getTotalWhiteKeys();
        whiteKeyWidth = (float) getWidth() / whiteKeys;
        initialized = true;
        // start so that C4 lies near the middle, on a white key
        int baseNote = KeyboardModel.noteToIndex(4, KeyboardModel.NOTE_C);
        // Step back by the keys that span half the white keys. With 10 white keys,
        // countTotalKeys(48, 5) = 10 (C to A), so baseNote = 38, a D.
        baseNote -= KeyboardModel.countTotalKeys(baseNote, whiteKeys / 2);
        // A black result moves up one semitone onto a white key, since onDraw lays keys out from a
        // white base. changeBaseNote releases held keys and then calls onBaseNoteChanged, which
        // redraws.
        keyboardModel.changeBaseNote(!KeyboardModel.isWhite(baseNote) ? baseNote + 1 : baseNote);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skips drawing until onKeysChanged has set whiteKeyWidth.
        if(!initialized) return;

        int i;

        if (!KeyboardModel.isWhite(model.getBaseNote()))
            Log.w(TAG, (new StringBuilder("Base note is not white: ")).append(model.getBaseNote()).toString());

        // White keys go left to right, with x advancing one width per white key; black keys are
        // skipped in this pass.
        float f = 0.0F;
        for (i = 0; i < model.getTotalKeys(); i++) {
            if (!KeyboardModel.isWhite(model.getNote(i)))
                continue;
            drawWhiteKey(canvas, f, model.isPressed(i));
            f += whiteKeyWidth;
        }

        // Black keys are drawn after all white keys so they lie on top. f is the left edge of the
        // next white key, the boundary each black key is centred on; from a C base, C# is drawn at
        // one white width.
        keyBounds.clear();
        f = 0.0F;
        for (i = 0; i < model.getTotalKeys(); i++)
            if (!KeyboardModel.isWhite(model.getNote(i))) {
                drawBlackKey(canvas, f, model.isPressed(i), i);
            } else {
                f += whiteKeyWidth;
            }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // UNSPECIFIED falls back to DisplayUtils' 1.0 size. EXACTLY and AT_MOST take the offered
        // size as is.
        if (widthMode == MeasureSpec.UNSPECIFIED)
            widthSize = DisplayUtils.inchesToPixelsX(getContext(), 1.0F);
        if (heightMode == MeasureSpec.UNSPECIFIED)
            heightSize = DisplayUtils.inchesToPixelsY(getContext(), 1.0F);
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs on every size change, refitting the key count to the new width and rebuilding the
        // gradients for the new height.
        fitKeysToWidth(w);
        initGradients();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Moves are ignored.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        // Lifting any finger releases every held key, even while other fingers stay down;
        // returning true keeps the gesture's later events coming to this view.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            model.releaseAllKeys();
        } else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            // -1 means no key was hit; the model ignores a press on a key that is already down.
            int key = keyAtEvent(event);
            if (key != -1)
                model.pressKey(key);
        }
        return true;
    }

    public final void setNoteListener(NotePressedListener listener) {
        noteListener = listener;
    }

    private void drawBlackKey(Canvas canvas, float x, boolean pressed, int key) {
        // Centre the black key on boundary x, e.g. boundary 100 with width 70 spans 65 to 135.
        x -= blackKeyWidth() / 2.0F;
        float width = blackKeyWidth();
        float height = blackKeyHeight();
        float stroke = outlinePaint.getStrokeWidth();
        // This rectangle, inset by the stroke, is both drawn and stored in keyBounds as the key's
        // touch area.
        RectF rectf = new RectF(x + stroke, stroke, (x + width) - stroke, height - stroke);
        canvas.drawRoundRect(rectf, cornerRadius, cornerRadius, blackKeyPaint);
        canvas.drawRoundRect(rectf, cornerRadius, cornerRadius, outlinePaint);
        keyBounds.put(rectf, Integer.valueOf(key));
        // The shade panel sits 20% of the width in from each side and covers 5% to 80% of the
        // height; its paint's gradient shows whether the key is pressed.
        float inset = width * 0.2F;
        canvas.drawRoundRect(new RectF(x + inset, 0.05F * height, (x + width) - inset, height - height * 0.2F), cornerRadius, cornerRadius, pressed ? pressedBlackKeyShadePaint : blackKeyShadePaint);
    }
}
