/*
 * Robolectric tests of SequencerActivity through the SequencerScreen helper. They cover the
 * startup LCD and pad labels, pad and keyboard playback, two-finger pad input, and the mode
 * panel's help dialogs. They also cover the dialogs shown on a first start, a new build and the
 * tenth start, plus volume keys, the exit and low-storage dialogs, and saving on pause. Most tests
 * set stored preferences with returningUser before starting, since those decide which dialogs
 * open. Playback is verified by recording what each shadowed AudioTrack receives and matching it
 * against a built-in sample's PCM. Two tests check Clock and KeyboardModel on their own, without a
 * screen.
 */
package com.miderel.apps.mpa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ViewAnimator;

import com.miderel.apps.mpa.R;
import com.miderel.apps.mpa.engine.model.Model;
import com.miderel.apps.mpa.project.ProjectExportInfo;
import com.miderel.apps.mpa.ui.touch.Clock;
import com.miderel.apps.mpa.ui.touch.ClockListener;
import com.miderel.apps.mpa.ui.util.DisplayUtils;
import com.miderel.apps.mpa.ui.views.ActiveTouchCounter;
import com.miderel.apps.mpa.ui.views.KeyboardModel;
import com.miderel.apps.mpa.ui.views.KeyboardModelListener;
import com.miderel.apps.mpa.ui.views.song.SongEditorInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.Reference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SequencerActivityTest {
    /**
     * Stays null in tests that never start the screen or that build the activity themselves, which
     * is why close() checks it.
     */
    private SequencerScreen screen;

    /** PCM written into each AudioTrack, as the engine loads its samples. */
    private final Map<AudioTrack, ByteArrayOutputStream> written =
            Collections.synchronizedMap(new HashMap<AudioTrack, ByteArrayOutputStream>());

    @After
    public void close() {
        if (screen != null) {
            screen.close();
        }
    }

    private void recordAudio() {
        // Must run before the screen starts, so the engine's first writes, made when it loads the
        // samples, are captured.
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            public void onAudioDataWritten(AudioTrack track, byte[] data, android.media.AudioFormat format) {
                if (!written.containsKey(track)) {
                    written.put(track, new ByteArrayOutputStream());
                }
                written.get(track).write(data, 0, data.length);
            }
        });
    }

    /** Waits for the track holding the built-in sample's PCM to play. */
    private void awaitPlaying(String sample) throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("samples/" + sample);
        final byte[] wav = IOUtils.toByteArray(in);
        in.close();
        // The asset is a WAV file; dropping the 44-byte canonical header leaves the PCM data that
        // the track is expected to receive.
        final byte[] pcm = Arrays.copyOfRange(wav, 44, wav.length);
        screen.await(sample + " playing", new SequencerScreen.Condition() {
            public boolean holds() {
                // Iterating a synchronized map needs its lock held, since the listener may add
                // tracks meanwhile.
                synchronized (written) {
                    for (Map.Entry<AudioTrack, ByteArrayOutputStream> e : written.entrySet()) {
                        byte[] data = e.getValue().toByteArray();
                        // Only a playing track whose data begins with the whole sample counts; a
                        // track holding the sample but not playing does not.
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

    private static String page(Dialog dialog, int webView) {
        // Reads the HTML most recently loaded with loadData into the dialog's WebView, so page
        // text can be checked without rendering it.
        return shadowOf((WebView) dialog.findViewById(webView)).getLastLoadData().data;
    }

    @Test
    public void opensWithTheEngineStateOnTheLcd() throws Exception {
        SequencerScreen.returningUser(1);
        screen = SequencerScreen.start();
        Model model = screen.activity.engine.getEngineModel().getModel();
        String lcd = screen.lcd();
        assertTrue(lcd, lcd.contains("SEQ 00 untitled\n"));
        assertTrue(lcd, lcd.contains(String.format("PRG %s BPM %03d",
                model.getProgramSet().getActiveProgram().getName(), Math.round(model.getBpm()))));
        assertTrue(lcd, lcd.contains("PRJ <default>"));
        // pads are labelled with their samples' names, empty ones "PAD n"
        assertEquals("KICK", screen.pad(1).getLabel().getText().toString());
        assertEquals("PAD 16", screen.pad(16).getLabel().getText().toString());
    }

    @Test
    public void padPressPlaysItsSample() throws Exception {
        recordAudio();
        SequencerScreen.returningUser(1);
        screen = SequencerScreen.start();
        screen.press(screen.pad(1));
        awaitPlaying("kick.wav");
        // The pad stays pressed after its sound has started, until it is released.
        assertTrue(screen.pad(1).getButtonState().isPressed());
        screen.release(screen.pad(1));
        assertFalse(screen.pad(1).getButtonState().isPressed());
    }

    /** A second finger on pad2 while the first holds pad1, in window coordinates. */
    private MotionEvent twoFingers(int action) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            View pad = screen.pad(i + 1);
            int[] xy = new int[2];
            pad.getLocationInWindow(xy);
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            // Each pointer sits at its pad's centre, in window coordinates because the event is
            // dispatched to the activity's window.
            at[i].x = xy[0] + pad.getWidth() / 2f;
            at[i].y = xy[1] + pad.getHeight() / 2f;
        }
        long now = SystemClock.uptimeMillis();
        // The pointer index in the action bits names which pointer changed. ACTION_POINTER_DOWN
        // (5) with index 1 shifted by 8 bits gives 0x105, so pointer 1 on pad 2 goes down while
        // pointer 0 on pad 1 stays down.
        return MotionEvent.obtain(now, now, action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at,
                0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void holdingOnePadAnotherCanBeHit() throws Exception {
        SequencerScreen.returningUser(1);
        screen = SequencerScreen.start();
        screen.press(screen.pad(1));
        // Pad 1 is already held by screen.press, so this event adds a second finger to an ongoing
        // touch.
        screen.activity.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN));
        assertTrue(screen.pad(2).getButtonState().isPressed());
        screen.activity.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP));
        assertFalse(screen.pad(2).getButtonState().isPressed());
        // Lifting the second finger releases pad 2 alone.
        assertTrue(screen.pad(1).getButtonState().isPressed());
        screen.release(screen.pad(1));
        assertFalse(screen.pad(1).getButtonState().isPressed());
        // Once both fingers lift, no touch counts as active any more.
        assertFalse(ActiveTouchCounter.getInstance().isActive());
    }

    @Test
    public void keybBringsTheKeyboardAndAKeyPlaysTheNote() throws Exception {
        recordAudio();
        SequencerScreen.returningUser(1);
        screen = SequencerScreen.start();
        screen.tap(screen.button(R.id.keyb));
        final ViewAnimator sides = (ViewAnimator) screen.activity.findViewById(R.id.keyboard_panel_animator);
        screen.await("the keyboard side", new SequencerScreen.Condition() {
            public boolean holds() {
                // The keyboard side is child 1 of the animator. Waiting for a non-zero width makes
                // sure it is laid out, so the tap lands on a key.
                return sides.getDisplayedChild() == 1 && screen.activity.getKeyboard().getWidth() > 0;
            }
        });
        screen.tap(screen.activity.getKeyboard());
        awaitPlaying("keys.wav");
    }

    @Test
    public void modeOpensTheModePanelAndFaqAndVideosOpenTheirPages() throws Exception {
        SequencerScreen.returningUser(1);
        screen = SequencerScreen.start();
        screen.tap(screen.button(R.id.mode));
        awaitLcd("Choose mode");
        ViewAnimator controls = (ViewAnimator) screen.activity.findViewById(R.id.control_panel_animator);
        // MODE switches the control panel to the setting panel.
        assertEquals(R.id.setting_panel, controls.getCurrentView().getId());

        screen.tap(screen.panelButton(1690));
        Dialog faq = ShadowDialog.getLatestDialog();
        assertTrue(faq.isShowing());
        // Both the FAQ and the videos dialog show their page in a WebView with the id hello_text,
        // so page() reads either.
        assertTrue(page(faq, R.id.hello_text).contains("FAQ"));
        // The dialog is closed before the next panel button opens another, so getLatestDialog then
        // returns the new one.
        faq.findViewById(R.id.accept).performClick();
        assertFalse(faq.isShowing());

        screen.tap(screen.panelButton(1710));
        Dialog videos = ShadowDialog.getLatestDialog();
        assertTrue(videos.isShowing());
        assertTrue(page(videos, R.id.hello_text).contains("Videos"));
    }

    private void awaitLcd(final String text) throws Exception {
        screen.await("\"" + text + "\" on the LCD", new SequencerScreen.Condition() {
            public boolean holds() {
                return screen.lcd().contains(text);
            }
        });
    }

    @Test
    public void firstStartShowsEulaThenHelloThenTheHintAndANewBuildShowsTheChangelog() throws Exception {
        // There is no returningUser call here, so the stored preferences are those of a first
        // start.
        screen = SequencerScreen.start();
        Dialog eula = ShadowDialog.getLatestDialog();
        assertTrue(page(eula, R.id.eula_text).contains("License agreement"));
        // The licence dialog cannot be dismissed with back; only accepting moves on.
        assertFalse(shadowOf(eula).isCancelable());
        // Accepting the licence opens the welcome dialog, and accepting that one shows the hint
        // toast.
        eula.findViewById(R.id.accept).performClick();
        Dialog hello = ShadowDialog.getLatestDialog();
        assertTrue(hello.isShowing());
        assertTrue(page(hello, R.id.hello_text).contains("Welcome"));
        hello.findViewById(R.id.accept).performClick();
        assertEquals("Press MODE, then VIDEOS for the free tutorial videos!", ShadowToast.getTextOfLatestToast());
        screen.close();

        // A stored last build one below the current build number makes this start count as a new
        // build; build numbers are parsed as long.
        SequencerScreen.returningUser(1, String.valueOf(Long.parseLong(SequencerScreen.buildNumber()) - 1));
        screen = SequencerScreen.start();
        Dialog changelog = ShadowDialog.getLatestDialog();
        assertTrue(changelog.isShowing());
        assertTrue(page(changelog, R.id.hello_text).contains("What's new"));
        // After the changelog is shown, the current build number is stored as the last build.
        assertEquals(SequencerScreen.buildNumber(), SequencerScreen.preferences().getString("lastBuild", null));
    }

    @Test
    public void theTenthStartAsksForAReview() throws Exception {
        // Nine earlier starts are stored, so this start is the tenth, at which the "Hey producer"
        // dialog opens.
        SequencerScreen.returningUser(9);
        screen = SequencerScreen.start();
        AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(review.isShowing());
        assertEquals("Hey producer", shadowOf(review).getTitle());
        // The start counter goes from 9 to 10 during start.
        assertEquals(10, SequencerScreen.preferences().getInt("startCount", 0));
        review.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's effect is only checked after the main looper has run its pending work.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The positive button opens a view intent for the app's store details page.
        assertTrue(store.getDataString(), store.getDataString().endsWith("details?id=com.miderel.apps.mpa"));
    }

    @Test
    public void volumeKeysStepTheMusicStreamWithinItsRange() throws Exception {
        SequencerScreen.returningUser(1);
        screen = SequencerScreen.start();
        AudioManager audio = (AudioManager) screen.activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Starting one below the maximum lets two up presses show the clamp: the first reaches max
        // and the second leaves it there. One down press then returns to max - 1.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0);
        for (int i = 0; i < 2; i++) {
            screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        }
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(max - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void backAtTheTopAsksReallyExitAndExitFinishes() throws Exception {
        SequencerScreen.returningUser(1);
        screen = SequencerScreen.start();
        // Back at the top level asks before leaving; the dialog is awaited rather than expected at
        // once.
        screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.await("the exit dialog", new SequencerScreen.Condition() {
            public boolean holds() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing();
            }
        });
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Really exit MPA?", shadowOf(exit).getTitle());
        // Confirming exit must leave the activity finishing once pending work has settled.
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen.settle();
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void tooLittleSpaceShowsTheEngineErrorAndExitFinishes() throws Exception {
        SequencerScreen.returningUser(1);
        // sdCard(299) sets the storage below the limit that the error message states as 300 Mb.
        SequencerScreen.sdCard(299);
        // The activity is built directly rather than through SequencerScreen, leaving screen null.
        // The controller is torn down at the end of this test instead of in close().
        ActivityController<SequencerActivity> controller = Robolectric.buildActivity(SequencerActivity.class).setup();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertTrue(String.valueOf(shadowOf(error).getMessage()).contains("300 Mb"));
        // The error cannot be cancelled, so the button that finishes the activity is the only way
        // out.
        assertFalse(shadowOf(error).isCancelable());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void theProjectIsSavedOnPause() throws Exception {
        SequencerScreen.returningUser(1);
        screen = SequencerScreen.start();
        Model model = screen.activity.engine.getEngineModel().getModel();
        float bpm = model.getBpm();
        // The model is shared with the engine, so the change is made under its write lock.
        screen.activity.engine.getEngineModel().lockWrite();
        model.setBpm(bpm + 7);
        screen.activity.engine.getEngineModel().unlockWrite();
        screen.controller.pause();
        // Model.load(null) reads back what the pause stored; the tolerance allows for float
        // comparison of bpm + 7.
        assertEquals(bpm + 7, Model.load(null).getBpm(), 0.001);
        // Resumes so the activity is back in its usual state when close() runs.
        screen.controller.resume();
    }

    @Test
    public void aQuickPauseAndResumeKeepsTheClockAtOneTickAPeriod() {
        // An array, so the anonymous listener can increment a count held by the enclosing method.
        final int[] ticks = new int[1];
        ClockListener counter = new ClockListener() {
            public void onTick(long time, int delta) {
                ticks[0]++;
            }
        };
        Clock clock = Clock.getInstance();
        clock.addListener(counter);
        // Two pause and resume cycles with no simulated time passing in between.
        for (int i = 0; i < 2; i++) {
            clock.pause();
            clock.resume();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // One simulated second must yield exactly ten ticks, one per 100 ms, so the cycles above
        // must leave a single running tick source.
        assertEquals(10, ticks[0]);
        // Keeps counter reachable until after the count, so the result does not depend on how the
        // clock holds its listeners.
        Reference.reachabilityFence(counter);
    }

    @Test
    public void aKeyboardModelCopyReleasesTheNoteItPressed() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writing the model out and reading it back with Java serialization gives the copy under
        // test; the listener is added to the copy afterwards.
        new ObjectOutputStream(bytes).writeObject(new KeyboardModel());
        KeyboardModel keys = (KeyboardModel) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        final List<Integer> notes = new ArrayList<Integer>();
        keys.addListener(new KeyboardModelListener() {
            public void onBaseNoteChanged(KeyboardModel model) {
            }

            public void onKeysChanged(KeyboardModel model) {
            }

            public void onKeyPressed(KeyboardModel model, int key, int note) {
                notes.add(note);
            }

            public void onKeyReleased(KeyboardModel model, int key, int note) {
                notes.add(note);
            }
        });
        keys.pressKey(0);
        // The base note moves up by two while key 0 is held.
        keys.changeBaseNote(keys.getBaseNote() + 2);
        keys.releaseKey(0);
        // Key 0 sounds note 48 here, and the release still reports 48 rather than a note under the
        // new base, so the note released is the one that was pressed.
        assertEquals(Arrays.asList(48, 48), notes);
    }
}
