/*
 * An indicator view that takes its size from layout and paints nothing in onDraw.
 */
package com.miderel.apps.mpa.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.miderel.apps.mpa.ui.util.DisplayUtils;

public final class Led extends View {
	private int color = Color.GREEN;

	public Led(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize, heightSize;
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// With no constraint from the parent it asks for DisplayUtils' 0.1 size on each axis;
		// EXACTLY and AT_MOST keep the offered size.
		if (widthMode == MeasureSpec.UNSPECIFIED) widthSize = DisplayUtils.inchesToPixelsX(getContext(), 0.1f);
		if (heightMode == MeasureSpec.UNSPECIFIED) heightSize = DisplayUtils.inchesToPixelsY(getContext(), 0.1f);
		
		setMeasuredDimension(widthSize, heightSize);		
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
}
