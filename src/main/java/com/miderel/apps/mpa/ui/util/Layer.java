/*
 * Offscreen ARGB_8888 bitmap that its LayerRenderer paints once each time resize runs, and which
 * draw then blits. The id is passed to the renderer so one renderer can serve several layers. draw
 * needs a prior resize, since the bitmap is null before that and after recycle.
 */
package com.miderel.apps.mpa.ui.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public final class Layer {
	
	private Bitmap bitmap;
	private int id;
	private LayerRenderer renderer;
	
	public Layer(int id, LayerRenderer renderer) {
		this.id = id;
		this.renderer = renderer;
	}
	
	private void render(Canvas canvas) {
		renderer.render(id, canvas, bitmap.getWidth(), bitmap.getHeight());
	}
	
	private Bitmap.Config getConfig() {
		return Bitmap.Config.ARGB_8888;
	}

	public int getId() {
		return id;
	}

	public void resize(int width, int height) {
		recycle();
		try {
			bitmap = Bitmap.createBitmap(width, height, getConfig());
		} catch (OutOfMemoryError e) {
			System.gc();
			bitmap = Bitmap.createBitmap(width, height, getConfig());
		}
		render(new Canvas(bitmap));
	}
	
	public void draw(Canvas canvas, int left, int top) {
		canvas.drawBitmap(bitmap, left, top, null);
	}
	
	public void recycle() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

}
