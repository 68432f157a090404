/*
 * Robolectric tests that drive the sequencer's main screen through SequencerScreen to reach the
 * sample jobs, then check the LCD text, the panel shown, the pad labels, the engine's slot
 * assignment and the audio played. Each test starts from a returning-user state set in start().
 * Tests wait on conditions with screen.await instead of asserting at once, since the screen
 * updates after the input. Audio is checked by capturing every byte the shadowed AudioTracks
 * receive into the tracks map and comparing its prefix with a slot's PCM.
 */
package com.miderel.apps.mpa.activities;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioTrack;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.miderel.apps.mpa.R;
import com.miderel.apps.mpa.engine.model.Model;
import com.miderel.apps.mpa.model.audioscan.AudioFile;
import com.miderel.apps.mpa.model.slots.Slot;
import com.miderel.apps.mpa.ui.util.DisplayUtils;
import com.miderel.apps.mpa.ui.views.lcd.LcdScreen;
import com.miderel.apps.mpa.ui.views.state.SampleDeckStateView;
import com.miderel.apps.mpa.ui.views.state.SampleListView;
import com.miderel.apps.mpa.ui.views.state.SlotEditView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/** The sample jobs on the main screen: program selection, sample list, sample deck, slot edit. */
@RunWith(RobolectricTestRunner.class)
public class SamplesScreenTest {
    private SequencerScreen screen;

    /**
     * Bytes written to each AudioTrack, appended in write order. The map is synchronized because
     * both the listener and the await conditions use it, and iterating it needs the explicit
     * synchronized block used in the hihat test.
     */
    private final Map<AudioTrack, ByteArrayOutputStream> tracks =
            Collections.synchronizedMap(new HashMap<AudioTrack, ByteArrayOutputStream>());

    @Before
    public void start() throws Exception {
        // Registered before the screen starts, so the engine's first writes are captured too.
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            public void onAudioDataWritten(AudioTrack track, byte[] data, android.media.AudioFormat format) {
                if (!tracks.containsKey(track)) {
                    tracks.put(track, new ByteArrayOutputStream());
                }
                tracks.get(track).write(data, 0, data.length);
            }
        });
        // Marks the user as having started once before, so the first-start dialogs checked in
        // SequencerActivityTest do not cover the screen.
        SequencerScreen.returningUser(1);
        screen = SequencerScreen.start();
    }

    @After
    public void close() {
        screen.close();
    }

    private View panel() {
        // The setting panel is a ViewAnimator, and its current child is the job panel that the
        // panel buttons switched to.
        return ((ViewAnimator) screen.activity.findViewById(R.id.setting_panel)).getCurrentView();
    }

    private void awaitPanel(final Class<?> type) throws Exception {
        screen.await(type.getSimpleName(), new SequencerScreen.Condition() {
            public boolean holds() {
                // Checked with isInstance, so a subclass of the awaited panel also counts.
                return type.isInstance(panel());
            }
        });
    }

    private void awaitLcd(final String text) throws Exception {
        screen.await("\"" + text + "\" on the LCD", new SequencerScreen.Condition() {
            public boolean holds() {
                return screen.lcd().contains(text);
            }
        });
    }

    /** One step of the wheel: a drag of a little more than 0.1 inch; up turns forward. */
    private void turn(int direction) throws Exception {
        // Screen y grows downward, so the sign is flipped. turn(1) drags by minus 0.15 inch in
        // pixels, which is upward and one forward step; turn(-1) drags down.
        screen.drag(screen.activity.getEdgeWheel(), -direction * DisplayUtils.inchesToPixelsY(screen.activity, 0.15f));
    }

    /** Clicks the row of the shown list whose sample or slot has the given name. */
    private void clickRow(final String name) throws Exception {
        // The sample list and the sample deck keep their ListView under different ids, so the
        // current panel's type picks which one to look up.
        final ListView list = (ListView) panel().findViewById(
                panel() instanceof SampleListView ? R.id.sample_list : R.id.sample_deck_list);
        screen.await("row " + name, new SequencerScreen.Condition() {
            public boolean holds() {
                return position(list, name) >= 0;
            }
        });
        // setSelection only asks the list to scroll; the next wait lets layout bring the row into
        // the visible range before it is clicked.
        list.setSelection(position(list, name));
        screen.await("row " + name + " shown", new SequencerScreen.Condition() {
            public boolean holds() {
                int at = position(list, name);
                return at >= list.getFirstVisiblePosition() && at <= list.getLastVisiblePosition();
            }
        });
        int at = position(list, name);
        // getChildAt indexes visible children only, so the adapter position is offset by the first
        // visible one. For example, row 12 with row 10 at the top is child 2.
        list.performItemClick(list.getChildAt(at - list.getFirstVisiblePosition()), at, list.getItemIdAtPosition(at));
        screen.settle();
        screen.await("row " + name + " checked", new SequencerScreen.Condition() {
            public boolean holds() {
                // The helper returns only once the list marks that row checked, so the row is
                // selected before the next button press.
                return list.isItemChecked(position(list, name));
            }
        });
    }

    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // && binds tighter than ||, so a row matches when it is an AudioFile with that sample
            // name or a Slot with that name; -1 means no row matches.
            if (item instanceof AudioFile && ((AudioFile) item).getSampleName().equals(name)
                    || item instanceof Slot && ((Slot) item).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The bitmaps the LCD draws. */
    private static List<Bitmap> drawnBitmaps(LcdScreen lcd) {
        final List<Bitmap> drawn = new ArrayList<Bitmap>();
        // Bitmap.createBitmap rejects a zero width or height, so an LCD not yet laid out still
        // gets a 1x1 target. Only the drawBitmap(Bitmap, float, float, Paint) overload is
        // recorded; bitmaps drawn through other overloads are not counted.
        lcd.draw(new Canvas(Bitmap.createBitmap(Math.max(1, lcd.getWidth()), Math.max(1, lcd.getHeight()),
                Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn.add(bitmap);
            }
        });
        return drawn;
    }

    @Test
    public void programSelectionBackRelabelsThePadsForTheChosenProgram() throws Exception {
        screen.tap(screen.button(R.id.mode));
        screen.tap(screen.panelButton(1080));
        // The program changes one step per wheel turn: from A to B here, and back with turn(-1)
        // below.
        awaitLcd("Program: A");
        turn(1);
        awaitLcd("Program: B");
        screen.tap(screen.button(R.id.back));
        awaitLcd("PRG B");
        // Program B leaves pad 1 without a sample, so the pad falls back to its default label,
        // while program A labels it KICK.
        assertEquals("PAD 1", screen.pad(1).getLabel().getText().toString());

        screen.tap(screen.button(R.id.mode));
        screen.tap(screen.panelButton(1080));
        turn(-1);
        screen.tap(screen.button(R.id.back));
        awaitLcd("PRG A");
        assertEquals("KICK", screen.pad(1).getLabel().getText().toString());
    }

    @Test
    public void sampleListAddsTheSelectionToTheDeckAndSlotEditDrawsTheWaveform() throws Exception {
        screen.tap(screen.button(R.id.mode));
        screen.tap(screen.panelButton(1100));
        awaitPanel(SampleListView.class);
        awaitLcd("4 samples found");
        screen.tap(screen.button(R.id.search));
        // The keys are dispatched to the activity while the search started by the search button is
        // open, and the LCD echoes them in capitals.
        for (int key : new int[] {KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_A}) {
            screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        awaitLcd("Search: SNA");
        final ListView list = (ListView) panel().findViewById(R.id.sample_list);
        screen.await("the list searched", new SequencerScreen.Condition() {
            public boolean holds() {
                // Of the four samples found, only one matches the typed search.
                return list.getCount() == 1;
            }
        });
        clickRow("snare");
        screen.tap(screen.button(R.id.search));
        awaitLcd("1 selected");

        screen.tap(screen.panelButton(1150));
        awaitPanel(SampleDeckStateView.class);
        // With the added sample the deck counts five, and the added copy is listed as "snare (1)".
        awaitLcd("Total samples: 5");
        clickRow("snare (1)");

        screen.tap(screen.panelButton(1560));
        awaitPanel(SlotEditView.class);
        awaitLcd("NAME snare (1)");
        final LcdScreen waveform = (LcdScreen) panel().findViewById(R.id.waveform_view);
        screen.await("the waveform", new SequencerScreen.Condition() {
            public boolean holds() {
                List<Bitmap> drawn = drawnBitmaps(waveform);
                // The waveform counts as ready when the LCD draws exactly one bitmap as wide as
                // its text area.
                return drawn.size() == 1 && drawn.get(0).getWidth() == (int) waveform.getTextArea().width();
            }
        });

        screen.tap(screen.button(R.id.select_field));
        // Five forward steps move the field cursor to the cutoff field, which is then edited.
        for (int i = 0; i < 5; i++) {
            turn(1);
        }
        screen.tap(screen.button(R.id.edit_field));
        turn(1);
        // One step forward from OFF gives 00, and one step back returns to OFF.
        awaitLcd("CUT 00");
        turn(-1);
        awaitLcd("CUT OFF");
    }

    @Test
    public void sampleKnobOpensTheDeckWhereASlotIsAssignedToAPad() throws Exception {
        screen.tap(screen.button(R.id.sample));
        awaitPanel(SampleDeckStateView.class);
        clickRow("hihat");
        screen.tap(screen.panelButton(1260));
        awaitLcd("Hit pad or KEYB");
        screen.tap(screen.pad(6));
        awaitLcd("Total samples: 4");
        // Pads are numbered from 1 on screen but slots from 0 in the program, so pad 6 is slot 5.
        final Slot hihat = screen.activity.engine.getEngineModel().getModel().getProgramSet().getActiveProgram()
                .getSlotForPad(5);
        assertEquals("hihat", hihat.getName());
        screen.tap(screen.button(R.id.back));
        awaitLcd("PRG A");
        screen.press(screen.pad(6));
        screen.await("pad 6 playing the hihat", new SequencerScreen.Condition() {
            public boolean holds() {
                byte[] pcm = hihat.loadSamplePcm();
                synchronized (tracks) {
                    for (Map.Entry<AudioTrack, ByteArrayOutputStream> e : tracks.entrySet()) {
                        byte[] data = e.getValue().toByteArray();
                        // A track counts only if it is playing and its written data starts with
                        // the slot's full PCM.
                        if (data.length >= pcm.length && Arrays.equals(pcm, Arrays.copyOf(data, pcm.length))
                                && e.getKey().getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }
}
