package com.miderel.apps.mpa.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miderel.apps.mpa.R;
import com.miderel.apps.mpa.ui.util.DisplayUtils;
import com.miderel.apps.mpa.ui.util.Touchable;

/**
 * A pad, button or knob: a lit face with a label. The light follows its PadModel (value 0..1,
 * pressed), which its touch handler drives. The message id comes from the layout (attribute
 * messageId; -1 when absent). Touches delivered by the view tree press and release the button;
 * touches mirrored by TouchEventVisitor (window coordinates) do so only for a pointer inside it.
 */
public class AnalogButton extends FrameLayout implements Touchable, PadListener {

	/** Typeface of the labels and of the settings panels' text. */
	public static Typeface typeface;

	private static final int OFF_COLOR = 0xFF3A3A3A;
	private static final int LIT_COLOR = 0xFFFFA000;

	private PadModel model;
	private PadTouchHandler handler;
	private final int messageId;
	private final TextView label;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF face = new RectF();

	/** True while this button holds a touch, so the touch counter moves once per touch. */
	private boolean touched = false;
	/** True while the event comes through this view's own dispatch, not through the visitor. */
	private boolean dispatching = false;

	public AnalogButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), "WHITRABT.TTF");
		}
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AnalogButton);
		messageId = a.getInt(R.styleable.AnalogButton_messageId, -1);
		CharSequence text = a.getText(R.styleable.AnalogButton_android_text);
		a.recycle();

		label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		label.setTypeface(typeface);
		label.setTextColor(Color.WHITE);
		label.setText(text);
		addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		setWillNotDraw(false);
		setButtonState(new PadModel());
	}

	public PadModel getButtonState() {
		return model;
	}

	public PadModel getPadModel() {
		return model;
	}

	public PadModel getIndicator() {
		return model;
	}

	/** Shares another button's state: this button then shows that state's light. */
	public void setButtonState(PadModel newModel) {
		if (model != null) {
			model.removeListener(this);
		}
		model = newModel;
		model.addListener(this);
		onStateChanged(model);
	}

	public void setListener(PadTouchHandler handler) {
		this.handler = handler;
	}

	public void setHandler(PadTouchHandler handler) {
		setListener(handler);
	}

	public void setTouchHandler(PadTouchHandler handler) {
		setListener(handler);
	}

	public int getMessageId() {
		return messageId;
	}

	/** The message id under the name the panel styler uses. */
	public int getInstrumentId() {
		return messageId;
	}

	public TextView getLabel() {
		return label;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		dispatching = true;
		try {
			return super.dispatchTouchEvent(event);
		} finally {
			dispatching = false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		boolean own = dispatching;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			if (own ? action == MotionEvent.ACTION_DOWN : isPointerInside(event)) {
				press(event);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			if (own ? action == MotionEvent.ACTION_UP : isPointerInside(event)) {
				release(event);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (own) {
				release(event);
			}
			break;
		}
		return true;
	}

	/** A hidden button (on a panel slid away) keeps its old bounds but takes no touches. */
	private boolean isPointerInside(MotionEvent event) {
		int index = DisplayUtils.getPointerIndex(event);
		return isShown() && DisplayUtils.isInside(this, (int) event.getX(index), (int) event.getY(index));
	}

	private void press(MotionEvent event) {
		if (!touched) {
			touched = true;
			ActiveTouchCounter.getInstance().increment();
			if (handler != null) {
				handler.onTouchDown(event);
			}
		}
	}

	private void release(MotionEvent event) {
		if (touched) {
			touched = false;
			if (handler != null) {
				handler.onTouchUp(event);
			}
			ActiveTouchCounter.getInstance().decrement();
		}
	}

	@Override
	public void onNameChanged(PadModel padModel) {
		invalidate();
	}

	@Override
	public void onStateChanged(PadModel padModel) {
		label.setTextColor(padModel.getValue() > 0.5f ? Color.BLACK : Color.WHITE);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float value = model.getValue();
		float inset = Math.max(1, getWidth() / 40f);
		face.set(inset, inset, getWidth() - inset, getHeight() - inset);
		float radius = Math.min(getWidth(), getHeight()) / 8f;

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(blend(OFF_COLOR, LIT_COLOR, value));
		canvas.drawRoundRect(face, radius, radius, paint);

		// a pressed button gets a white rim
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(inset * 2);
		paint.setColor(model.isPressed() ? Color.WHITE : Color.BLACK);
		canvas.drawRoundRect(face, radius, radius, paint);
	}

	private static int blend(int from, int to, float f) {
		return Color.rgb(
				(int) (Color.red(from) + (Color.red(to) - Color.red(from)) * f),
				(int) (Color.green(from) + (Color.green(to) - Color.green(from)) * f),
				(int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f));
	}
}
