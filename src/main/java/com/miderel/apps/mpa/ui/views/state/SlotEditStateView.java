/*
 * Shows the slot edit screen: an LCD view that holds either the sample waveform or a status
 * message, plus four buttons whose controllers are created with the engine. onStateData reacts to
 * the slot's load state and shows a message. Once the slot is ready, it asks the engine one time
 * for a waveform sized to the screen. The bitmap arrives later through onEngineMessage with code
 * 2210 and replaces the message. The bitmap field and the waveformRequested flag together prevent
 * repeated requests, and both reset when the slot loads again or fails.
 */
package com.miderel.apps.mpa.ui.views.state;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.widget.FrameLayout;

import com.miderel.apps.mpa.R;
import com.miderel.apps.mpa.engine.Engine;
import com.miderel.apps.mpa.engine.EngineStateData;
import com.miderel.apps.mpa.engine.SlotEditState$Data;
import com.miderel.apps.mpa.ui.views.AnalogButton;
import com.miderel.apps.mpa.ui.views.lcd.BitmapLcdScreenRenderer;
import com.miderel.apps.mpa.ui.views.lcd.LcdScreen;
import com.miderel.apps.mpa.ui.views.lcd.MatrixLcdScreenRenderer;

public class SlotEditStateView extends FrameLayout implements a, p {
	private static final String TAG = SlotEditStateView.class.getSimpleName();

	private com.miderel.apps.mpa.ui.views.h selectButtonController;
	private com.miderel.apps.mpa.ui.views.h editButtonController;
	private com.miderel.apps.mpa.ui.views.h fineTimingButtonController;
	private com.miderel.apps.mpa.ui.views.h applyButtonController;

	private final com.miderel.apps.mpa.a.e rootController;

	private final LcdScreen waveformView;

	/**
	 * Holds the last waveform received; null means none has arrived for the current sample.
	 */
	private Bitmap bitmap;

	private final Engine engine;

	/**
	 * Set once a request is sent, so later ready updates do not ask again while the bitmap is
	 * pending.
	 */
	private boolean waveformRequested = false;

	public SlotEditStateView(Context context, Engine engine,
			com.miderel.apps.mpa.a.e rootController) {
		super(context);

		this.engine = engine;
		this.rootController = rootController;

		addView(inflate(context, R.layout.slot_edit_state, null));

		waveformView = (LcdScreen) findViewById(R.id.waveform_view);

		AnalogButton selectButton = (AnalogButton) findViewById(R.id.select_field);
		AnalogButton editButton = (AnalogButton) findViewById(R.id.edit_field);
		AnalogButton fineTimingButton = (AnalogButton) findViewById(R.id.fine_timing);
		AnalogButton applyButton = (AnalogButton) findViewById(R.id.apply);

		selectButtonController = new com.miderel.apps.mpa.ui.views.h(
				selectButton.getModel(), engine);
		selectButtonController.a(1580);
		selectButton.setController(selectButtonController);

		editButtonController = new com.miderel.apps.mpa.ui.views.h(
				editButton.getModel(), engine);
		editButtonController.a(1590);
		editButton.setController(editButtonController);

		fineTimingButtonController = new com.miderel.apps.mpa.ui.views.h(
				fineTimingButton.getModel(), engine);
		fineTimingButtonController
				.a(1610);
		fineTimingButton.setController(fineTimingButtonController);

		applyButtonController = new com.miderel.apps.mpa.ui.views.h(
				applyButton.getModel(), engine);
		applyButtonController.a(1600);
		applyButton.setController(applyButtonController);

	}

	private void displayMessage(String message) {
		// Builds a new matrix renderer for every message, sets it up through its a() calls with
		// the message, and installs it on the LCD.
		MatrixLcdScreenRenderer renderer = new MatrixLcdScreenRenderer(
				waveformView);
		renderer.a().a();
		renderer.a().a(0, message);
		waveformView.changeRenderer(renderer, true);
	}

	private void onWaveformReady(Bitmap bitmap) {
		// Keeping the bitmap makes later ready states skip a new request. A bitmap renderer is
		// then swapped in and given the image.
		this.bitmap = bitmap;

		BitmapLcdScreenRenderer renderer = new BitmapLcdScreenRenderer(
				waveformView);
		waveformView.changeRenderer(renderer, true);

		renderer.a(bitmap);
	}

	public boolean onEngineMessage(Message message) {
		// Returns true only for code 2210, leaving other messages unhandled here. For that code,
		// message.obj must be a Bitmap.
		boolean result = false;

		switch (message.what) {
		case 2210: // generated waveform bitmap
			result = true;
			onWaveformReady((Bitmap) message.obj);
			break;
		}

		return result;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// rootController.a() runs after every layout pass of this view.
		rootController.a();
	}

	private void requestWaveform() {
		int width = (int) waveformView.getInnerBounds().width();
		int height = (int) waveformView.getInnerBounds().height();

		// If either inner dimension, truncated to int, is zero or less, nothing is sent and
		// waveformRequested stays false, so a later ready state tries again.
		if (width > 0 && height > 0) {
			// ask the engine to render a waveform of the screen's inner size
			engine.a(com.miderel.apps.mpa.engine.k
					.a(1570, width,
							height, null));
			waveformRequested = true;
		}

	}

	public void onStateData(EngineStateData stateData) {
		SlotEditState$Data data = (SlotEditState$Data) stateData;

		// Any other code leaves the display as it is; only the buttons below are updated.
		switch (data.getSlotState()) {
		case 1: // loading
			displayMessage("~Loading...~");
			// Resetting both fields lets the next ready state request a fresh waveform for the
			// newly loaded sample.
			waveformRequested = false;
			bitmap = null;
			break;
		case 2: // ready
			// Acts only when no bitmap is held and none is pending. For example, a second ready
			// update while waiting finds waveformRequested true and does nothing.
			if (bitmap == null && !waveformRequested) {
				displayMessage("~Generating...~");
				requestWaveform();
			}
			break;
		case 3: // broken
			displayMessage("Failed to load sample");
			waveformRequested = false;
			bitmap = null;
			break;
		}

		selectButtonController.a(data.isSelectingField());
		editButtonController.a(data.isEditingField());
		fineTimingButtonController.a(data.isFineTiming());

		// The apply button's controller receives the pending-change flag through both a and b.
		applyButtonController.a(data.isChangePending());
		applyButtonController.b(data.isChangePending());

	}
}
