/*
 * Connects the panel widgets to the Engine in both directions. Pads, buttons, the edge wheel and
 * the keyboard get listeners that post numbered messages to the engine. The engine's replies
 * arrive through an EngineHandler, and dispatchMessage routes them to pad lights, button states,
 * the two LCD renderers, the soft keyboard or the ControllerView. The constructor does all the
 * binding and then calls startEngine, which posts 1040.
 */
package com.miderel.apps.mpa.display;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.miderel.apps.mpa.engine.Engine;
import com.miderel.apps.mpa.engine.EngineStateData;
import com.miderel.apps.mpa.engine.model.Model;
import com.miderel.apps.mpa.project.ProjectExportInfo;
import com.miderel.apps.mpa.ui.views.AnalogButton;
import com.miderel.apps.mpa.ui.views.EdgeWheel;
import com.miderel.apps.mpa.ui.views.EngineTouchHandler;
import com.miderel.apps.mpa.ui.views.Keyboard;
import com.miderel.apps.mpa.ui.views.lcd.LcdMatrix;
import com.miderel.apps.mpa.ui.views.lcd.LcdScreen;
import com.miderel.apps.mpa.ui.views.lcd.MatrixLcdScreenRenderer;
import com.miderel.apps.mpa.ui.views.song.SongEditorInfo;

public final class EngineController
{
	private static final String TAG = EngineController.class.getSimpleName();
	/**
	 * Package-visible so that EdgeWheelListener can post through it.
	 */
	final Engine engine;

	/**
	 * One listener per pad, indexed by pad number; lightPad and fadePad look up message arg1 here.
	 */
	private final PadHoldListener[] padControllers;
	private ControllerView view;

	private EngineTouchHandler playHandler;
	private EngineTouchHandler sampleHandler;
	private EngineTouchHandler recHandler;
	private EngineTouchHandler overdubHandler;

	/**
	 * Set on the engine in the constructor; it passes each message back to dispatchMessage.
	 */
	private final Handler handler;

	private final LcdScreenRenderer mainDisplay;
	private final LcdScreenRenderer secondaryDisplay;

	public EngineController(Engine engine, PanelView panelView, ControllerView view)
	{
		this.engine = engine;
		this.view = view;
		// The handler is created and set on the engine before anything is bound or started.
		this.handler = new EngineHandler(this);
		engine.setHandler(handler);
		// Sized to Model.getTotalPads(), the same count bindPads loops over, so every slot gets
		// filled.
		padControllers = new PadHoldListener[Model.getTotalPads()];

		bindPads(panelView);

		// Each button posts its fixed message id through a ButtonPressListener. Each keyboard-side
		// button shares the id of its twin on the pads side.
		bindButtonTo(panelView.getModeButton(), 1050);
		bindButtonTo(panelView.getKeyboardModeButton(), 1050);
		bindButtonTo(panelView.getBackButton(), 1060);
		bindButtonTo(panelView.getKeyboardBackButton(), 1060);
		bindButtonTo(panelView.getDoItButton(), 1550);
		bindButtonTo(panelView.getKeyboardDoItButton(), 1550);
		bindButtonTo(panelView.getKeybButton(), 1640);

		final LcdMatrix mainMatrix = installMainMatrix(panelView);
		// Each LcdScreenRenderer draws into the matrix of the renderer installed on its screen.
		mainDisplay = new LcdScreenRenderer(mainMatrix);

		final LcdMatrix secondMatrix = installSecondaryMatrix(panelView);
		secondaryDisplay = new LcdScreenRenderer(secondMatrix);

		// dispatchMessage uses the button handlers directly, so they must be assigned before the
		// engine can send their messages.
		bindKnobs(panelView);
		bindEdgeWheel(panelView);
		bindKeyboard(panelView);

		startEngine();
	}

	private LcdMatrix installMatrix(LcdScreen view)
	{
		// The matrix renderer is attached to the screen and its matrix is returned, so drawing
		// into the matrix shows on that screen.
		final MatrixLcdScreenRenderer renderer = new MatrixLcdScreenRenderer(view);
		view.setRenderer(renderer, true);
		return renderer.getMatrix();
	}

	private void fadePad(int key)
	{
		// key comes from message arg1 and must be below the pad count, or the array access throws.
		padControllers[key].startFade();
	}

	private void lightPad(int key, float value)
	{
		padControllers[key].lightUp(value);
	}

	void dispatchMessage(Message message)
	{
		switch (message.what)
		{
		case 2030:
			// For 2030, arg1 is the pad index and obj must be a Float brightness.
			lightPad(message.arg1, ((Float) message.obj).floatValue());
			break;
		case 2040:
			fadePad(message.arg1);
			break;
		case 2050:
			handleEngineState((EngineStateData) message.obj);
			break;
		case 2060:
			confirmExit();
			break;
		case 2100:
			lightPlayButton();
			break;
		case 2110:
			dimPlayButton();
			break;
		case 2120:
			// 2120 and 2130 turn the sample button's sustain on and off; 2170 and 2180 do the same
			// for overdub, and 2100 and 2110 for play.
			sampleHandler.setSustained(true);
			break;
		case 2130:
			sampleHandler.setSustained(false);
			break;
		// The rec button has three states: 2140 is oscillating and sustained, 2150 is sustained only,
		// 2160 is neither.
		case 2140:
			recHandler.setOscillating(true);
			recHandler.setSustained(true);
			break;
		case 2150:
			recHandler.setOscillating(false);
			recHandler.setSustained(true);
			break;
		case 2160:
			recHandler.setOscillating(false);
			recHandler.setSustained(false);
			break;
		case 2170:
			overdubHandler.setSustained(true);
			break;
		case 2180:
			overdubHandler.setSustained(false);
			break;
		case 2190:
			toggleKeyboard(true);
			break;
		case 2200:
			toggleKeyboard(false);
			break;
		case 2220:
			// Accepted, but nothing to do here.
			break;
		case 2230:
			// 2230 to 2270 hand payloads or requests straight to the ControllerView; obj must
			// match the cast type.
			view.onPadLabels((String[]) message.obj);
			break;
		case 2240:
			view.onExport((ProjectExportInfo)message.obj);
			break;
		case 2250:
			view.showFaq();
			break;
		case 2260:
			view.onSongEditor((SongEditorInfo) message.obj);
			break;
		case 2270:
			view.showVideos();
			break;
		default:
			// Unknown ids are offered to the view before being logged.
			logUnknownMessage(message);
		}
	}


	private void bindKeyboard(PanelView panelView)
	{
		final Keyboard keyboard = panelView.getKeyboard();
		keyboard.setNoteListener(new KeyboardNoteListener(this));
	}

	private void dimPlayButton()
	{
		playHandler.setSustained(false);
	}

	private void lightPlayButton()
	{
		playHandler.setSustained(true);
	}

	private void confirmExit()
	{
		view.confirmExit();
	}

	private void bindButtonTo(AnalogButton button, final int messageId)
	{
		// Each button gets its own listener, which posts messageId to the engine for that button's
		// state.
		final ButtonPressListener listener = new ButtonPressListener(engine,
				button.getButtonState(), messageId);
		button.setListener(listener);
	}

	private void bindEdgeWheel(PanelView panelView)
	{
		final EdgeWheel wheel = panelView.getEdgeWheel();
		// Wheel steps go to the engine through EdgeWheelListener.
		wheel.getCounter().addObserver(new EdgeWheelListener(this));
	}

	private void handleEngineState(EngineStateData data)
	{
		// The view gets the data first, then the main and the secondary LCD render the same data.
		view.onEngineState(data);
		mainDisplay.render(data);
		secondaryDisplay.render(data);
	}

	/**
	 * Each keyboard-side button takes its pads-side twin's state object before the listener is
	 * built, so both widgets share one state and one listener.
	 */
	private void bindKnobs(PanelView panelView)
	{
		final AnalogButton playButton = panelView.getPlayButton();
		final AnalogButton keyboardPlayButton = panelView.getKeyboardPlayButton();
		keyboardPlayButton.setButtonState(playButton.getButtonState());
		// Built on the pads-side state that the keyboard twin now shares, so setSustained on
		// playHandler shows on both widgets.
		playHandler = new EngineTouchHandler(playButton.getButtonState(), engine);
		// Keys: play 1120, sample 1180, rec 1360, overdub 1370.
		playHandler.setKey(1120);
		playButton.setListener(playHandler);
		keyboardPlayButton.setListener(playHandler);

		final AnalogButton sampleButton = panelView.getSampleButton();
		sampleHandler = new EngineTouchHandler(sampleButton.getButtonState(), engine);
		sampleHandler.setKey(1180);
		// The sample button has no keyboard-side twin and is the only one set oscillating at bind time.
		sampleHandler.setOscillating(true);
		sampleButton.setListener(sampleHandler);

		final AnalogButton panicButton = panelView.getPanicButton();
		// Panic uses a plain ButtonPressListener posting 1240, so no engine message changes its
		// state.
		final ButtonPressListener listener = new ButtonPressListener(engine,
				panicButton.getButtonState(), 1240);
		panicButton.setListener(listener);

		final AnalogButton recButton = panelView.getRecButton();
		final AnalogButton keyboardRecButton = panelView.getKeyboardRecButton();
		keyboardRecButton.setButtonState(recButton.getButtonState());
		recHandler = new EngineTouchHandler(recButton.getButtonState(), engine);
		recHandler.setKey(1360);
		recButton.setListener(recHandler);
		keyboardRecButton.setListener(recHandler);

		final AnalogButton overdubButton = panelView.getOverdubButton();
		final AnalogButton keyboardOverdubButton = panelView.getKeyboardOverdubButton();
		keyboardOverdubButton.setButtonState(overdubButton.getButtonState());
		overdubHandler = new EngineTouchHandler(overdubButton.getButtonState(), engine);
		overdubHandler.setKey(1370);
		overdubButton.setListener(overdubHandler);
		keyboardOverdubButton.setListener(overdubHandler);
	}

	private LcdMatrix installMainMatrix(PanelView panelView)
	{
		return installMatrix(panelView.getMainLcd());
	}

	private LcdMatrix installSecondaryMatrix(PanelView panelView)
	{
		return installMatrix(panelView.getSecondaryLcd());
	}

	private void bindPads(PanelView panelView)
	{
		for (int i = 0; i < Model.getTotalPads(); ++i)
		{
			final AnalogButton button = panelView.getPadButton(i);
			final PadHoldListener controller = new PadHoldListener(engine,
					button.getButtonState(), i);
			button.setListener(controller);
			padControllers[i] = controller;
		}
	}

	private void logUnknownMessage(Message message)
	{
		// Logged only when the view returns false.
		if (!view.handleEngineMessage(message))
		{
			Log.w(TAG, "Unknown message: " + message);
		}
	}

	private void toggleKeyboard(boolean show)
	{
		final InputMethodManager imm = (InputMethodManager) engine.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Without the input method service nothing is shown or hidden; only a warning is logged.
		if (imm != null)
		{
			if (show)
			{
				// Showing first hides any input on the root window, then forces the soft input on
				// with a toggle.
				imm.hideSoftInputFromWindow(view.getRootView().getWindowToken(), 0);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
						InputMethodManager.HIDE_IMPLICIT_ONLY);
				final ProgressDialog progressDialog = ProgressDialog
						.show(engine.getContext(), "", "");
				progressDialog.dismiss();
			}
			else
			{
				imm.hideSoftInputFromWindow(view.getRootView().getWindowToken(), 0);
			}
		}
		else
		{
			Log.w(TAG, "No input method service available");
		}
	}

	public void startEngine()
	{
		// The constructor calls this after all binding is done.
		engine.postEmptyMessage(1040);
	}

	public void bindButton(AnalogButton button)
	{
		final int msg = button.getMessageId();
		// A negative id means the button has no message; it is logged and left without a listener.
		if (msg < 0)
		{
			Log.w(TAG, "Failed to bind button: " + button);
		}
		else
		{
			final ButtonPressListener listener = new ButtonPressListener(engine,
					button.getButtonState(), msg);
			button.setListener(listener);
		}
	}

	public void stopEngine()
	{
		// Only calls stopSources; the handler stays set on the engine.
		engine.stopSources();
	}

	public void requestPadLabels()
	{
		// Posts 1660 to the engine with no arguments.
		engine.postEmptyMessage(1660);
	}
}
