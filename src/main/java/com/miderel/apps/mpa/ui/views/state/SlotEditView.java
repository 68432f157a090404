/*
 * Shows a slot's waveform on an LCD screen, with four buttons that send fixed keys to the engine.
 * Engine state updates drive the waveform display. While the slot loads or is broken, a text
 * message is drawn and any cached bitmap is dropped. Once the slot is ready, a bitmap is requested
 * at the screen's text area size, and message 2210 delivers it for display. The same updates set
 * each button's lit state.
 */
package com.miderel.apps.mpa.ui.views.state;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import com.miderel.apps.mpa.R;
import com.miderel.apps.mpa.display.EngineController;
import com.miderel.apps.mpa.engine.Engine;
import com.miderel.apps.mpa.engine.EngineMessages;
import com.miderel.apps.mpa.engine.EngineStateData;
import com.miderel.apps.mpa.engine.SlotEditState;
import com.miderel.apps.mpa.model.slots.Slot;
import com.miderel.apps.mpa.ui.views.AnalogButton;
import com.miderel.apps.mpa.ui.views.EngineTouchHandler;
import com.miderel.apps.mpa.ui.views.lcd.BitmapLcdScreenRenderer;
import com.miderel.apps.mpa.ui.views.lcd.LcdScreen;
import com.miderel.apps.mpa.ui.views.lcd.MatrixLcdScreenRenderer;

public class SlotEditView extends FrameLayout implements MessageCallback, StateListener {
	private static final String TAG = SlotEditView.class.getSimpleName();

	private final Engine engine;
	private final EngineController engineController;

	private final EngineTouchHandler selectFieldController;
	private final EngineTouchHandler editFieldController;
	private final EngineTouchHandler fineTimingController;
	private final EngineTouchHandler applyController;

	private final LcdScreen waveformView;
	/**
	 * Cached waveform; null means none has arrived for the current load. Together with
	 * waveformRequested, it keeps the request from being sent twice.
	 */
	private Bitmap waveformBitmap;
	private boolean waveformRequested = false;

	public SlotEditView(Context context, Engine engine, EngineController controller) {
		super(context);

		this.engine = engine;
		this.engineController = controller;

		View view = inflate(context, R.layout.slot_edit_state, null);
		addView(view);

		waveformView = (LcdScreen) findViewById(R.id.waveform_view);

		AnalogButton selectFieldButton = (AnalogButton) findViewById(R.id.select_field);
		AnalogButton editFieldButton = (AnalogButton) findViewById(R.id.edit_field);
		AnalogButton fineTimingButton = (AnalogButton) findViewById(R.id.fine_timing);
		AnalogButton applyButton = (AnalogButton) findViewById(R.id.apply);

		selectFieldController = new EngineTouchHandler(selectFieldButton.getIndicator(), engine);
		selectFieldController.setKey(1580);
		selectFieldButton.setTouchHandler(selectFieldController);

		editFieldController = new EngineTouchHandler(editFieldButton.getIndicator(), engine);
		editFieldController.setKey(1590);
		editFieldButton.setTouchHandler(editFieldController);

		fineTimingController = new EngineTouchHandler(fineTimingButton.getIndicator(), engine);
		fineTimingController.setKey(1610);
		fineTimingButton.setTouchHandler(fineTimingController);

		applyController = new EngineTouchHandler(applyButton.getIndicator(), engine);
		applyController.setKey(1600);
		applyButton.setTouchHandler(applyController);
	}

	/**
	 * Sizes the request to the LCD text area. Before layout gives that area a width and height,
	 * nothing is sent and waveformRequested stays false, so the next ready update tries again.
	 */
	private void requestWaveform() {
		int w = (int) waveformView.getTextArea().width();
		int h = (int) waveformView.getTextArea().height();
		if (w > 0 && h > 0) {
			engine.postMessage(EngineMessages.obtain(1570, w, h, null));
			waveformRequested = true;
		}
	}

	/**
	 * Replaces whatever renderer the screen had, such as a message renderer, with one that draws
	 * the given bitmap.
	 */
	private void showWaveform(Bitmap bitmap) {
		waveformBitmap = bitmap;
		BitmapLcdScreenRenderer renderer = new BitmapLcdScreenRenderer(waveformView);
		waveformView.setRenderer(renderer, true);
		renderer.setBitmap(bitmap);
	}

	/**
	 * Builds a fresh matrix renderer for each message and clears its matrix before writing the
	 * text centred.
	 */
	private void showMessage(String message) {
		MatrixLcdScreenRenderer renderer = new MatrixLcdScreenRenderer(waveformView);
		renderer.getMatrix().clear();
		renderer.getMatrix().writeCentered(0, message);
		waveformView.setRenderer(renderer, true);
	}

	@Override
	public void onStateChanged(EngineStateData data) {
		SlotEditState.Data s = (SlotEditState.Data) data;

		switch (s.getSlotState()) {
			case Slot.STATE_NOT_READY:
				showMessage("~Loading...~");
				// Resetting both fields lets a fresh waveform be requested once this slot becomes
				// ready again.
				waveformRequested = false;
				waveformBitmap = null;
				break;

			case Slot.STATE_READY:
				// The request is made only once per load. A later ready update, while a request is
				// outstanding or a bitmap is present, changes nothing on screen.
				if (waveformBitmap == null && !waveformRequested) {
					showMessage("~Generating...~");
					requestWaveform();
				}
				break;

			case Slot.STATE_BROKEN:
				showMessage("Failed to load sample");
				waveformRequested = false;
				waveformBitmap = null;
				break;

			default:
				break;
		}

		selectFieldController.setSustained(s.isSelectingField());
		editFieldController.setSustained(s.isEditingField());
		fineTimingController.setSustained(s.isFineTiming());
		applyController.setSustained(s.isChangePending());
		// A pending change both lights the apply button and sets it oscillating, and both clear
		// together.
		applyController.setOscillating(s.isChangePending());
	}

	@Override
	public boolean onMessage(Message msg) {
		boolean handled;
		switch (msg.what) {
			// Message 2210 carries a waveform bitmap as its object; the bitmap is cached and
			// drawn.
			case 2210: {
				Bitmap bitmap = (Bitmap) msg.obj;
				showWaveform(bitmap);
				handled = true;
			} break;

			default:
				handled = false;
				break;
		}
		return handled;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Engine start is called after the frame's own layout, on every layout pass rather than
		// just the first.
		engineController.startEngine();
	}
}
