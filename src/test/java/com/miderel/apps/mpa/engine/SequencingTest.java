/*
 * Drives a started engine through posted messages and checks the state it reaches, the active
 * track's events, and the audio it writes. Each test seeds the model under its write lock and
 * posts button, wheel and key messages. It then polls with awaitWithClock, which moves
 * Robolectric's clock so that delayed messages fire. A listener on ShadowAudioTrack sorts written
 * PCM by thread: buffers from threads named "Streamer…" are appended to streamed, and others
 * replace that track's entry in loaded. Engine state is read through onEngine, and model reads
 * take the store's read lock.
 */
package com.miderel.apps.mpa.engine;

import static com.miderel.apps.mpa.engine.EngineTestSupport.await;
import static com.miderel.apps.mpa.engine.EngineTestSupport.onEngine;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.miderel.apps.mpa.engine.model.Model;
import com.miderel.apps.mpa.engine.model.ModelStore;
import com.miderel.apps.mpa.model.slots.Slot;
import com.miderel.apps.mpa.model.streamer.MixTrack;
import com.miderel.apps.mpa.model.streamer.Sequence;
import com.miderel.apps.mpa.model.streamer.SequenceRecorder;
import com.miderel.apps.mpa.model.streamer.TrackEvent;
import com.miderel.apps.mpa.model.streamer.TrackEventListener;
import com.miderel.apps.mpa.ui.views.KeyboardModel;
import com.miderel.libs.mpg.AudioFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSystemClock;

/** Recording, playback, track manage and their rules, through the engine's messages. */
@RunWith(RobolectricTestRunner.class)
public class SequencingTest {
    private Engine engine;
    private Model model;

    /** What the streamer writes, and the PCM each sample's AudioTrack is loaded with. */
    private final ByteArrayOutputStream streamed = new ByteArrayOutputStream();
    /**
     * Holds only the latest buffer per track, since put replaces an earlier entry.
     */
    private final Map<AudioTrack, byte[]> loaded = new HashMap<AudioTrack, byte[]>();

    @Before
    public void start() throws Exception {
        // Registered before the engine starts, so buffers written while it starts up are captured
        // too.
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            public void onAudioDataWritten(AudioTrack track, byte[] data, android.media.AudioFormat format) {
                // The lock on streamed guards both collections; the tests take the same lock when
                // they read them.
                synchronized (streamed) {
                    if (Thread.currentThread().getName().startsWith("Streamer")) {
                        streamed.write(data, 0, data.length);
                    } else {
                        loaded.put(track, data.clone());
                    }
                }
            }
        });
        engine = EngineTestSupport.start();
        model = engine.getEngineModel().getModel();
        write(new Runnable() {
            public void run() {
                // A beat is then 300 ms, which at 24 pulses per beat makes a pulse 12.5 ms, as the
                // mixdown test's 75 ms for 6 pulses shows.
                model.setBpm(200); // one bar lasts 1.2 s
                model.getActiveSequence().changeLength(-1);
            }
        });
    }

    @After
    public void dispose() {
        engine.dispose(false);
    }

    /**
     * Holds the store's write lock only while r runs, and releases it in finally even if r throws.
     */
    private void write(Runnable r) {
        engine.getEngineModel().lockWrite();
        try {
            r.run();
        } finally {
            engine.getEngineModel().unlockWrite();
        }
    }

    private void post(int what, int arg1) {
        engine.postMessage(EngineMessages.obtain(what, arg1));
    }

    /**
     * Runs getCurrentState through onEngine rather than reading it from the test thread.
     */
    private EngineState state() throws Exception {
        return onEngine(engine, new Callable<EngineState>() {
            public EngineState call() {
                return engine.getCurrentState();
            }
        });
    }

    private EngineStateData data() throws Exception {
        // Works on a clone, so the assertions see a snapshot that later engine steps do not
        // change.
        return state().getDataClone();
    }

    /**
     * Waits with the clock running: Robolectric's clock stands still, and the streamer, the roll and
     * the playback position run on delayed messages.
     */
    static void awaitWithClock(String what, final EngineTestSupport.Condition condition) throws Exception {
        await(what, new EngineTestSupport.Condition() {
            public boolean holds() throws Exception {
                // Every poll moves the clock 20 ms before checking, so time only passes in 20 ms
                // steps; the roll test's ±20 ms tolerance matches this step.
                ShadowSystemClock.advanceBy(Duration.ofMillis(20));
                return condition.holds();
            }
        });
    }

    private void awaitState(final Class<?> type) throws Exception {
        awaitWithClock(type.getSimpleName(), new EngineTestSupport.Condition() {
            public boolean holds() throws Exception {
                // isInstance also accepts subclasses of the awaited state.
                return type.isInstance(state());
            }
        });
    }

    /** The active track's events as "slot@pulse" or "slot@pulse#note". */
    private List<String> events() {
        final List<String> out = new ArrayList<String>();
        ModelStore store = engine.getEngineModel();
        store.lockRead();
        try {
            store.getModel().getActiveSequence().getTrack(store.getModel().getActiveSequence().getActiveTrackIndex())
                    .visitEvents(new TrackEventListener() {
                        public void onTrackEvent(TrackEvent e) {
                            // Slot 7 at pulse 48 gives "7@48"; a note of -1 means no pitch,
                            // otherwise note 60 would give "7@48#60".
                            out.add(e.getSlotId() + "@" + e.getPulse() + (e.getNote() == -1 ? "" : "#" + e.getNote()));
                        }
                    });
        } finally {
            store.unlockRead();
        }
        return out;
    }

    /**
     * Looks the id up in the program that is active at call time.
     */
    private long padSlot(int pad) {
        return model.getProgramSet().getActiveProgram().getSlotForPad(pad).getId();
    }

    private void addEvent(final int pulse, final long slotId, final int note) {
        write(new Runnable() {
            public void run() {
                model.getActiveSequence().addTrackEvent(model.getActiveSequence().getActiveTrackIndex(),
                        new TrackEvent(pulse, TrackEvent.TYPE_NOTE, slotId, 0, note));
            }
        });
    }

    /** Starts a take and hits the pad during the count-in, which records it on the first pulse. */
    private void recordPad(int pad) throws Exception {
        // The pad messages are posted only once recording is reached, so the hit falls into the
        // count-in and not before the take.
        post(1360, 0);
        awaitState(TrackRecordingState.class);
        post(1010, pad);
        post(1020, pad);
    }

    @Test
    public void recordFromThePadsOverdubbedThenKeepTheTake() throws Exception {
        // Pulse 48 is two beats in. The expected list below puts the new hit at 0 first, so events
        // come back in pulse order.
        addEvent(48, padSlot(0), -1);
        post(1370, 0); // overdub keeps the track's earlier hits
        recordPad(1);
        awaitState(SequencePlaybackState.class);
        // Once the take ends, playback asks whether to keep it.
        assertTrue(((BaseSequencePlaybackState.Data) data()).isRestorePrompt());
        post(1550, 0); // DO IT
        awaitState(PadTestState.class);
        assertEquals("[" + padSlot(1) + "@0, " + padSlot(0) + "@48]", events().toString());
    }

    @Test
    public void recordFromTheKeyboardAtPitch() throws Exception {
        // Seven indices above C in octave 4.
        int note = KeyboardModel.noteToIndex(4, KeyboardModel.NOTE_C) + 7;
        post(1640, 0);
        awaitState(KeyboardState.class);
        post(1360, 0);
        awaitState(TrackRecordingState.class);
        // The key message carries the note index as arg1, which is stored on the keyboard slot's
        // event.
        post(1650, note);
        awaitState(KeyboardSequencePlaybackState.class);
        post(1550, 0);
        awaitState(KeyboardState.class);
        assertEquals("[" + engine.getSlotStore().getKeyboardSlot().getId() + "@0#" + note + "]", events().toString());
    }

    @Test
    public void playMixesDownStreamsAndShowsThePositionUntilPlayAgain() throws Exception {
        // A hit at pulse 0 makes the mix start with sound, so the compared head is not silence.
        addEvent(0, padSlot(0), -1);
        post(1120, 0);
        awaitState(SequencePlaybackState.class);
        awaitWithClock("the position moving", new EngineTestSupport.Condition() {
            public boolean holds() throws Exception {
                // Past 24 pulses, the playback is into its second beat.
                return ((BaseSequencePlaybackState.Data) data()).getPulse() > 24;
            }
        });
        // The mixdown writes exactly one file to the sequences directory.
        File[] mixes = new File(engine.getSequencesDirectory()).listFiles();
        assertEquals(1, mixes.length);
        byte[] mix = FileUtils.readFileToByteArray(mixes[0]);
        byte[] head;
        synchronized (streamed) {
            // Compares 44100 bytes, which is a quarter of a second of 16-bit stereo at 44.1 kHz;
            // copyOf pads with zeros if less has been streamed.
            head = Arrays.copyOf(streamed.toByteArray(), 44100);
        }
        assertArrayEquals(Arrays.copyOf(mix, 44100), head);
        assertFalse(Arrays.equals(new byte[mix.length], mix)); // the kick is in it

        byte[] wav = IOUtils.toByteArray(RuntimeEnvironment.getApplication().getAssets().open("samples/snare.wav"));
        // Skips the 44-byte canonical WAV header to keep only the PCM.
        final byte[] snare = Arrays.copyOfRange(wav, 44, wav.length);
        post(1010, 1); // live over the playback
        post(1020, 1);
        awaitWithClock("the snare playing", new EngineTestSupport.Condition() {
            public boolean holds() {
                synchronized (streamed) {
                    for (Map.Entry<AudioTrack, byte[]> e : loaded.entrySet()) {
                        // Matches a sample track whose loaded buffer starts with the snare PCM and
                        // that is playing.
                        if (Arrays.equals(snare, Arrays.copyOf(e.getValue(), snare.length)) && e.getKey().getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        });
        // The same message as above ends playback and returns to pad test.
        post(1120, 0);
        awaitState(PadTestState.class);
    }

    /** Fields toggled by their buttons and stepped by the wheel; names typed. */
    private void field(int code, int step) {
        // The first post selects the field and the wheel message steps it by step. The repeated
        // post deselects it, which is why the test ends with no active field.
        post(code, 0);
        post(1280, step);
        post(code, 0);
    }

    private void type(String text) {
        // A DEL key is sent before the characters, each of which goes as arg2 with arg1 0.
        engine.postMessage(EngineMessages.obtain(1490, KeyEvent.KEYCODE_DEL, 0, null));
        for (char c : text.toCharArray()) {
            engine.postMessage(EngineMessages.obtain(1490, 0, c, null));
        }
    }

    @Test
    public void trackManageChangesEachFieldWithTheWheelAndKeys() throws Exception {
        post(1050, 0);
        post(1380, 0);
        awaitState(TrackManageState.class);
        field(1390, 2);
        post(1400, 0);
        type("DRUMS");
        post(1400, 0);
        field(1410, 3);
        field(1420, -1);
        post(1430, 0);
        type("HATS");
        post(1430, 0);
        field(1440, 5);
        field(1505, 2);
        field(1450, 1);
        field(1500, 3);
        field(1460, -25);
        TrackManageState.Data d = (TrackManageState.Data) data();
        assertEquals(2, d.getActiveSequenceIndex());
        assertEquals("DRUMS", d.getActiveSequenceName());
        assertEquals(5, d.getSequenceLengthBars());
        assertEquals(15, d.getActiveTrackIndex()); // wraps
        assertEquals("HATS", d.getActiveTrackName());
        assertEquals(200f, d.getBpm(), 0f); // 200 + 5, clamped
        assertEquals(8, d.getRoll());
        assertEquals(16, d.getQuantization()); // the roll set 8, one step on
        assertEquals(0.3f, d.getSwing(), 1e-6f);
        assertEquals(0.75f, d.getActiveTrackVolume(), 1e-6f);
        assertEquals(null, d.getActiveField());
        // BACK leaves track manage, and the typed name stays on the model.
        post(1060, 0);
        awaitState(PadTestState.class);
        assertEquals("DRUMS", model.getActiveSequence().getName());
    }

    @Test
    public void trackManageCopiesPastesSolosMutesAndErasesThroughTheConfirmation() throws Exception {
        // This hit on sequence 0 is what the copy carries over.
        addEvent(24, padSlot(2), -1);
        post(1050, 0);
        post(1380, 0);
        post(1510, 0); // copy sequence 0
        field(1390, 1);
        post(1520, 0); // paste onto sequence 1
        post(1470, 0);
        post(1480, 0);
        TrackManageState.Data d = (TrackManageState.Data) data();
        assertEquals(1, d.getActiveSequenceIndex());
        assertEquals("untitled1", d.getActiveSequenceName());
        // events() reads the now active sequence 1, which holds the pasted hit.
        assertEquals("[" + padSlot(2) + "@24]", events().toString());
        assertFalse(d.isSolo()); // muting the track ends the solo
        assertTrue(d.isActiveTrackMuted());

        post(1530, 0);
        awaitState(ConfirmationState.class);
        // The prompt names the track as its two-digit index followed by its name.
        assertEquals("Erase track 00 untitled", ((ConfirmationState.Data) data()).getMessage());
        post(1060, 0); // BACK keeps
        awaitState(TrackManageState.class);
        assertEquals(1, events().size());
        post(1540, 0);
        awaitState(ConfirmationState.class);
        post(1550, 0); // DO IT erases
        awaitState(TrackManageState.class);
        assertTrue(model.getActiveSequence().isEmpty());
        // Sequence 0 still holds its hit after the paste target was erased.
        assertFalse(((Sequence) model.getSequences().get(0)).isEmpty()); // the copy's source is kept
    }

    @Test
    public void backAfterATakeAndRecDuringATakeRestoreTheTrack() throws Exception {
        addEvent(48, padSlot(0), -1);
        recordPad(1);
        awaitState(SequencePlaybackState.class);
        assertEquals("[" + padSlot(1) + "@0]", events().toString()); // the take replaced the track
        post(1060, 0); // BACK
        awaitState(PadTestState.class);
        assertEquals("[" + padSlot(0) + "@48]", events().toString());

        recordPad(2);
        post(1360, 0); // REC cancels
        awaitState(PadTestState.class);
        assertEquals("[" + padSlot(0) + "@48]", events().toString());
    }

    /** A hit recorded at the pulse, as the end of a take quantizes it. */
    private List<String> take(final int quantization, final float swing, int pulse) throws Exception {
        write(new Runnable() {
            public void run() {
                model.setQuantization(quantization);
                model.setSwing(swing);
                // Clears the track so that each call checks a single hit.
                model.getActiveSequence().clearActiveTrack();
            }
        });
        addEvent(pulse, padSlot(0), -1);
        onEngine(engine, new Callable<Object>() {
            public Object call() {
                Sequence sequence = model.getActiveSequence();
                // Builds a recorder over the active track and completes it at once on the engine
                // side, so the end-of-take quantizing runs without a real recording; DO IT then
                // keeps the result.
                SequenceRecorder recorder = new SequenceRecorder(engine, sequence, 0, sequence.getActiveTrackIndex(),
                        true, true, null, new Handler());
                new TrackRecordingState(engine, ControlMode.PADS, recorder, null).onRecordingComplete(recorder);
                return null;
            }
        });
        post(1550, 0);
        awaitState(PadTestState.class);
        return events();
    }

    @Test
    public void aTakeIsQuantizedWithSwingOnlyBetweenQuarterAndThirtySecondNotes() throws Exception {
        long kick = padSlot(0);
        assertEquals("[" + kick + "@15]", take(8, 1f, 13).toString()); // 12 + a quarter of 12
        // At 32 the grid is 3 pulses and 4 snaps to 3 with no swing. At 4 the grid is 24 and 20
        // snaps to 24. At -1 pulse 5 is kept as it is.
        assertEquals("[" + kick + "@3]", take(32, 1f, 4).toString());
        assertEquals("[" + kick + "@24]", take(4, 1f, 20).toString());
        assertEquals("[" + kick + "@5]", take(-1, 1f, 5).toString());
    }

    @Test
    public void rollRepeatsThePadEveryFourBeatsDividedByTheRoll() throws Exception {
        write(new Runnable() {
            public void run() {
                model.setRoll(4); // 4 beats / 4 at 200 bpm: every 300 ms
            }
        });
        final List<Long> hits = new ArrayList<Long>();
        // The first trigger is logged as -1, and each repeat is logged as the clock time at which
        // it fired.
        final RepeatingPadTrigger trigger = new RepeatingPadTrigger(engine) {
            public void onPadTrigger(int pad) {
                hits.add(-1L);
            }

            public void onPadRepeat(int pad) {
                hits.add(SystemClock.uptimeMillis());
            }
        };
        onEngine(engine, new Callable<Object>() {
            public Object call() {
                trigger.triggerPad(3);
                return null;
            }
        });
        awaitWithClock("four hits", new EngineTestSupport.Condition() {
            public boolean holds() throws Exception {
                return onEngine(engine, new Callable<Boolean>() {
                    public Boolean call() {
                        if (hits.size() >= 4) {
                            // Releases the pad on the engine side in the same step that sees the
                            // fourth hit, so no later repeat slips in between.
                            trigger.clearLastPad(3);
                        }
                        return hits.size() >= 4;
                    }
                });
            }
        });
        // At 300 ms per repeat, another second would allow three more hits if the pad were still
        // held.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Gives the engine thread real time to handle the messages that have become due.
        Thread.sleep(100);
        List<Long> done = onEngine(engine, new Callable<List<Long>>() {
            public List<Long> call() {
                return new ArrayList<Long>(hits);
            }
        });
        assertEquals(4, done.size()); // released: no more repeats
        for (int i = 1; i < 4; i++) {
            long gap = done.get(i) - done.get(i - 1);
            assertTrue("gap " + gap, gap >= 300 - 20 && gap <= 300 + 20);
        }
    }

    /** A hit as the mixdown lays it in: its volume on a log scale, over what is there. */
    private static void mixInto(byte[] mix, int at, byte[] pcm, int length, float volume) {
        // Steps one 16-bit sample at a time and stops at the end of mix, so a hit running past the
        // end is cut.
        for (int i = 0; i < length && at + i < mix.length; i += 2) {
            // The gain is 10 to the power of ln(volume): a volume of 1 gives 1, and 0.5 gives
            // about 0.2.
            MixTrack.mix(mix, at + i, 1, pcm, i, Math.pow(10, Math.log(volume)), mix, at + i);
        }
    }

    private static int length(Slot slot, byte[] pcm) {
        // A hit lasts the shorter of its PCM and the slot's length setting.
        return Math.min(pcm.length, new AudioFormat(44100, true).bytesForMillis(slot.getSettings().getLengthMs()));
    }

    @Test
    public void mixdownCutsAHitAtTheNextHitOfItsSlotAndMixesOtherSlotsOver() throws Exception {
        Slot kick = model.getProgramSet().getActiveProgram().getSlotForPad(0);
        Slot snare = model.getProgramSet().getActiveProgram().getSlotForPad(1);
        byte[] k = kick.loadSamplePcm(true);
        byte[] s = snare.loadSamplePcm(true);
        int cut = new AudioFormat(44100, true).bytesForMillis(75); // 6 pulses at 200 bpm
        // The kick must outlast the cut, or the cut would change nothing.
        assertTrue(k.length > cut);

        addEvent(0, kick.getId(), -1);
        addEvent(6, kick.getId(), -1);
        addEvent(12, snare.getId(), -1);
        File dir = new File(engine.getTmpDirectory(), "mix");
        dir.mkdir();
        // Mixes into a fresh directory, so the only file listed is this mix.
        model.getActiveSequence().mixDown(dir.getPath(), 200, false, false, null, model.getSlotList(), null, null);
        byte[] mix = FileUtils.readFileToByteArray(dir.listFiles()[0]);

        byte[] expected = new byte[mix.length];
        mixInto(expected, 0, k, cut, kick.getVolume());
        // The first kick is laid only up to the second kick at pulse 6, and the second kick gets
        // its full length.
        mixInto(expected, cut, k, length(kick, k), kick.getVolume());
        // The snare is at pulse 12, which is 150 ms at 12.5 ms per pulse.
        mixInto(expected, new AudioFormat(44100, true).bytesForMillis(150), s, length(snare, s), snare.getVolume());
        assertArrayEquals(expected, mix);
    }
}
