/*
 * Hosts the sequencer screen, keeps one Engine across configuration changes and reattaches it in
 * initEngine, and connects it to the views through an EngineController created in onPostCreate.
 * The controller finds buttons, LCDs, the wheel and the keyboard through this activity's getters,
 * and reports back through onEngineState, onExport, onSongEditor, onPadLabels and
 * handleEngineMessage. onEngineState builds a settings panel when the state code changes, then
 * switchControlMode slides between the pads, keyboard and settings panels with the two
 * ViewAnimators. Startup reads the build number before checkAppUpdate and shows dialogs driven by
 * preferences: EULA, changelog and review prompt. Pausing stops the engine, pauses the shared
 * Clock and saves the model.
 */
package com.miderel.apps.mpa.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.miderel.apps.mpa.R;
import com.miderel.apps.mpa.display.ControllerView;
import com.miderel.apps.mpa.display.EngineController;
import com.miderel.apps.mpa.display.PanelView;
import com.miderel.apps.mpa.engine.ControlMode;
import com.miderel.apps.mpa.engine.Engine;
import com.miderel.apps.mpa.engine.Engine.UnsupportedDeviceException;
import com.miderel.apps.mpa.engine.EngineMessages;
import com.miderel.apps.mpa.engine.EngineState;
import com.miderel.apps.mpa.engine.EngineStateData;
import com.miderel.apps.mpa.engine.model.Model;
import com.miderel.apps.mpa.project.ProjectExportInfo;
import com.miderel.apps.mpa.ui.touch.Clock;
import com.miderel.apps.mpa.ui.util.TouchEventVisitor;
import com.miderel.apps.mpa.ui.views.ActiveTouchCounter;
import com.miderel.apps.mpa.ui.views.AnalogButton;
import com.miderel.apps.mpa.ui.views.EdgeWheel;
import com.miderel.apps.mpa.ui.views.Keyboard;
import com.miderel.apps.mpa.ui.views.lcd.LcdScreen;
import com.miderel.apps.mpa.ui.views.song.SongEditorInfo;
import com.miderel.apps.mpa.ui.views.state.GridStateView;
import com.miderel.apps.mpa.ui.views.state.MessageCallback;
import com.miderel.apps.mpa.ui.views.state.ProgramStateView;
import com.miderel.apps.mpa.ui.views.state.SampleDeckStateView;
import com.miderel.apps.mpa.ui.views.state.SampleLibraryView;
import com.miderel.apps.mpa.ui.views.state.SampleListView;
import com.miderel.apps.mpa.ui.views.state.SlotEditView;
import com.miderel.apps.mpa.ui.views.state.SongStateView;
import com.miderel.apps.mpa.ui.views.state.StateListener;
import com.miderel.apps.mpa.ui.views.state.TrackManageStateView;
import com.miderel.libs.math.IoUtils;
import com.miderel.libs.math.VersionChecks;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Passed as both the ControllerView and the PanelView to EngineController in onPostCreate, so the
 * controller reaches all widgets through the getters below.
 */
public class SequencerActivity extends Activity implements ControllerView, PanelView {
	private static final String logTag = SequencerActivity.class.getSimpleName();

	/** Code and panel of the current settings state. */
	private int currentStateCode = -1;
	/**
	 * A state code of -1 with a null panel means no settings panel is live; onEngineState resets
	 * both whenever the engine leaves SETTINGS mode, so entering settings again with the same
	 * state code still builds a fresh panel.
	 */
	private ViewGroup currentStatePanel = null;

	/** Whether the user tried to export */
	boolean exportPending = false;

	/** Engine instance, retained across configuration changes. */
	Engine engine;

	/** Engine UI bridge. */
	EngineController engineBridge;

	/** Current control mode. */
	private ControlMode controlMode;

	/**
	 * Used as the root for the touch visitor, for pad lookup by tag and as the source of the
	 * window token when the soft keyboard is hidden.
	 */
	private LinearLayout rootLayout;

	/**
	 * Holds two children: child 0 slides in from the left and child 1 from the right, as set up in
	 * showPadsPanel and showKeyboardPanel.
	 */
	private ViewAnimator keyboardPanelAnimator;
	/**
	 * Flips between padsView and settingPanel; toggleControlPanel compares its current view with
	 * padsView to pick the slide direction.
	 */
	private ViewAnimator controlPanelAnimator;
	private View padsView;

	/**
	 * Normally holds one state panel; during an animated change it briefly holds the old and the
	 * new one until AnimationEndListener removes index 0.
	 */
	ViewAnimator settingPanel;
	/**
	 * Created on the main thread in onCreate, so the runnables posted to it run on the UI thread.
	 */
	private Handler uiHandler;

	/**
	 * Stays null only if getInstance throws; every later use checks for null and catches
	 * Throwable, so analytics errors are only logged.
	 */
	private GoogleAnalyticsTracker analytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The engine comes first and stays null on an unsupported device, so later steps check for
		// null. The build number must be loaded before checkAppUpdate, which reads
		// Engine.buildNumber.
		initEngine();
		loadBuildNumber();

		// build UI
		setContentView(R.layout.sequencer);

		// The layout must be set before any findViewById, and rootLayout must be set before
		// initPadLabels, because getPadButton searches it by tag.
		rootLayout = (LinearLayout)findViewById(R.id.root_layout);

		keyboardPanelAnimator = (ViewAnimator)findViewById(R.id.keyboard_panel_animator);
		// Both animators also animate the first displayed view, so their first showNext slides
		// like later ones.
		keyboardPanelAnimator.setAnimateFirstView(true);

		controlPanelAnimator = (ViewAnimator)findViewById(R.id.control_panel_animator);
		controlPanelAnimator.setAnimateFirstView(true);

		initPadLabels();

		// by default, enable the pads
		controlMode = ControlMode.PADS;
		// Kept as the reference view that switchControlMode and toggleControlPanel compare against
		// to learn which control panel is showing.
		padsView = findViewById(R.id.pads);

		// init panels
		settingPanel = (ViewAnimator)findViewById(R.id.setting_panel);

		// Each of these three checks reads and writes this activity's own preferences file and may
		// open a dialog, so on a first start the EULA appears, and on later starts a changelog or
		// review prompt can appear.
		checkFirstStart();
		checkAppUpdate();
		incrementStartCount();

		uiHandler = new Handler();

		// Any failure in analytics setup is caught and logged, so it never stops onCreate from
		// finishing.
		try {
			analytics = GoogleAnalyticsTracker.getInstance();

			analytics.a(true);
			analytics.b(100);
			analytics.startNewSession("UA-XXXXXXXX-X", 30, this);
			analytics.setCustomVar(1, "branch", "dev", 2);

			PackageManager pm = getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
			String version = packageInfo.versionName;
			analytics.setCustomVar(2, "version", version, 2);
		} catch (Throwable t) {
			Log.w(logTag, "Error in GA: " + t);
		}

		// Posts the startup task on uiHandler one second after onCreate, and only on API 14 or
		// later.
		if (VersionChecks.isAtLeastApi14()) {
			uiHandler.postDelayed(new com.miderel.apps.mpa.activities.DelayedStartupTask(this), 1000);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

    	// set up the engine bridge
    	if ( engine != null ) {
    		// Runs after onCreate and onStart and before onResume, so onResume can rely on
    		// engineBridge whenever engine is non-null; with a null engine the bridge stays null.
    		engineBridge = new EngineController(engine, this, this);
    	}
	}

	@Override
	protected void onDestroy() {
		// dispose of the engine if needed
		if ( engine != null ) {
			// The context is dropped on every destroy, but the engine is disposed only when
			// finishing, first, so the messages it still handles find the context. On a
			// configuration change it is handed over by onRetainNonConfigurationInstance and
			// reattached in initEngine.
			if ( isFinishing() ) {
				engine.dispose(false);
			}
			engine.clearContext();
		}
		if ( analytics != null ) {
			try {
				analytics.d();
			} catch (Throwable t) {
				Log.w(logTag, "Error in GA: " + t);
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only result code 1000 triggers a reload: this activity starts the splash screen again
		// and finishes, so the project is loaded from scratch.
		if (resultCode == 1000) {
			Toast.makeText(this, "Loading project...", Toast.LENGTH_LONG).show();

			// restart from the splash screen to reload the project
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);

			finish();
		}
	}


	@Override
	protected void onPause() {
		// The bridge is null when engine creation failed, so it is checked on its own.
		if (engineBridge != null) {
			engineBridge.stopEngine();
		}

		Clock.getInstance().pause();

		// save the project
		if (engine != null) {
			// The model is saved on every pause, which also covers the auto-save promised by the
			// exit dialog, because finish() passes through onPause.
			engine.saveModelNow();
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Clock.getInstance().resume();

		if (engine != null) {
			try {
				// Device requirements are checked again on every resume; a failure shows the same
				// non-cancelable exit dialog as a failed engine construction.
				engine.checkDeviceRequirements();
			} catch (UnsupportedDeviceException e) {
				showEngineError(e);
			}

			// engineBridge is non-null here because it was built in onPostCreate from the same
			// non-null engine.
			engineBridge.requestPadLabels();
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The returned engine comes back from getLastNonConfigurationInstance in the next
		// instance's initEngine, so the audio engine survives rotation instead of being disposed.
		return engine;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The four handled keys report consumed, so the system does not change the volume a second
		// time and Back does not finish the activity by default.
		boolean consumed = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			adjustVolume(1);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			adjustVolume(-1);
			break;
		case KeyEvent.KEYCODE_BACK:
			// Back and Menu are only posted to the engine as empty messages; nothing here finishes
			// the activity directly.
			engine.postEmptyMessage(1070);
			break;
		case KeyEvent.KEYCODE_MENU:
			engine.postEmptyMessage(1050);
			break;
		default:
			// forward any other key to the engine
			engine.postMessage(EngineMessages.obtain(1490, event.getKeyCode(), event.getUnicodeChar(), null));
			consumed = super.onKeyDown(keyCode, event);
		}

		return consumed;
	}

	public void adjustVolume(int direction) {
		// Steps the music stream by one and clamps it to its range: at 15 of max 15, +1 gives 16,
		// which is clamped to 15; at 0, -1 is clamped to 0. FLAG_SHOW_UI shows the system volume
		// slider.
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		int streamType = AudioManager.STREAM_MUSIC;
		int vol = audioManager.getStreamVolume(streamType);
		vol += direction;
		if (direction > 0) {
			vol = Math.min(vol, audioManager.getStreamMaxVolume(streamType));
		} else {
			vol = Math.max(vol, 0);
		}
		audioManager.setStreamVolume(streamType, vol, AudioManager.FLAG_SHOW_UI);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// While the counter reports active touches, down and up events, including extra pointers,
		// are also run through the visitor over the whole view tree before normal dispatch.
		if ( ActiveTouchCounter.getInstance().isActive() ) {
			// pass any down/up event through the view tree
			int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
			if (actionCode == MotionEvent.ACTION_DOWN
					|| actionCode == MotionEvent.ACTION_UP
					|| actionCode == MotionEvent.ACTION_POINTER_DOWN
					|| actionCode == MotionEvent.ACTION_POINTER_UP) {
				TouchEventVisitor visitor = new TouchEventVisitor(event);
				visitor.apply(rootLayout);
			}
		}

		return super.dispatchTouchEvent(event);
	}

    @Override
	public void confirmExit() {
		// Only the Exit button finishes the activity; Cancel, Back or a touch outside just close
		// the dialog, and saving happens in onPause.
		AlertDialog.Builder exitDialog = new AlertDialog.Builder(this);
		exitDialog.setTitle("Really exit MPA?");
		exitDialog.setMessage("Your project will be auto-saved if you exit.");
		exitDialog.setCancelable(true);
		exitDialog.setNegativeButton("Cancel", new ExitCancelListener());
		exitDialog.setPositiveButton("Exit", new ExitConfirmListener());
		exitDialog.show();
	}

	@Override
	public LcdScreen getMainLcd() {
		// Each getter looks the view up again with findViewById on every call instead of caching
		// it.
		return (LcdScreen)findViewById(R.id.lcd);
	}

	@Override
	public LcdScreen getSecondaryLcd() {
		return (LcdScreen)findViewById(R.id.lcd_keyboard);
	}

	@Override
	public AnalogButton getKeyboardOverdubButton() {
		return (AnalogButton)findViewById(R.id.overdub_keyboard);
	}

	@Override
	public AnalogButton getKeyboardRecButton() {
		return (AnalogButton)findViewById(R.id.rec_keyboard);
	}

	@Override
	public AnalogButton getKeyboardBackButton() {
		return (AnalogButton)findViewById(R.id.back_keyboard);
	}

	@Override
	public AnalogButton getKeyboardDoItButton() {
		return (AnalogButton)findViewById(R.id.do_it_keyboard);
	}

	@Override
	public AnalogButton getKeybButton() {
		return (AnalogButton)findViewById(R.id.keyb);
	}

	@Override
	public AnalogButton getKeyboardModeButton() {
		return (AnalogButton)findViewById(R.id.mode_keyboard);
	}

	@Override
	public AnalogButton getBackButton() {
		return (AnalogButton)findViewById(R.id.back);
	}

	@Override
	public AnalogButton getModeButton() {
		return (AnalogButton)findViewById(R.id.mode);
	}

	@Override
	public AnalogButton getDoItButton() {
		return (AnalogButton)findViewById(R.id.do_it);
	}

	@Override
	public AnalogButton getPlayButton() {
		return (AnalogButton)findViewById(R.id.play);
	}

	@Override
	public AnalogButton getKeyboardPlayButton() {
		return (AnalogButton)findViewById(R.id.play_keyboard);
	}

	@Override
	public AnalogButton getRecButton() {
		return (AnalogButton)findViewById(R.id.rec);
	}

	@Override
	public AnalogButton getOverdubButton() {
		return (AnalogButton)findViewById(R.id.overdub);
	}

	@Override
	public AnalogButton getSampleButton() {
		return (AnalogButton)findViewById(R.id.sample);
	}

	@Override
	public AnalogButton getPanicButton() {
		return (AnalogButton)findViewById(R.id.panic);
	}

	@Override
	public EdgeWheel getEdgeWheel() {
		return (EdgeWheel)findViewById(R.id.wheel);
	}

	@Override
	public AnalogButton getPadButton(int index) {
		// Indexes start at 0 while the tags start at 1, so index 0 finds the view tagged "pad1"; a
		// missing tag returns null.
		return (AnalogButton)rootLayout.findViewWithTag("pad" + (index + 1));
	}

	@Override
	public Keyboard getKeyboard() {
		return (Keyboard)findViewById(R.id.keyboard);
	}

	@Override
	public View getRootView() {
		return rootLayout;
	}

	@Override
	public void showFaq() {
		showFaqDialog();
	}

	@Override
	public void showVideos() {
		showVideosDialog();
	}

	@Override
	public void onEngineState(EngineStateData data) {
		// The panel is rebuilt only when the state code changes, while StateListener panels
		// receive every state update.
		if ( data.getControlMode() == ControlMode.SETTINGS ) {
			// check if the engine has a new state code
			if ( currentStateCode != data.getEngineStateCode() ) {
				// create a new panel
				currentStatePanel = createStatePanel(data);
				// Animates only when the activity is already in the data's mode, that is, already
				// in SETTINGS; coming from pads or keyboard the panel is swapped without sliding,
				// because the control panel slide shows it.
				showSettingPanel(currentStatePanel,
						data.getControlMode() == controlMode);

				currentStateCode = data.getEngineStateCode();

				// log for analytics
				if ( analytics != null ) {
					try {
						analytics.a("/" + currentStatePanel.getClass().getSimpleName());
					} catch (Throwable t) {
						Log.w(logTag, "Error in GA: " + t);
					}
				}
			}
		} else {
			// reset state
			currentStatePanel = null;
			currentStateCode = -1;
		}

		// now switch to the requested control mode
		switchControlMode(data.getControlMode());

		// notify current state
		if ( currentStatePanel instanceof StateListener ) {
			((StateListener)currentStatePanel).onStateChanged(data);
		}
	}

	@Override
	public void onExport(ProjectExportInfo exportInfo) {
		// exportPending makes repeated export requests do nothing until it is cleared again.
		if ( exportPending == false ) {
			Toast.makeText(this, "Please wait...", Toast.LENGTH_SHORT).show();
			// Opening the project screen is deferred by 500 ms on uiHandler, after the toast is
			// shown.
			uiHandler.postDelayed(new com.miderel.apps.mpa.activities.StartProjectRunnable(this, exportInfo), 500);
			exportPending = true;

			// log for analytics
			if ( analytics != null ) {
				try {
					analytics.a("/PROJECT");
				} catch (Throwable t) {
					Log.w(logTag, "Error in GA: " + t);
				}
			}
		}
	}

	@Override
	public void onSongEditor(SongEditorInfo editorInfo) {
		// The progress dialog is shown right away and handed to the posted runnable, which is
		// responsible for dismissing it.
		ProgressDialog dlg = new ProgressDialog(this);
		dlg.setMessage("Please wait...");
		dlg.show();

		uiHandler.postDelayed(new com.miderel.apps.mpa.activities.StartSongRunnable(this, editorInfo, dlg), 500);

		// log for analytics
		if ( analytics != null ) {
			try {
				analytics.a("/SONG");
			} catch (Throwable t) {
				Log.w(logTag, "Error in GA: " + t);
			}
		}
	}

	@Override
	public void onPadLabels(final String[] labels) {
		// labels must not have more entries than there are pads; pad i+1 gets labels[i] and any
		// further pads keep their labels.
		for (int i = 0; i < labels.length; ++i) {
			getPadButton(i).getLabel().setText(labels[i]);
		}
	}

	@Override
	public boolean handleEngineMessage(Message msg) {
		// Messages count as unhandled when no panel is live or the panel does not implement
		// MessageCallback.
		boolean handled = false;

		if ( currentStatePanel instanceof MessageCallback ) {
			handled = ((MessageCallback)currentStatePanel).onMessage(msg);
		}

		return handled;
	}

	/**
	 * Initializes the PAD labels.
	 */
	private void initPadLabels() {
		// Default labels are numbered from 1, matching the tags: index 2 gets "PAD 3" on the view
		// tagged "pad3".
		for (int i = 0; i < Model.getTotalPads(); ++i) {
			getPadButton(i).getLabel().setText("PAD " + (i + 1));
		}
	}

	/**
	 * Creates a new panel for the current {@link EngineStateData engine state
	 * code}.
	 * @param data engine data
	 * @return custom view
	 */
	private ViewGroup createStatePanel(EngineStateData data) {
		ViewGroup stateView;

		// Each settings state code maps to one panel; the mode selection panel is inflated from
		// XML and the rest are built in code. An unknown code throws, so a new engine state needs
		// a case here.
		switch ( data.getEngineStateCode() ) {
			case EngineState.STATE_PROGRAM:
				stateView = new ProgramStateView(this);
				break;
			case EngineState.STATE_MODE_SELECTION:
				stateView = (ViewGroup)inflateLayout(R.layout.mode_selection_state);
				break;
			case EngineState.STATE_SAMPLE_LIST:
				stateView = new SampleListView(this, engine);
				break;
			case EngineState.STATE_SAMPLE_DECK:
				stateView = new SampleDeckStateView(this, engine);
				break;
			case EngineState.STATE_TRACK_MANAGE:
				stateView = new TrackManageStateView(this, engine);
				break;
			case EngineState.STATE_SLOT_EDIT:
				stateView = new SlotEditView(this, engine, engineBridge);
				break;
			case EngineState.STATE_SONG:
				stateView = new SongStateView(this);
				break;
			case EngineState.STATE_SAMPLE_LIBRARY:
				stateView = new SampleLibraryView(this);
				break;
			case EngineState.STATE_GRID:
				stateView = new GridStateView(this, engine);
				break;
			default:
				throw new RuntimeException("No setting panel for " + data);
		}

		return stateView;
	}

	/**
	 * Inflates the given layout.
	 * @param layoutResId layout id
	 * @return inflated layout
	 */
	private View inflateLayout(int layoutResId) {
		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflating with a null parent means the layout's root layout_ attributes are not applied.
		return inflater.inflate(layoutResId, null);
	}

	/**
	 * Changes the current control mode (if needed).
	 * @param newControlMode new control mode
	 * @return <tt>true</tt> if a layout change has been triggered; else <tt>false</tt>
	 */
	private boolean switchControlMode(ControlMode newControlMode) {
		// Does nothing and returns false when the mode is unchanged, so repeated states in the
		// same mode trigger no animation.
		boolean layoutChanged = false;

		if ( newControlMode != this.controlMode ) {
			switch ( newControlMode ) {
				case PADS:
					// Coming from KEYBOARD, the keyboard animator slides back first; the control
					// panel toggles only if settings are showing behind the keyboard. Coming from
					// SETTINGS, a single toggle brings the pads back.
					if ( controlMode == ControlMode.KEYBOARD ) {
						showPadsPanel();
						if ( controlPanelAnimator.getCurrentView() != padsView ) {
							// restore pads panel first
							toggleControlPanel();
						}
					} else {
						toggleControlPanel();
					}
					// hide SIP
					InputMethodManager imm = (InputMethodManager)engine.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getRootView().getWindowToken(), 0);

					// log for analytics
					if ( analytics != null ) {
						try {
							analytics.a("/PADS");
						} catch (Throwable t) {
							Log.w(logTag, "Error in GA: " + t);
						}
					}

					break;
				case KEYBOARD:
					// Only the keyboard animator moves; the control panel beneath keeps whichever
					// of pads or settings it showed.
					showKeyboardPanel();

					// log for analytics
					if ( analytics != null ) {
						try {
							analytics.a("/KEYBOARD");
						} catch (Throwable t) {
							Log.w(logTag, "Error in GA: " + t);
						}
					}

					break;
				case SETTINGS:
					// Mirrors the PADS case: from KEYBOARD it slides back and toggles only if the
					// pads are showing; from PADS it toggles straight to settings.
					if ( controlMode == ControlMode.KEYBOARD ) {
						showPadsPanel();
						if ( controlPanelAnimator.getCurrentView() == padsView ) {
							toggleControlPanel();
						}
					} else {
						toggleControlPanel();
					}

					// log for analytics
					if ( analytics != null ) {
						try {
							analytics.a("/SETTINGS");
						} catch (Throwable t) {
							Log.w(logTag, "Error in GA: " + t);
						}
					}

					break;
			}

			// The mode is recorded only after the animations start, because the cases above
			// compare against the previous mode.
			controlMode = newControlMode;
			layoutChanged = true;
		}

		return layoutChanged;
	}

	/**
	 * Display the settings panel.
	 * @param panelContents panel contents
	 * @param animate <tt>true</tt> if animate view changes; else <tt>false</tt>
	 */
	private void showSettingPanel(final ViewGroup panelContents, boolean animate) {
		// The slide animations are set up only when animating; in that case the old panel stays
		// until its slide-out ends and AnimationEndListener removes it.
		if ( animate ) {
			// initialize animations
			setupSettingAnimations();
		}

		// load style
		applyPanelStyle(panelContents);

		if ( ! animate ) {
			// Without animation, every old panel is removed first, so the new panel is the only
			// child shown.
			settingPanel.removeAllViews();
		}

		settingPanel.addView(panelContents);
		settingPanel.showNext();
	}

	/**
	 * Applies the panel style.
	 * @param panelContents panel contents
	 */
	private void applyPanelStyle(ViewGroup panelContents) {
		// Each new panel gets the fiber background and is then walked by PanelStyler, so styling
		// is applied per panel and not in its layout.
		Drawable bgDrawable = getResources().getDrawable(R.drawable.fiber_bg);
		panelContents.setBackgroundDrawable(bgDrawable);
		PanelStyler styler = new PanelStyler(this);
		styler.apply(panelContents);
	}

	private void showPadsPanel() {
		// The keyboard, child 1, leaves to the right by its own width while child 0 enters from
		// its width to the left. Widths come from the last layout pass.
		keyboardPanelAnimator.setOutAnimation(new TranslateAnimation(0.0f, keyboardPanelAnimator.getChildAt(1)
				.getWidth(), 0.0f, 0.0f));
		keyboardPanelAnimator.setInAnimation(new TranslateAnimation(-keyboardPanelAnimator.getChildAt(0).getWidth(),
				0.0f, 0.0f, 0.0f));
		// Must follow setOut/InAnimation, because it sets the duration on the animations just
		// installed.
		configureKeyboardAnimations();
		keyboardPanelAnimator.showNext();
	}

	private void showKeyboardPanel() {
		// The mirror of showPadsPanel: child 0 leaves to the left and the keyboard enters from the
		// right by its width.
		keyboardPanelAnimator.setOutAnimation(new TranslateAnimation(0.0f, -keyboardPanelAnimator.getChildAt(0)
				.getWidth(), 0.0f, 0.0f));
		keyboardPanelAnimator.setInAnimation(new TranslateAnimation(keyboardPanelAnimator.getChildAt(1).getWidth(),
				0.0f, 0.0f, 0.0f));
		configureKeyboardAnimations();
		keyboardPanelAnimator.showNext();
	}

	private void toggleControlPanel() {
		ViewAnimator curAnimator = controlPanelAnimator;
		// With the pads showing, they slide down by their height while settings drop in from
		// above; otherwise settings slide up and the pads rise from below. Each slide takes 500 ms
		// with a 1.5 deceleration.
		if ( curAnimator.getCurrentView() == padsView ) {
			curAnimator.setOutAnimation(new TranslateAnimation(0, 0, 0, padsView.getHeight()));
			curAnimator.setInAnimation(new TranslateAnimation(0, 0, -settingPanel.getHeight(), 0));
		} else {
			curAnimator.setOutAnimation(new TranslateAnimation(0, 0, 0, -settingPanel.getHeight()));
			curAnimator.setInAnimation(new TranslateAnimation(0, 0, padsView.getHeight(), 0));
		}

		curAnimator.getOutAnimation().setDuration(500);
		curAnimator.getOutAnimation().setInterpolator(new DecelerateInterpolator(1.5f));

		curAnimator.getInAnimation().setDuration(500);
		curAnimator.getInAnimation().setInterpolator(new DecelerateInterpolator(1.5f));

		// The listener set here does nothing on any callback.
		curAnimator.getInAnimation().setAnimationListener(new ControlPanelAnimationListener());
		curAnimator.showNext();
	}

	private void setupSettingAnimations() {
		// Panels slide horizontally by the panel's own width: the old one exits left and the new
		// one enters from the right, each over 500 ms.
		settingPanel.setOutAnimation(new TranslateAnimation(0.0f, -settingPanel.getWidth(), 0.0f, 0.0f));
		settingPanel.setInAnimation(new TranslateAnimation(settingPanel.getWidth(), 0.0f, 0.0f, 0.0f));

		settingPanel.getOutAnimation().setDuration(500);
		settingPanel.getOutAnimation().setInterpolator(new DecelerateInterpolator(1.5f));

		settingPanel.getInAnimation().setDuration(500);
		settingPanel.getInAnimation().setInterpolator(new DecelerateInterpolator(1.5f));

		// Only the slide-out gets the listener, so the old panel at index 0 is removed once it is
		// off screen.
		settingPanel.getOutAnimation().setAnimationListener(new AnimationEndListener());
	}

	private void configureKeyboardAnimations() {
		// Keyboard slides take 750 ms, longer than the 500 ms of the control and settings panels.
		keyboardPanelAnimator.getOutAnimation().setDuration(750);
		keyboardPanelAnimator.getOutAnimation().setInterpolator(new DecelerateInterpolator(1.5f));
		keyboardPanelAnimator.getInAnimation().setDuration(750);
		keyboardPanelAnimator.getInAnimation().setInterpolator(new DecelerateInterpolator(1.5f));
	}

	private void initEngine() {
		// reuse the engine retained across a configuration change
		engine = (Engine)getLastNonConfigurationInstance();
		if ( engine != null ) {
			engine.setContext(this);
		} else {
			try {
				// On an unsupported device the engine stays null and the error dialog offers only
				// Exit; later lifecycle steps check for null.
				engine = new Engine(this);
			} catch (UnsupportedDeviceException e) {
				showEngineError(e);
			}
		}
	}

	private void showEngineError(UnsupportedDeviceException e) {
		// The dialog cannot be cancelled, so the user leaves only through Exit or, through
		// EngineErrorKeyListener, the Back key; both finish the activity.
		new AlertDialog.Builder(this)
			.setMessage(e.getMessage())
			.setTitle(R.string.app_name)
			.setCancelable(false)
			.setOnKeyListener(new EngineErrorKeyListener())
			.setPositiveButton("Exit", new EngineErrorExitListener(this))
			.show();
	}

	private void loadBuildNumber() {
		InputStream is = null;
		try {
			is = getAssets().open("build.number");
			Properties props = new Properties();
			props.load(is);

			// Stored in a static field on Engine, where checkAppUpdate and other code read it.
			Engine.buildNumber = props.getProperty("build.number");

			Log.i(logTag, "Build number: " + Engine.buildNumber);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			IoUtils.closeQuietly(is);
		}
	}

	private void showVideosDialog() {
		try {
			// The videos, changelog, hello and FAQ dialogs share this pattern: the hello_dialog
			// layout with an HTML asset read as UTF-8 into its WebView. They differ only in the
			// asset and in the accept listener; a missing asset throws a RuntimeException.
			final Dialog dlg = new Dialog(this, android.R.style.Theme_Dialog);
			dlg.setTitle(R.string.app_name);
			dlg.setContentView(R.layout.hello_dialog);

			((WebView)dlg.findViewById(R.id.hello_text)).loadData(
					IoUtils.readString(getAssets().open("videos.html"), "UTF-8"), "text/html", "UTF-8");

			dlg.findViewById(R.id.accept).setOnClickListener(new CancelDialogListener(dlg));
			dlg.show();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void showChangelogDialog() {
		try {
			final Dialog dlg = new Dialog(this, android.R.style.Theme_Dialog);
			dlg.setTitle(R.string.app_name);
			dlg.setContentView(R.layout.hello_dialog);

			((WebView)dlg.findViewById(R.id.hello_text)).loadData(
					IoUtils.readString(getAssets().open("changelog.html"), "UTF-8"), "text/html", "UTF-8");

			dlg.findViewById(R.id.accept).setOnClickListener(new OkDialogListener(dlg));
			dlg.show();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	final void showHelloDialog() {
		try {
			final Dialog dlg = new Dialog(this, android.R.style.Theme_Dialog);
			dlg.setTitle(R.string.app_name);
			dlg.setContentView(R.layout.hello_dialog);

			((WebView)dlg.findViewById(R.id.hello_text)).loadData(
					IoUtils.readString(getAssets().open("hello.html"), "UTF-8"), "text/html", "UTF-8");

			// Accepting the hello dialog leads to the one-time videos toast, which completes the
			// first-start chain EULA, then hello, then toast.
			dlg.findViewById(R.id.accept).setOnClickListener(new HelloAcceptListener(dlg));
			dlg.show();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void showFaqDialog() {
		try {
			final Dialog dlg = new Dialog(this, android.R.style.Theme_Dialog);
			dlg.setTitle(R.string.app_name);
			dlg.setContentView(R.layout.hello_dialog);

			((WebView)dlg.findViewById(R.id.hello_text)).loadData(
					IoUtils.readString(getAssets().open("faq.html"), "UTF-8"), "text/html", "UTF-8");

			dlg.findViewById(R.id.accept).setOnClickListener(new CloseDialogListener(dlg));
			dlg.show();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void showEulaDialog() {
		try {
			final Dialog dlg = new Dialog(this, android.R.style.Theme_Dialog);
			dlg.setTitle(R.string.app_name);
			// Not cancelable, so only the accept button closes it, and that button then opens the
			// hello dialog.
			dlg.setCancelable(false);
			dlg.setContentView(R.layout.eula_dialog);

			((WebView)dlg.findViewById(R.id.eula_text)).loadData(
					IoUtils.readString(getAssets().open("eula.html"), "UTF-8"), "text/html", "UTF-8");

			dlg.findViewById(R.id.accept).setOnClickListener(new EulaAcceptListener(dlg));
			dlg.show();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void checkAppUpdate() {
		try {
			SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
			String appBuild = Engine.buildNumber;
			// Build numbers are stored as strings and compared as longs; a missing value means
			// this is the first start since install.
			String lastBuild = sharedPrefs.getString("lastBuild", null);
			if ( lastBuild == null ) {
				// first startup
				sharedPrefs.edit().putString("lastBuild", appBuild).commit();
			} else {
				// normal startup: check for update
				long appBuildNum = Long.parseLong(appBuild);
				long lastBuildNum = Long.parseLong(lastBuild);
				if ( lastBuildNum != appBuildNum ) {
					// downgrade?
					if ( lastBuildNum > appBuildNum ) {
						Log.w(logTag, "App downgrade detected (" + lastBuildNum + " to " + appBuildNum + ")");
					} else {
						sharedPrefs.edit().putString("lastBuild", appBuild).commit();
						showChangelogDialog();
					}
				}
			}
		} catch (Throwable t) {
			Log.w(logTag, "Failed to show update log", t);
		}
	}

	/**
	 * Checks if this is the first start, and show the EULA dialog if it is.
	 */
	private void checkFirstStart() {
		SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
		// Defaults to true, so an install with no preferences counts as a first start; the flag is
		// written before the EULA is shown.
		boolean firstStart = sharedPrefs.getBoolean("firstStart", true);
		if ( firstStart ) {
			sharedPrefs.edit().putBoolean("firstStart", false).commit();

			showEulaDialog();
		} else {
			// On later starts the videos toast appears only if it never has, such as when the
			// first-start chain did not finish.
			showVideosToastOnce();
		}
	}

	/**
	 * Show the videos message, once and only once.
	 */
    final void showVideosToastOnce() {
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        // The toast shows at most once, because the flag is set right after the first showing.
        boolean toasted = sharedPrefs.getBoolean("videosToasted", false);
        if ( !toasted ) {
            Toast.makeText(SequencerActivity.this, "Press MODE, then VIDEOS for the free tutorial videos!", Toast.LENGTH_LONG).show();
            sharedPrefs.edit().putBoolean("videosToasted", true).commit();
        }
    }

    private void incrementStartCount() {
		SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
    	// The count is read before it is incremented, so the 10th start reads 9 and shows the
    	// review dialog. Later starts read 10 and higher and skip it unless "Nope" resets the
    	// count.
    	int count = sharedPrefs.getInt("startCount", 0);
		sharedPrefs.edit().putInt("startCount", count + 1).commit();

		if (count == 9) {
			showReviewDialog();
		}
    }

    private void showReviewDialog() {
    	new AlertDialog.Builder(this)
    		.setTitle("Hey producer")
    		.setMessage("Would you like to give Supreme MPA your review?\nWe need your feedback to make it even better.\n\nIt only takes one minute.")
    		.setPositiveButton("Yes!!", new com.miderel.apps.mpa.activities.RateAppListener(this))
    		.setNegativeButton("Nope", new ReviewLaterListener())
    		.show();
    }

	
	//
	// Action listeners
	//
	private final class AnimationEndListener implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {
			// drop the panel that has just slid out
			settingPanel.removeViewAt(0);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	private final class DelayedStartupTask implements Runnable {
		/**
		 * The run method does nothing.
		 */
		@Override
		public void run() {
		}
	}

	private final class StartProjectRunnable implements Runnable {
		private final ProjectExportInfo exportInfo;

		private StartProjectRunnable(ProjectExportInfo exportInfo) {
			this.exportInfo = exportInfo;
		}

		@Override
		public void run() {
			// Cleared first, so later export requests are accepted again once the project screen
			// is launched.
			exportPending = false;

			Intent intent = new Intent(SequencerActivity.this, ProjectActivity.class);
			// The info travels under the class name key; results come back to
			// onActivityResult.
			intent.putExtra(ProjectExportInfo.class.getName(), exportInfo);
			// Request code 0; the result arrives in onActivityResult, where result code 1000
			// reloads the project.
			startActivityForResult(intent, 0);
		}
	}

	private final class StartSongRunnable implements Runnable {
		private final SongEditorInfo songEditorInfo;
		private final ProgressDialog dialog;

		private StartSongRunnable(SongEditorInfo songEditorInfo,
				ProgressDialog dialog) {
			this.songEditorInfo = songEditorInfo;
			this.dialog = dialog;
		}

		@Override
		public void run() {
			// Only dismisses the progress dialog shown by onSongEditor.
			dialog.dismiss();
		}
	}

	private final class RateAppListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Opens the store page for this app's own package; without a store app the
			// ActivityNotFoundException is only logged.
			final String APP_PNAME = getPackageName();

			try {
				startActivity(new Intent(
		                  Intent.ACTION_VIEW,
		                  Uri.parse("market://details?id="+APP_PNAME)));
			} catch (ActivityNotFoundException anfe) {
				Log.w(logTag, "Failed to open the market page", anfe);
			}
		}
	}

	private final  class ReviewLaterListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
			// Resetting the count to 5 brings the prompt back: the next starts read 5, 6, 7, 8 and
			// 9, so the fifth start after "Nope" shows it again.
			sharedPrefs.edit().putInt("startCount", 5).commit();
		}
	}

	private static final class CancelDialogListener implements View.OnClickListener {
		private final Dialog dlg;

		private CancelDialogListener(Dialog dlg) {
			this.dlg = dlg;
		}

		@Override
		public void onClick(View view) {
			// The accept button of the videos dialog just dismisses it.
			dlg.dismiss();
		}
	}

	private final class CloseDialogListener implements View.OnClickListener {
		private final Dialog dlg;

		private CloseDialogListener(Dialog dlg) {
			this.dlg = dlg;
		}

		@Override
		public void onClick(View view) {
			// The FAQ dialog's accept button just dismisses it.
			dlg.dismiss();
		}
	}

	private final class EulaAcceptListener implements View.OnClickListener {
		private final Dialog dlg;

		private EulaAcceptListener(Dialog dlg) {
			this.dlg = dlg;
		}

		@Override
		public void onClick(View view) {
			// The EULA is dismissed before the hello dialog opens, so the two are never on screen
			// together.
			dlg.dismiss();
			showHelloDialog();
		}
	}

	private final class HelloAcceptListener implements View.OnClickListener {
		private final Dialog dlg;

		private HelloAcceptListener(Dialog dlg) {
			this.dlg = dlg;
		}

		@Override
		public void onClick(View view) {
			dlg.dismiss();
			showVideosToastOnce();
		}
	}

	private final class ExitConfirmListener implements android.content.DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// finish() runs onPause, which stops the engine and saves the model, and then
			// onDestroy, which disposes the engine because the activity is finishing.
			finish();
		}
	}

	private final class ExitCancelListener implements android.content.DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// just close
		}
	}

	private final class EngineErrorExitListener implements DialogInterface.OnClickListener {
		private final SequencerActivity mainActivity;

		private EngineErrorExitListener(SequencerActivity mainActivity) {
			this.mainActivity = mainActivity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Finishes through the stored activity, which is the same instance as the enclosing
			// one.
			mainActivity.finish();
		}
	}

	private final class EngineErrorKeyListener implements DialogInterface.OnKeyListener {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// The error dialog is not cancelable, so Back would do nothing on it; here Back
			// finishes the activity instead, and any other key is left to the default handling.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
				return true;
			}

			return false;
		}
	}

	private final class OkDialogListener implements View.OnClickListener {
		private final Dialog dlg;

		private OkDialogListener(Dialog dlg) {
			this.dlg = dlg;
		}

		@Override
		public void onClick(View view) {
			// Closing the changelog needs no further step, because checkAppUpdate already stored
			// the new build before showing it.
			dlg.dismiss();
		}
	}

	private final class ControlPanelAnimationListener implements Animation.AnimationListener {
		/**
		 * All three callbacks do nothing; the listener is attached only to the control panel's
		 * slide-in.
		 */
		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

}
