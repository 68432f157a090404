/*
 * Loads written or encoded sound files into slots through the slot store, and checks the state,
 * broken reason and PCM each slot ends up with. add() wraps a file in an AudioFile, hands it to
 * the store, and waits until the last slot in the model's list has loaded. trimmed() applies a new
 * start and length and waits for the reload. crossings() counts sign changes in the left channel,
 * so a tone's pitch can be checked from decoded or mixed PCM.
 */
package com.miderel.apps.mpa.engine;

import static com.miderel.apps.mpa.engine.EngineTestSupport.awaitLoaded;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.miderel.apps.mpa.engine.model.Model;
import com.miderel.apps.mpa.model.Sample;
import com.miderel.apps.mpa.model.audioscan.AudioFile;
import com.miderel.apps.mpa.model.slots.Slot;
import com.miderel.apps.mpa.model.slots.SlotSettings;
import com.miderel.apps.mpa.model.streamer.TrackEvent;
import com.miderel.apps.mpa.ui.views.KeyboardModel;
import com.miderel.libs.SineWav;
import com.miderel.libs.mp3.EncodeProgressListener;
import com.miderel.libs.mp3.Mp3Encoder;
import com.miderel.libs.mpg.AudioFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Samples added from storage load into slots (sample list → deck), and pitched hits mix down. */
@RunWith(RobolectricTestRunner.class)
public class SlotLoadingTest {
    /**
     * 16-bit stereo at 44.1 kHz, 4 bytes a frame, as crossings() assumes.
     */
    private static final AudioFormat CD = new AudioFormat(44100, true);

    private Engine engine;

    @Before
    public void start() throws Exception {
        engine = EngineTestSupport.start();
    }

    @After
    public void dispose() {
        engine.dispose(false);
    }

    private File file(String name) {
        return new File(Engine.getRootDirectory() + "/samples", name);
    }

    private Slot add(File file, boolean allowMissing) throws Exception {
        AudioFile audioFile = new AudioFile(engine.getEngineModel(), file.getPath(), allowMissing);
        engine.getSlotStore().addAudioFiles(Arrays.asList(audioFile));
        List<Slot> slots = engine.getEngineModel().getModel().getSlotList();
        // Relies on the store appending the new slot at the end of the list.
        return awaitLoaded(slots.get(slots.size() - 1));
    }

    /** Applies a start and length as the slot editor does, and waits for the reload. */
    private byte[] trimmed(Slot slot, int startMs, int lengthMs) throws Exception {
        SlotSettings settings = slot.getSettings().clone();
        settings.setStartMs(startMs);
        settings.setLengthMs(lengthMs);
        engine.getSlotStore().resetSlotWithSettings(slot, settings);
        assertEquals(Slot.STATE_READY, awaitLoaded(slot).getState());
        return slot.loadSamplePcm();
    }

    private static int crossings(byte[] stereo, int fromFrame, int frames) {
        int n = 0;
        for (int f = fromFrame + 1; f < fromFrame + frames; f++) {
            // The left sample's high byte of frame f is at 4f+1, and that of frame f-1 is at 4f-3;
            // its sign is the sample's sign. A 440 Hz tone changes sign 880 times a second.
            n += (stereo[4 * f + 1] < 0) != (stereo[4 * f - 3] < 0) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void wavLoadsThroughSndFileOrTheWavFallbackWithTheSlotsStartAndLength() throws Exception {
        byte[] pcm = SineWav.pcm(CD, 1000, 440);
        // Bytes from 200 ms to 500 ms, which is what a start of 200 and a length of 300 should
        // give.
        byte[] range = Arrays.copyOfRange(pcm, CD.bytesForMillis(200), CD.bytesForMillis(500));

        Slot wav = add(SineWav.write(file("tone.wav"), CD, pcm), false);
        assertEquals(Slot.STATE_READY, wav.getState());
        assertArrayEquals(pcm, wav.loadSamplePcm());
        assertArrayEquals(range, trimmed(wav, 200, 300));

        // libsndfile does not know a file without its RIFF tag; the WAV header reader reads on
        File odd = SineWav.write(file("odd.wav"), CD, pcm);
        // Overwrites the first four bytes, where the RIFF tag sits.
        RandomAccessFile raf = new RandomAccessFile(odd, "rw");
        raf.write("XXXX".getBytes("ASCII"));
        raf.close();
        Slot fallback = add(odd, false);
        assertEquals(Slot.STATE_READY, fallback.getState());
        assertArrayEquals(pcm, fallback.loadSamplePcm());
        assertArrayEquals(range, trimmed(fallback, 200, 300));
    }

    @Test
    public void mp3LoadsThroughTheDecoder() throws Exception {
        File wav = SineWav.write(new File(engine.getTmpDirectory(), "tone.wav"), CD, SineWav.pcm(CD, 1000, 440));
        File mp3 = file("tone.mp3");
        Mp3Encoder.encode(wav.getPath(), mp3.getPath(), new EncodeProgressListener() {
            public void onProgress(int percents) {
            }

            public boolean isCancelled() {
                return false;
            }
        });

        Slot slot = add(mp3, false);
        assertEquals(Slot.STATE_READY, slot.getState());
        byte[] pcm = slot.loadSamplePcm();
        assertEquals(CD.bytesForMillis(3000), pcm.length); // the first 3 s by default
        // Frames 11025 to 33075 cover 0.25 to 0.75 s. Half a second of 440 Hz gives 440 crossings,
        // with 10 either way allowed.
        assertEquals(2 * 440 * 0.5, crossings(pcm, 11025, 22050), 10); // 440 Hz over 0.25-0.75 s
    }

    @Test
    public void aSampleDeletedWhileActivatedIsNoLongerActive() throws Exception {
        Sample sample = Sample.fromStream(engine, "tone",
                new FileInputStream(SineWav.write(file("tone.wav"), CD, SineWav.pcm(CD, 100, 440))));
        sample.activate();
        // The temp file is removed while the sample is still active.
        sample.deleteTempFile();
        assertFalse(sample.isActive());
        sample.deactivate();
    }

    @Test
    public void missingOrUnsupportedFileBreaksTheSlot() throws Exception {
        // allowMissing lets the AudioFile be built for a file that does not exist, so the failure
        // shows up on the slot.
        Slot missing = add(file("gone.wav"), true);
        assertEquals(Slot.STATE_BROKEN, missing.getState());
        assertEquals(Slot.REASON_FILE_INACCESSIBLE, missing.getBrokenReason());

        File junk = file("junk.wav");
        FileUtils.writeStringToFile(junk, "not a sound at all, only words", "ASCII");
        Slot unsupported = add(junk, false);
        assertEquals(Slot.STATE_BROKEN, unsupported.getState());
        assertEquals(Slot.REASON_UNSUPPORTED_FORMAT, unsupported.getBrokenReason());
    }

    @Test
    public void pitchedHitIsResampledInTheMixdown() throws Exception {
        Slot keys = engine.getSlotStore().getKeyboardSlot(); // a C4 tone, 261.6 Hz
        Model model = engine.getEngineModel().getModel();
        int c5 = KeyboardModel.noteToIndex(5, KeyboardModel.NOTE_C);
        engine.getEngineModel().lockWrite();
        try {
            model.getActiveSequence().addTrackEvent(0, new TrackEvent(0, TrackEvent.TYPE_NOTE, keys.getId(), 0, c5));
            model.getActiveSequence().mixDown(engine.getSequencesDirectory(), model.getBpm(), false, false,
                    null, model.getSlotList(), null, null);
        } finally {
            engine.getEngineModel().unlockWrite();
        }

        File[] mixes = new File(engine.getSequencesDirectory()).listFiles();
        assertEquals(1, mixes.length);
        byte[] mix = FileUtils.readFileToByteArray(mixes[0]);
        // 4410 frames are 0.1 s. At about 523.3 Hz that gives about 105 sign changes, with 4
        // either way allowed.
        assertEquals(2 * 523.3 * 0.1, crossings(mix, 0, 4410), 4); // an octave up over 0.1 s
    }
}
