package com.miderel.apps.mpa.grid;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.miderel.apps.mpa.ui.touch.Clock;
import com.miderel.apps.mpa.ui.touch.ClockListener;
import com.miderel.apps.mpa.ui.util.ColorUtils;
import com.miderel.apps.mpa.ui.util.DisplayUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * A view that draws a grid with a set of colored cells on it according to the
 * specified {@link GridModel}.
 */
public class GridView extends View implements GridListener, ClockListener {
    private static final String TAG = GridView.class.getSimpleName();

    // paints
    private Typeface typeface;
    private Paint fillPaint;
    private Paint strokePaint;
    private Paint beatPaint;
    private Paint stepPaint;
    Paint gridPaint;
    private Paint labelPaint;
    private Paint choicePaint;

    // text
    private int accentColor = Color.rgb(0xB5, 0x6C, 0x31);
    private int beatColor = ColorUtils.withAlpha(accentColor, 192);
    private int stepColor = ColorUtils.withAlpha(accentColor, 160);

    // grid
    private int gridColor = Color.rgb(125, 150, 186);
    /**
     * One fill paint per entry is built in initPaints, so adding a color here adds a paint.
     */
    private int laneColors[] = {
    		Color.rgb(125, 150, 186), Color.rgb(186, 125, 149),
    		Color.rgb(125, 186, 151), Color.rgb(125, 186, 186),
    		Color.rgb(178, 186, 125)
    };
    Paint[] lanePaints = new Paint[laneColors.length];
    
    /**
     * Null until setPresenter is called. pulseX, cellWidth, computeGridBounds and rowHeight
     * dereference it, so call them only after a null check.
     */
    GridModel presenter = null;

    public GridView(Context context) {
        super(context);
        init(context, null, -1);
    }

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, -1);
    }

    public GridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Pulses are placed relative to the first visible pulse. With cellWidth 32, firstIndex 48 and
     * pulse 54, x is gridRect.left + 192.
     */
    float pulseX(int pulse, RectF gridRect, RectF viewRect) {
		int firstIndex = presenter.getFirstIndex();
		int offset = pulse - firstIndex;
		float x = gridRect.left + offset * cellWidth(viewRect);
		return x;
	}
    
    /**
     * Usable width divided by the number of visible pulses. A 480 px view with 48 px margins and
     * 12 visible pulses gives (480 - 96) / 12 = 32 px.
     */
    float cellWidth(RectF d) {
		float margins = 2 * margin(d, d);
		float unit = (d.width() - margins) / presenter.getVisiblePulses();
		return unit;
	}

    /**
     * The result depends only on the context, not on either rectangle.
     */
    float margin(RectF d, RectF r) {
		return DisplayUtils.inchesToPixelsX(getContext(), 0.1f);
	}

	/**
	 * Every paint copies one antialiased, dithered base paint. This must run before onSizeChanged,
	 * which sets the shader on fillPaint.
	 */
	private void initPaints() {
        typeface = Typeface.SANS_SERIF;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);

        fillPaint = new Paint(paint);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint(paint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(DisplayUtils.inchesToPixelsX(getContext(), 0.015f));
        int sc = accentColor;
        strokePaint.setColor(sc);

        beatPaint = new Paint(paint);
        beatPaint.setStyle(Paint.Style.STROKE);
        beatPaint.setStrokeWidth(DisplayUtils.inchesToPixelsX(getContext(), 0.015f));
        beatPaint.setColor(beatColor);

        stepPaint = new Paint(paint);
        stepPaint.setStyle(Paint.Style.STROKE);
        // Width 0 draws a one-pixel hairline whatever the scale.
        stepPaint.setStrokeWidth(0);
        stepPaint.setColor(stepColor);

        for (int i = 0; i < laneColors.length; i++) {
        	lanePaints[i] = new Paint(paint);
        	lanePaints[i].setStyle(Paint.Style.FILL);
        	lanePaints[i].setColor(laneColors[i]);
		}

        gridPaint = new Paint(paint);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(DisplayUtils.inchesToPixelsX(getContext(), 0.005f));
        gridPaint.setColor(ColorUtils.withAlphaFactor(gridColor, 0.2f));

        labelPaint = new Paint(paint);
        labelPaint.setTextSize(DisplayUtils.inchesToPixelsY(getContext(), 0.1f));
        labelPaint.setTypeface(typeface);
        labelPaint.setColor(accentColor);
        labelPaint.setTextAlign(Paint.Align.LEFT);

        choicePaint = new Paint(labelPaint);
        // Text size is replaced in updateGradient, but only once a presenter is attached.
        choicePaint.setColor(ColorUtils.withAlpha(choicePaint.getColor(), 144));
    }

    private void handleTap(float x, float y) {
		if (presenter != null) {
			Rect r = new Rect();
			getDrawingRect(r);
			RectF d = new RectF(r);
			RectF gridRect = computeGridBounds(d);

			// Divides the distance from the grid's left edge by the pixel width of one grid step,
			// which is the pixels per pulse times pulses per step. With a grid 384 px wide, 12
			// visible pulses and step 6, a step is 192 px. 200 px in gives step 1 and pulse
			// firstIndex + 6.
			int step = (int) Math.floor((x - gridRect.left)
					/ (gridRect.width() / presenter.getVisiblePulses() * presenter
							.getGridStep()));
			int pulse = step * presenter.getGridStep() + presenter.getFirstIndex();

			// Taps on the bottom label row give lane equal to getLaneCount(), which tapCell
			// rejects.
			int lane = (int) Math.floor(y / rowHeight(gridRect));
			presenter.tapCell(pulse, lane);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The gradient and the choice text size depend on the view size, so both are rebuilt here.
		updateGradient(w, h);
	}

	private void updateGradient(int w, int h) {
		int t = ColorUtils.withAlphaFactor(accentColor, 0.15f);
		int b = ColorUtils.withAlphaFactor(accentColor, 0.5f);
		// The gradient runs from the top-left to (w/5, h) and clamps beyond that.
		fillPaint.setShader(new LinearGradient(0, 0, w / 5, h, t, b,
				Shader.TileMode.CLAMP));

		if (presenter != null) {
			Rect r = new Rect();
			getDrawingRect(r);
			RectF d = new RectF(r);
			RectF gridRect = computeGridBounds(d);
			// Choice text is half a row high. A presenter attached after the last size change
			// keeps the label text size.
			choicePaint.setTextSize(0.5f * rowHeight(gridRect));
		}
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        initPaints();
        // Edit mode skips the Clock singleton, so layout previews never register with it.
        if (!isInEditMode()) {
        	Clock.getInstance().addListener(this);
        }
    }

    private void drawBackground(RectF d, Canvas canvas) {
    	float radius = DisplayUtils.inchesToPixelsX(getContext(), 0.05f);
    	final float border = DisplayUtils.inchesToPixelsX(getContext(), 0.065f);
    	canvas.drawRoundRect(d, radius, radius, fillPaint);
    	canvas.drawRoundRect(d, border, border, strokePaint);
    }
    
    /**
     * The grid spans the full view height. Its width is cellWidth times the visible pulses, which
     * equals the view width minus both margins.
     */
    private RectF computeGridBounds(RectF d) {
		final float m = margin(d, d);
		float left = d.left + m;
		float right = left + cellWidth(d) * presenter.getVisiblePulses();
		return new RectF(left, d.top, right, d.bottom);
	}

	private void drawGrid(RectF d, Canvas canvas) {
    	RectF gridRect = computeGridBounds(d);
		// Lines are drawn for every pulse from first to last inclusive. Beat lines (every
		// getPulsesPerBeat() pulses) run the full height. Step lines stop at the bottom of the last
		// track row, leaving the label row clear.
		for (int i = presenter.getFirstIndex(); i <= presenter.getLastIndex(); i++) {
			float x0 = Math.round(pulseX(i, gridRect, d));
			float y1 = rowHeight(gridRect) * presenter.getLaneCount();
			if (i % presenter.getPulsesPerBeat() == 0) {
				canvas.drawLine(x0, gridRect.top, x0, gridRect.bottom, beatPaint);
			}
			else if (i % presenter.getGridStep() == 0) {
				canvas.drawLine(x0, gridRect.top, x0, y1, stepPaint);
			}
			// Beat numbers are 1-based with 24 pulses per beat, so pulse 48 is labelled "3". No
			// label is drawn at the last index, which is the right edge.
			if (i % 24 == 0 && i < presenter.getLastIndex()) {
				float x1 = x0 + 5;
				float y2 = gridRect.height() - 5;
				canvas.drawText(Integer.toString(1 + i / 24), x1, y2, labelPaint);
			}
		}

		float rowH = rowHeight(gridRect);
		// Centers the text in its row. With rowH 60 and text size 30 the offset is 15, so the
		// baseline sits 45 px below the row top.
		float textVOffset = (rowH - choicePaint.getTextSize()) / 2;
		// getLaneCount() + 1 lines close the last track row. Only real rows get a title or the
		// placeholder.
		for (int row = 0; row <= presenter.getLaneCount(); row++) {
			float row0 = Math.round(row * rowH);
			canvas.drawLine(gridRect.left, row0, gridRect.right, row0, stepPaint);
			if (row < presenter.getLaneCount()) {
				String text = presenter.isLaneAssigned(row) ? presenter
						.getTitle(row) : "<tap to choose sample>";
				canvas.drawText(text, gridRect.left + 10, row0 + rowH
						- textVOffset, choicePaint);
			}
		}
    }

    private float rowHeight(RectF gridRect) {
		// One extra row is reserved for beat numbers. A height of 300 with 4 tracks gives rows of
		// 60.
		return gridRect.height() / (presenter.getLaneCount() + 1);
	}

	private void drawContent(RectF d, Canvas canvas) {
    	RectF gridRect = computeGridBounds(d);
		float rowHeight = rowHeight(gridRect);
		final RectF r = new RectF();
		// forEachCell holds the engine read lock while the painter is called for each cell.
		presenter.forEachCell(new OvalCellPainter(this, rowHeight, gridRect,
				d, r, canvas));
	}

	@Override
    protected void onDraw(Canvas canvas) {
		Rect r = new Rect();
		getDrawingRect(r);
		RectF d = new RectF(r);
		drawBackground(d, canvas);

		// The background is always drawn; the grid and cells need a presenter.
		if (presenter != null) {
			drawGrid(d, canvas);
			drawContent(d, canvas);
		}
	}


    /**
     * EXACTLY and AT_MOST both take the offered size. UNSPECIFIED keeps the suggested minimum: one
     * inch wide and half an inch high.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specWidth = 0, specHeight = 0;
		specWidth = getSuggestedMinimumWidth();
        specHeight = getSuggestedMinimumHeight();

 		int specWidthSpec = MeasureSpec.getSize(widthMeasureSpec);
        int specHeightSpec = MeasureSpec.getSize(heightMeasureSpec);
        switch (MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.EXACTLY:
                specWidth = specWidthSpec;
                break;

            case MeasureSpec.AT_MOST:
            	specWidth = specWidthSpec;
                break;
        }
        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.EXACTLY:
                specHeight = specHeightSpec;
                break;

            case MeasureSpec.AT_MOST:
            	specHeight = specHeightSpec;
                break;

            case MeasureSpec.UNSPECIFIED:
                break;
        }
        setMeasuredDimension(specWidth, specHeight);
    }

	@Override
	protected int getSuggestedMinimumHeight() {
		return DisplayUtils.inchesToPixelsY(getContext(), 0.5f);
	}

	@Override
	protected int getSuggestedMinimumWidth() {
		return DisplayUtils.inchesToPixelsX(getContext(), 1f);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;

		final int action = ev.getAction();
        // Masking drops the pointer index bits. Only ACTION_DOWN is consumed here; everything else
        // goes to View's own handling.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            	handleTap(ev.getX(), ev.getY());
                handled = true;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            	break;

            case MotionEvent.ACTION_MOVE:
                break;

        }

        if (!handled) {
        	handled = super.onTouchEvent(ev);
        }

        return handled;
    }

    /* ************************************
	 * GridListener
     ************************************** */

	public void setPresenter(GridModel presenter) {
		// Detaching from the old model first keeps this view from listening to two models. Passing
		// null just detaches.
		if (this.presenter != null) {
			this.presenter.removeListener(this);
		}

		this.presenter = presenter;

		if (this.presenter != null) {
			this.presenter.addListener(this);
		}
	}

    @Override
    public void onSlotChoiceRequested(GridModel sender, int lane, Map<Long, String> choices) {
    	int k = 0;
    	String[] titles = new String[choices.size()];
    	long[] ids = new long[choices.size()];
    	for (Iterator iter = choices.entrySet().iterator(); iter.hasNext();) {
			Map.Entry e = (Entry) iter.next();
			titles[k] = (String) e.getValue();
			ids[k] = (Long) e.getKey();
			k++;
		}

    	Builder builder = new AlertDialog.Builder(getContext());
    	builder.setItems(titles, new ItemClickListener(this, ids, sender, lane));
    	builder.setTitle("Pick sample for Lane #" + (lane + 1));
    	builder.show();
    }

	@Override
	public void onModelChanged(GridModel sender) {
		invalidate();
	}

	@Override
	public void onTick(long bar, int beat) {
	}

}
