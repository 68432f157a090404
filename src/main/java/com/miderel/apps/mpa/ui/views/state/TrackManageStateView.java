/*
 * Control panel for the track management state. Four buttons (solo, mute, copy and paste) each get
 * their own EngineTouchHandler with a key. Ten more get ExclusiveToggleHandlers, each given and
 * registered in one shared HandlerRegistry. Engine state updates then set the sustained flag of
 * the solo, mute and copy handlers.
 */
package com.miderel.apps.mpa.ui.views.state;

import android.content.Context;
import android.widget.FrameLayout;

import com.miderel.apps.mpa.R;
import com.miderel.apps.mpa.engine.Engine;
import com.miderel.apps.mpa.engine.EngineStateData;
import com.miderel.apps.mpa.engine.TrackManageState;
import com.miderel.apps.mpa.ui.views.AnalogButton;
import com.miderel.apps.mpa.ui.views.EngineTouchHandler;
import com.miderel.apps.mpa.ui.views.ExclusiveToggleHandler;
import com.miderel.apps.mpa.ui.views.HandlerRegistry;

public class TrackManageStateView extends FrameLayout implements StateListener {
    private AnalogButton eraseTrackButton;
    private AnalogButton eraseSequenceButton;
    private AnalogButton chooseSequenceButton;
    private AnalogButton renameSequenceButton;
    private AnalogButton sequenceLengthButton;
    private AnalogButton chooseTrackButton;
    private AnalogButton renameTrackButton;
    private AnalogButton trackVolumeButton;
    private AnalogButton bpmButton;
    private AnalogButton swingButton;
    private AnalogButton rollButton;
    private AnalogButton quantizationButton;

    private AnalogButton soloTrackButton;
    private EngineTouchHandler soloTrackHandler;

    private AnalogButton muteTrackButton;
    private EngineTouchHandler muteTrackHandler;

    private AnalogButton copySequenceButton;
    private EngineTouchHandler copySequenceHandler;

    private AnalogButton pasteSequenceButton;
    private EngineTouchHandler pasteSequenceHandler;

    public TrackManageStateView(Context context, Engine engine) {
        super(context);
        addView(inflate(context, R.layout.track_manage_state, null));

        eraseTrackButton = (AnalogButton) findViewById(R.id.erase_track);
        eraseSequenceButton = (AnalogButton) findViewById(R.id.erase_sequence);
        chooseSequenceButton = (AnalogButton) findViewById(R.id.choose_sequence);
        renameSequenceButton = (AnalogButton) findViewById(R.id.rename_sequence);
        sequenceLengthButton = (AnalogButton) findViewById(R.id.sequence_length);
        chooseTrackButton = (AnalogButton) findViewById(R.id.choose_track);
        renameTrackButton = (AnalogButton) findViewById(R.id.rename_track);
        trackVolumeButton = (AnalogButton) findViewById(R.id.track_volume);
        bpmButton = (AnalogButton) findViewById(R.id.bpm);
        swingButton = (AnalogButton) findViewById(R.id.swing);
        rollButton = (AnalogButton) findViewById(R.id.roll);
        quantizationButton = (AnalogButton) findViewById(R.id.quantization);

        soloTrackButton = (AnalogButton) findViewById(R.id.solo_track);
        // The solo, mute and copy handlers are kept in fields so that onStateChanged can set their
        // sustained flag.
        soloTrackHandler = new EngineTouchHandler(soloTrackButton.getPadModel(), engine);
        soloTrackHandler.setKey(1470);
        soloTrackButton.setHandler(soloTrackHandler);

        muteTrackButton = (AnalogButton) findViewById(R.id.mute_track);
        muteTrackHandler = new EngineTouchHandler(muteTrackButton.getPadModel(), engine);
        muteTrackHandler.setKey(1480);
        muteTrackButton.setHandler(muteTrackHandler);

        copySequenceButton = (AnalogButton) findViewById(R.id.copy_sequence);
        copySequenceHandler = new EngineTouchHandler(copySequenceButton.getPadModel(), engine);
        copySequenceHandler.setKey(1510);
        copySequenceButton.setHandler(copySequenceHandler);

        pasteSequenceButton = (AnalogButton) findViewById(R.id.paste_sequence);
        pasteSequenceHandler = new EngineTouchHandler(pasteSequenceButton.getPadModel(), engine);
        pasteSequenceHandler.setKey(1520);
        pasteSequenceButton.setHandler(pasteSequenceHandler);

        // buttons whose handlers share one registry

        AnalogButton[] buttons = new AnalogButton[] { chooseSequenceButton, renameSequenceButton,
                sequenceLengthButton,
                chooseTrackButton, renameTrackButton, trackVolumeButton,
                bpmButton, swingButton, rollButton, quantizationButton };
        // Keys pair with buttons by position, so both arrays must keep the same length and order:
        // bpmButton, at index 6, gets 1440, and trackVolumeButton, at index 5, gets 1460. A
        // shorter key array makes the loop throw ArrayIndexOutOfBoundsException, and a longer one
        // leaves keys unused.
        int[] keys = new int[] { 1390,
                1400,
                1410,
                1420,
                1430,
                1460,
                1440, 1500, 1505,
                1450 };

        // All ten handlers share this registry. Each handler receives it in its constructor and is
        // registered in it before being attached to its button.
        HandlerRegistry registry = new HandlerRegistry();
        for (int i = 0; i < buttons.length; i++) {
            AnalogButton button = buttons[i];
            ExclusiveToggleHandler handler = new ExclusiveToggleHandler(button.getPadModel(), engine, registry);
            handler.setKey(keys[i]);
            registry.register(handler);
            button.setHandler(handler);
        }

    }

    @Override
    public void onStateChanged(EngineStateData data) {
        // The data must be TrackManageState.Data, or the cast throws ClassCastException.
        TrackManageState.Data stateData = (TrackManageState.Data) data;

        // The sustained flags mirror the engine state: solo is on, the active track is muted, a
        // sequence is copied.
        soloTrackHandler.setSustained(stateData.isSolo());
        muteTrackHandler.setSustained(stateData.isActiveTrackMuted());
        copySequenceHandler.setSustained(stateData.isSequenceCopied());
    }
}
