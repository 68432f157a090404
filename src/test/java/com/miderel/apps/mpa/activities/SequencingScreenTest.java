/*
 * Drives the main screen through SequencerScreen's touches and LCD reads, then checks the engine's
 * model. Each test starts as a returning user at 200 bpm, changes the model only under the store's
 * write lock and reads track events under its read lock. Waits go through await, which advances
 * Robolectric's clock so that delayed messages fire. Panel buttons are found by the engine message
 * they send, and each step waits for the LCD text it leads to before the next touch.
 */
package com.miderel.apps.mpa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.miderel.apps.mpa.R;
import com.miderel.apps.mpa.engine.Engine;
import com.miderel.apps.mpa.engine.model.Model;
import com.miderel.apps.mpa.engine.model.ModelStore;
import com.miderel.apps.mpa.model.streamer.TrackEvent;
import com.miderel.apps.mpa.model.streamer.TrackEventListener;
import com.miderel.apps.mpa.ui.util.DisplayUtils;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** Recording, track manage and the grid editor through the main screen and its panels. */
@RunWith(RobolectricTestRunner.class)
public class SequencingScreenTest {
    /**
     * Set in start and shared by the tests: the screen, the engine its activity built, and that
     * engine's model; close releases them.
     */
    private SequencerScreen screen;
    private Engine engine;
    private Model model;

    @Before
    public void start() throws Exception {
        // This must come before start, because the activity reads these preferences while it is
        // created, and they keep the first-start dialogs away.
        SequencerScreen.returningUser(1);
        screen = SequencerScreen.start();
        engine = screen.activity.engine;
        model = engine.getEngineModel().getModel();
        // The engine thread reads the model too, so edits stay between lockWrite and unlockWrite.
        engine.getEngineModel().lockWrite();
        model.setBpm(200); // one bar lasts 1.2 s
        model.getActiveSequence().changeLength(-1);
        engine.getEngineModel().unlockWrite();
    }

    @After
    public void close() {
        screen.close();
    }

    /** Waits with Robolectric's clock running: the streamer and the position run on delayed messages. */
    private void await(String what, final SequencerScreen.Condition condition) throws Exception {
        screen.await(what, new SequencerScreen.Condition() {
            public boolean holds() throws Exception {
                // Each poll moves the paused clock 20 ms on, so messages posted with a delay
                // become due; SequencerScreen.await settles the engine and the looper between
                // checks.
                ShadowSystemClock.advanceBy(Duration.ofMillis(20));
                return condition.holds();
            }
        });
    }

    private void awaitLcd(final String text) throws Exception {
        await("\"" + text + "\" on the LCD", new SequencerScreen.Condition() {
            public boolean holds() {
                return screen.lcd().contains(text);
            }
        });
    }

    /** The active track's events as "sample@pulse". */
    private List<String> events() {
        final List<String> out = new ArrayList<String>();
        ModelStore store = engine.getEngineModel();
        // Held while visiting, so the engine thread cannot change the track mid-visit; it is
        // released in finally even if a lookup throws.
        store.lockRead();
        try {
            store.getModel().getActiveSequence().getTrack(store.getModel().getActiveSequence().getActiveTrackIndex())
                    .visitEvents(new TrackEventListener() {
                        public void onTrackEvent(TrackEvent e) {
                            out.add(model.findSlotById(e.getSlotId()).getName() + "@" + e.getPulse());
                        }
                    });
        } finally {
            store.unlockRead();
        }
        return out;
    }

    @Test
    public void recKnobRecordsThePadsAndDoItKeepsTheTake() throws Exception {
        screen.tap(screen.button(R.id.rec));
        awaitLcd("to cancel");
        screen.tap(screen.pad(2)); // during the count-in: the first pulse
        awaitLcd("to save");
        awaitLcd("to undo");
        // DO IT keeps the take and brings the pad status back, with the hit stored as the snare at
        // pulse 0.
        screen.tap(screen.button(R.id.do_it));
        awaitLcd("PRG");
        assertEquals("[snare@0]", events().toString());
    }

    @Test
    public void trackManagePanelEditsWithTheWheelAndErasesThroughTheConfirmation() throws Exception {
        // Puts pad 0's slot on the active track at pulse 0, so the erase below has something to
        // remove.
        engine.getEngineModel().lockWrite();
        model.getActiveSequence().addTrackEvent(0, new TrackEvent(0, TrackEvent.TYPE_NOTE,
                model.getProgramSet().getActiveProgram().getSlotForPad(0).getId(), 0, -1));
        engine.getEngineModel().unlockWrite();
        screen.tap(screen.button(R.id.mode));
        awaitLcd("Choose mode");
        // The LCD showing "bars" marks the track-manage screen as up.
        screen.tap(screen.panelButton(1380));
        awaitLcd("bars");
        screen.tap(screen.button(R.id.bpm));
        // Starting at the 200 bpm set in start, a downward drag of 0.15 inch on the edge wheel
        // leaves 199, which the next line waits for.
        screen.drag(screen.activity.getEdgeWheel(), DisplayUtils.inchesToPixelsY(screen.activity, 0.15f));
        awaitLcd("199");
        screen.tap(screen.button(R.id.rename_track));
        for (int key : new int[] { KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I }) {
            screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        awaitLcd(" hi\n");
        screen.tap(screen.button(R.id.solo_track));
        // The extra settle lets the engine thread apply the solo before the model is read without
        // a lock.
        screen.settle();
        assertTrue(model.getActiveSequence().isSolo());

        screen.tap(screen.panelButton(1530));
        awaitLcd("Are you sure?");
        screen.tap(screen.button(R.id.do_it));
        // Both must hold: the sequence is emptied in the model, and the LCD is back on the
        // track-manage screen.
        await("the track erased", new SequencerScreen.Condition() {
            public boolean holds() {
                return model.getActiveSequence().isEmpty() && screen.lcd().contains("bars");
            }
        });
        screen.tap(screen.button(R.id.mode)); // MODE again closes the menu it opens
        awaitLcd("Choose mode");
        screen.tap(screen.button(R.id.mode));
        awaitLcd("PRG");
    }

    /** A tap on a step of a lane, a quarter into the step (8 steps are shown). */
    private void tapGrid(int step, int lane) throws Exception {
        View grid = screen.activity.findViewById(R.id.grid);
        // The grid leaves 0.1 inch at each side, and 8 steps share the width between; for example,
        // step 1 is hit at the margin plus 1.75 step widths.
        float margin = DisplayUtils.inchesToPixelsX(screen.activity, 0.1f);
        float x = margin + (step + 0.75f) * (grid.getWidth() - 2 * margin) / 8;
        // Five rows share the height, so lane 0 is hit in the middle of the first row.
        float y = (lane + 0.5f) * grid.getHeight() / 5;
        int[] at = new int[2];
        grid.getLocationInWindow(at);
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            long now = SystemClock.uptimeMillis();
            MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
            screen.activity.dispatchTouchEvent(event);
            event.recycle();
        }
        screen.settle();
    }

    /** Picks an item of the dialog just shown, after checking its title. */
    private void choose(String title, int item) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        // Items are picked by index; settle lets the engine act on the choice.
        shadowOf(dialog).clickOnItem(item);
        screen.settle();
    }

    @Test
    public void gridEditsLanesAndStepsThatPlayBack() throws Exception {
        screen.tap(screen.button(R.id.mode));
        awaitLcd("Choose mode");
        screen.tap(screen.panelButton(1720));
        awaitLcd("SWI");
        // Lane 1 has no sample yet, so this tap brings up the picker; the events asserted below
        // show that it places no step.
        tapGrid(0, 0);
        choose("Pick sample for Lane #1", 0);
        tapGrid(1, 0);
        tapGrid(2, 0);
        tapGrid(2, 0); // a second tap takes the step away
        // RIGHT moves to the next page of 8 steps. At 6 pulses a step, step 1 gives pulse 6 and
        // page two's step 0 gives pulse 48.
        screen.tap(screen.button(R.id.right));
        tapGrid(0, 0);
        assertEquals("[kick@6, kick@48]", events().toString());
        assertEquals(1, steps()); // the page from pulse 48 shows one

        screen.tap(screen.button(R.id.play));
        await("the playback position", new SequencerScreen.Condition() {
            public boolean holds() {
                return screen.lcd().contains("01:0") && !screen.lcd().contains("SWI");
            }
        });
        File[] mixes = new File(engine.getSequencesDirectory()).listFiles();
        byte[] mix = FileUtils.readFileToByteArray(mixes[0]);
        // 75 ms at 44100 frames a second is 3307 frames after integer division, and at 4 bytes a
        // frame that is byte 13228; at 200 bpm a beat lasts 300 ms, and pulse 6 lies 75 ms in.
        int kickAt = 75 * 44100 / 1000 * 4; // pulse 6 at 200 bpm
        // Nothing may sound before the kick, and something must sound within the 4000 bytes after
        // it.
        assertTrue(isSilent(mix, 0, kickAt));
        assertFalse(isSilent(mix, kickAt, kickAt + 4000));
        screen.tap(screen.button(R.id.play));
        awaitLcd("SWI");

        screen.tap(screen.button(R.id.slots));
        // Item 1 is lane 2, and its picker's item 1 gives the snare, as asserted below.
        choose("Choose lane to change", 1);
        choose("Pick sample for Lane #2", 1);
        screen.tap(screen.button(R.id.zoom_in));
        // Zooming in halves a step from 6 pulses to 3.
        assertEquals(32, model.getQuantization());
        tapGrid(1, 1); // 3 pulses a step now
        screen.tap(screen.button(R.id.erase_lane));
        // Erasing lane 1 drops both kicks and leaves only the snare at step 1 of 3 pulses.
        choose("Choose lane to erase", 0);
        assertEquals("[snare@3]", events().toString());

        screen.tap(screen.button(R.id.settings));
        // SETTINGS leaves the grid for the track-manage screen, and BACK returns to it.
        awaitLcd("bars");
        screen.tap(screen.button(R.id.back));
        awaitLcd("SWI");
    }

    /** The steps the grid draws: an oval each, outlined by a second oval. */
    private int steps() {
        final int[] ovals = new int[1];
        View grid = screen.activity.findViewById(R.id.grid);
        grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawOval(RectF oval, Paint paint) {
                ovals[0]++;
            }
        });
        // Only drawOval calls are counted, and each step draws two.
        return ovals[0] / 2;
    }

    private static boolean isSilent(byte[] pcm, int from, int to) {
        // Returns true only if every byte in [from, to) is zero; an empty range counts as silent.
        for (int i = from; i < to; i++) {
            if (pcm[i] != 0) {
                return false;
            }
        }
        return true;
    }
}
