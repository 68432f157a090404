/*
 * A custom View that paints a rounded LCD panel, shaded by the light level of an LcdScreenModel,
 * then hands the canvas to a pluggable LcdScreenRenderer for the content. init builds a model,
 * registers this view and a LightLevelFader on it, loads the shared typefaces once and installs a
 * MatrixLcdScreenRenderer. onSizeChanged derives font sizes from the text area, which renderers
 * then use through columnX, rowY and drawText. Light changes repaint the view. Saved state bundles
 * the model and the renderer, and the restored renderer is reattached to this view.
 */
package com.miderel.apps.mpa.ui.views.lcd;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.View;

import com.miderel.apps.mpa.ui.util.ColorUtils;
import com.miderel.apps.mpa.ui.util.DisplayUtils;

/**
 * A view that draws a backlit LCD screen. Its content is drawn by a
 * LcdScreenRenderer.
 */
public final class LcdScreen extends View implements LcdScreenModelListener {
	
	private static final String TAG = LcdScreen.class.getSimpleName();
	
	/**
	 * Shared by every instance and loaded together with digitTypeface on the first init.
	 */
	public static Typeface labelTypeface;
	
	/**
	 * Its null check in init gates the loading of both typefaces.
	 */
	private static Typeface digitTypeface;
	
	private LcdScreenModel model;
	
	private Paint gradientPaint;
	
	private Paint strokePaint;
	
	private Paint primaryPaint; // The LCD primary font
	
	private Paint secondaryPaint; // the font used for the screen text
	
	/**
	 * Text-area width divided by the model's grid width; the primary font size is fitted to it.
	 */
	private float cellWidth;
	
	private float fontSize;
	
	/**
	 * Text-area width divided by the column count. columnX uses it to place cells, and drawText
	 * uses it to widen trailing spaces.
	 */
	private float charWidth; 
	
	private float labelTextSize;
	
	/**
	 * Replaced each time setModel runs, so it always follows the current model.
	 */
	private LightLevelFader fader;
	
	/**
	 * ARGB backdrop colour. shadeColor passes it to ColorUtils.scaleValue together with the light
	 * level.
	 */
	private int baseColor = 0xFF7D96BA;
	
	/**
	 * Translucent black, used by both paints and restored after reverse-video text.
	 */
	private int textColor = 0x70000000;
	
	private LcdScreenRenderer renderer;

	public LcdScreen(Context context) {
		super(context);
		init(null);
	}

	public LcdScreen(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public LcdScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	/**
	 * Gives the backdrop colour for a light level via ColorUtils.scaleValue. drawBackground and
	 * the reverse-video text both use it.
	 */
	private int shadeColor(float alpha) {
		return ColorUtils.scaleValue(baseColor, alpha);
	}
	
	/**
	 * Counts spaces backwards from the end up to the first other character: "ab  " gives 2, "   "
	 * gives 3, and "" gives 0.
	 */
	private int trailingSpaces(String text) {
		int count = 0;
		if (text.length() > 0) {
			int i = text.length() - 1;
			while (i >= 0) {
				char ch = text.charAt(i);
				if (ch == ' ') {
					count += 1;
					i -= 1;
				} else {
					break;
				}
			}
		}
		return count;
	}
	
	/**
	 * Draws the screen's gradient background and its border.
	 * @param alpha The light level of the screen.
	 */
	private void drawBackground(Canvas canvas, int width, int height, float alpha) {
		int shade = shadeColor(alpha);
		// The darker, more saturated start colour of the gradient.
		int subdued = ColorUtils.scaleSaturation(ColorUtils.scaleValue(shade, 0.8f), 1.2f);
		
		RectF rr = getScreenBounds();
		
		gradientPaint.reset();
		gradientPaint.setAntiAlias(true);
		
		float radius = DisplayUtils.inchesToPixelsX(getContext(), 0.04f);

		// The gradient runs from the top centre to the bottom, shifted right by a tenth of the
		// width, so it is slightly diagonal. CLAMP holds the end colours beyond that line.
		Shader gradient = new LinearGradient(rr.left + ((rr.width() / 2)), 
				 							 rr.top, 
				 							 rr.left + ((rr.width() / 2)) + (rr.width() / 10f), 
				 							 rr.bottom, 
				 							 subdued, 
				 							 shade, 
				 							 Shader.TileMode.CLAMP);
		
		gradientPaint.setShader(gradient);
				 							 
		canvas.drawRoundRect(rr, radius, radius, gradientPaint);
		
		float maxRadius = DisplayUtils.inchesToPixelsX(getContext(), 0.04f);
		
		strokePaint.reset();
		strokePaint.setStyle(Paint.Style.STROKE);
		// At least 3 pixels wide, so the border stays visible on low-density screens.
		strokePaint.setStrokeWidth(Math.max(3f, DisplayUtils.inchesToPixelsX(getContext(),0.02f)));
		strokePaint.setAntiAlias(true);
		strokePaint.setMaskFilter(new BlurMaskFilter(1f, BlurMaskFilter.Blur.NORMAL));
		
		strokePaint.setColor(0xF0001000);
		canvas.drawRoundRect(rr, maxRadius, maxRadius, strokePaint);
	}
	
	private void init(AttributeSet attr) {
		
		// Read from the "urn:mpa" namespace. With the default of 0 the screen starts dark and the
		// fader brightens it.
		float startLightLevel = attr != null
				? attr.getAttributeFloatValue("urn:mpa", "startLightLevel", 0f)
				: 0f;
		
		LcdScreenModel m = new LcdScreenModel();
		// The level must be set before setModel, because the LightLevelFader decides in its
		// constructor whether to fade.
		m.setLightLevel(startLightLevel);
		
		setModel(m);
		
		this.gradientPaint = new Paint();
		this.strokePaint = new Paint();
		
		// Loads from assets once per process. Later views reuse the static typefaces.
		if (digitTypeface == null) {
			digitTypeface = Typeface.createFromAsset(getContext().getAssets(), "psb.ttf");
			labelTypeface = Typeface.createFromAsset(getContext().getAssets(), "WHITRABT.TTF");
		}
		
		primaryPaint = new Paint();
		primaryPaint.setAntiAlias(true);
		primaryPaint.setColor(textColor);
		primaryPaint.setTypeface(digitTypeface);
		
		secondaryPaint = new Paint();
		secondaryPaint.setAntiAlias(true);
		secondaryPaint.setColor(textColor);
		secondaryPaint.setTypeface(labelTypeface);
		
		 // initialize the renderer
		 setRenderer(new MatrixLcdScreenRenderer(this), false);
	}
	
	/**
	 * Registers this view for light changes and builds a fader bound to the new model.
	 */
	private void setModel(LcdScreenModel model) {
		this.model = model;
		this.model.addListener(this);
		this.fader = new LightLevelFader(model);
	}
	
	private RectF getScreenBounds() {
		// Subtracts one pixel so the right and bottom strokes stay inside the view, then insets
		// 0.02 inch on each side.
		RectF rr = new RectF(0, 0, getWidth() - 1, getHeight() - 1);
		float inset = DisplayUtils.inchesToPixelsX(getContext(), 0.02f); 
		rr.inset(inset, inset);
		return rr;
	}
	
	// ========================================================
	// MatrixLcdScreenRenderer support
	// ========================================================
	
	/**
	 * Converts the requested column number into the X (float coordinate)
	 */
	/* package */ float columnX(int column) {
		// Rounds up to a whole pixel. Example: charWidth 10.4, left 20, column 3 gives 51.2, which
		// becomes 52.
		return FloatMath.ceil((column * charWidth) + getTextArea().left);
	}
	
	/* package */ float rowY(int row) {
		// Splits the text area into equal row bands and returns a baseline that centres the glyph
		// ascent in its band. The ascent is negative. Example: rowHeight 30, ascent -20 gives an
		// offset of 5, so the baseline is the row top plus 25.
		float rowHeight = getTextArea().height() / model.getRows(); 
		float actualY = (row * rowHeight) + getTextArea().top;
		float centerYOffset = ((rowHeight + secondaryPaint.ascent()) / 2);
		return centerYOffset + actualY - secondaryPaint.ascent();
	}
	
	/**
	 * Draw the text, returns the final X coordinate
	 */
	/* package */ float drawText(Canvas canvas, String text, float x, float y, boolean inverse, boolean blinkOn, boolean underline) {
		Rect textRect = new Rect();
		// getTextBounds covers only drawn glyphs, so trailing spaces are added back at charWidth
		// each. left is zeroed so that the width counts from x.
		secondaryPaint.getTextBounds(text, 0, text.length(), textRect);
		
		int trailingSpaces = trailingSpaces(text);
		textRect.right += (trailingSpaces * charWidth);
		textRect.left = 0;
		
		// When blinkOn is false nothing is drawn, but the width is still returned, so the layout
		// is unchanged.
		if (blinkOn) {
			if (inverse) {
				RectF bg = new RectF(textRect);
				bg.offset(Math.round(x), 0);
				
				float ascent = secondaryPaint.ascent();
				float descent = secondaryPaint.descent();
				// The box spans from ascent to descent around the baseline y, starting at x.
				bg.top = (int) (y + ascent);
				bg.bottom = (int) (y + descent);
				
				// make the background rectangle slightly larger than
				// the text rectangle
				bg.inset(-Math.max(1, DisplayUtils.inchesToPixelsX(getContext(), 0.015f)), 
						 -Math.max(1, DisplayUtils.inchesToPixelsX(getContext(), 0.01f)));
				
				// font color (background this case) paint.
				canvas.drawRect(bg, secondaryPaint); 
				
				// invert the paint color.
				secondaryPaint.setColor(shadeColor(model.getLightLevel() * 0.9f)); // reverse video color.
			}
			
			if (underline) {
				secondaryPaint.setUnderlineText(true);
			}

			// Underline is switched on only around this call, so later runs are unaffected.
			canvas.drawText(text, x, y, secondaryPaint);
			
			if (underline) {
				secondaryPaint.setUnderlineText(false);
			}

			// If we inverted the font (background-color) color, set it back.
			if (inverse) {
				// Restores the colour so the next run starts from normal text.
				secondaryPaint.setColor(textColor); // restore the default color.
			}
		}
		
		// The x where the run ends. MatrixLcdScreenRenderer ignores this and snaps to columnX
		// instead.
		return x + textRect.width(); 
	}
	
	/**
	 * The screen bounds inset by a further 0.04 inch. Rows, columns and the bitmap origin are all
	 * measured from this rectangle.
	 */
	public RectF getTextArea() {
		RectF boxBounds = getScreenBounds();
		float textInset = DisplayUtils.inchesToPixelsX(getContext(), 0.04f);
		boxBounds.inset(textInset, textInset);
		return boxBounds;
	}
	
	public void onModelChanged(LcdScreenModel model) {
		invalidate();
	}
	
	public void setRenderer(LcdScreenRenderer renderer, boolean invalidate) {
		this.renderer = renderer;
		if (invalidate) {
			this.invalidate();
		}
	}
	
	public LcdScreenModel getModel() { return model; }
	
	/********************************************************
	 * 
	 * View methods (life, the universe and everything)
	 * 
	 ********************************************************/

	/**
	 * Given the model, it figures out what to draw - and draws it.
	 */
    protected void onDraw(Canvas canvas) {
    	
    	// The background is painted first so the renderer's content lies on top.
    	drawBackground(canvas, getWidth(), getHeight(), model.getLightLevel());

    	if (renderer != null) {
    		renderer.drawContent(canvas);
    	}
    }
    
    /**
     * With no constraint it falls back to 100 by 100 pixels. Otherwise, for both EXACTLY and
     * AT_MOST, it takes the full size offered.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	
    	int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    	int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    	
    	int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    	int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    	
    	int width;
    	int height;
    	
    	if (widthMode == MeasureSpec.UNSPECIFIED) {
    		width = 100;
    	} else {
    		width = widthSize; /* take all we can. */
    	}
    	
    	if (heightMode == MeasureSpec.UNSPECIFIED) {
    		height = 100;
    	} else {
    		height = heightSize;
    	}
    	
    	this.setMeasuredDimension(width, height);
    }
    
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    	super.onSizeChanged(width, height, oldWidth, oldHeight);
    	
    	RectF boxBounds = getTextArea();
    	
    	// Measures "W" at size 100 to get width per unit of text size, then scales the size so one
    	// glyph fills one cell. Example: W measures 60, giving a factor of 0.6; a cellWidth of 24
    	// then gives font size 40.
    	primaryPaint.setTextSize(100);
    	float measure = primaryPaint.measureText("W");
    	float textHeight = 100f;
    	float heightFactor = measure / textHeight;
    	cellWidth = boxBounds.width() / model.getGridWidth();
    	fontSize = cellWidth / heightFactor;
    	// Only the primary size is floored; the secondary size keeps its fraction.
    	fontSize = FloatMath.floor(fontSize);
    	primaryPaint.setTextSize(fontSize);

    	secondaryPaint.setTextSize(100);
    	measure = secondaryPaint.measureText("W");
    	heightFactor = measure / textHeight;
    	// The secondary font is fitted to a column rather than a grid cell, so each matrix
    	// character fills its column.
    	charWidth = boxBounds.width() / model.getColumns();
    	labelTextSize = charWidth / heightFactor;
    	secondaryPaint.setTextSize(labelTextSize);
    }
    
	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		// The keys "super", "model" and "renderer" must match those read in
		// onRestoreInstanceState.
		bundle.putParcelable("super", super.onSaveInstanceState());
		bundle.putParcelable("model", model);
		bundle.putParcelable("renderer", renderer);
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Assumes the state is the Bundle built by onSaveInstanceState.
		Bundle bundle = (Bundle) state;
		super.onRestoreInstanceState(bundle.getParcelable("super"));
		
		LcdScreenModel model = (LcdScreenModel) bundle.getParcelable("model");
		
		// Replaces the model created in init and builds a new fader for it.
		setModel(model);
		LcdScreenRenderer renderer = (LcdScreenRenderer) bundle.getParcelable("renderer");
		// The parcel does not carry the view, so the restored renderer is pointed back at this
		// screen before use.
		renderer.setScreen(this);
		
		setRenderer(renderer, true);
	}

}
