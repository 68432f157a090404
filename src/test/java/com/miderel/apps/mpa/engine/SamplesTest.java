package com.miderel.apps.mpa.engine;

import static com.miderel.apps.mpa.engine.EngineTestSupport.await;
import static com.miderel.apps.mpa.engine.EngineTestSupport.awaitLoaded;
import static com.miderel.apps.mpa.engine.EngineTestSupport.onEngine;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import com.miderel.apps.mpa.engine.model.Model;
import com.miderel.apps.mpa.model.audioscan.AudioFile;
import com.miderel.apps.mpa.model.program.Program;
import com.miderel.apps.mpa.model.slots.Slot;
import com.miderel.libs.SineWav;
import com.miderel.libs.mpg.AudioFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The sample jobs through the engine: program selection, sample list, sample deck, slot edit. */
@RunWith(RobolectricTestRunner.class)
public class SamplesTest {
    private static final AudioFormat CD = new AudioFormat(44100, true);

    private final List<Message> replies = Collections.synchronizedList(new ArrayList<Message>());
    private final Map<AudioTrack, ByteArrayOutputStream> tracks =
            Collections.synchronizedMap(new HashMap<AudioTrack, ByteArrayOutputStream>());
    private Engine engine;
    private Model model;

    @Before
    public void start() throws Exception {
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            public void onAudioDataWritten(AudioTrack track, byte[] data, android.media.AudioFormat format) {
                if (!tracks.containsKey(track)) {
                    tracks.put(track, new ByteArrayOutputStream());
                }
                tracks.get(track).write(data, 0, data.length);
            }
        });
        engine = EngineTestSupport.start();
        model = engine.getEngineModel().getModel();
        engine.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                replies.add(msg);
                return true;
            }
        });
        padsReady();
    }

    /** Pad play on top once a load pass has ended (its end message brings program activation). */
    private void padsReady() throws Exception {
        EngineTestSupport.awaitPadsReady(engine);
        Thread.sleep(50);
        EngineTestSupport.awaitPadsReady(engine);
    }

    @After
    public void dispose() {
        engine.dispose(false);
    }

    /** Posts a UI message and waits until it, and what it posted in turn, has run. */
    private void send(int what, int arg1, Object obj) throws Exception {
        engine.postMessage(EngineMessages.obtain(what, arg1, obj));
        for (int i = 0; i < 3; i++) {
            onEngine(engine, new Callable<Object>() {
                public Object call() {
                    return null;
                }
            });
        }
    }

    private void send(int what) throws Exception {
        send(what, 0, null);
    }

    private Object state() throws Exception {
        return onEngine(engine, new Callable<Object>() {
            public Object call() {
                return engine.getCurrentState();
            }
        });
    }

    private <T> T data(Class<T> type) throws Exception {
        return type.cast(((BaseState) state()).data());
    }

    private Message lastReply(int what) {
        synchronized (replies) {
            for (int i = replies.size() - 1; i >= 0; i--) {
                if (replies.get(i).what == what) {
                    return replies.get(i);
                }
            }
        }
        return null;
    }

    private Slot slot(String name) {
        for (Slot slot : (List<Slot>) model.getSlotList()) {
            if (slot.getName().equals(name)) {
                return slot;
            }
        }
        return null;
    }

    /** Whether the AudioTrack that holds the slot's sample is playing. */
    private boolean playing(Slot slot) {
        byte[] pcm = slot.loadSamplePcm();
        synchronized (tracks) {
            for (Map.Entry<AudioTrack, ByteArrayOutputStream> e : tracks.entrySet()) {
                byte[] data = e.getValue().toByteArray();
                if (data.length >= pcm.length && Arrays.equals(pcm, Arrays.copyOf(data, pcm.length))
                        && e.getKey().getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    return true;
                }
            }
        }
        return false;
    }

    private static File storage(String path) {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        return file;
    }

    @Test
    public void programsWrapAroundAtBothEnds() throws Exception {
        send(1050);
        send(1080);
        send(1280, -1, null);
        assertEquals("J", model.getProgramSet().getActiveProgram().getName());
        send(1280, 1, null);
        assertEquals("A", model.getProgramSet().getActiveProgram().getName());
    }

    @Test
    public void sampleListScansSelectsWithAutoplayAndAddsToTheDeck() throws Exception {
        File tone = SineWav.write(storage("download/tone.wav"), CD, SineWav.pcm(CD, 500, 440));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone.getPath()), new ShadowMediaPlayer.MediaInfo(500, 0));

        send(1050);
        send(1100); // nothing found yet: the scan starts by itself
        await("the scan", new EngineTestSupport.Condition() {
            public boolean holds() throws Exception {
                return !data(SampleListState.Data.class).isScanning();
            }
        });
        SampleListState.Data list = data(SampleListState.Data.class);
        assertEquals(5, list.getAudioFiles().size()); // the four built-in samples and the tone
        boolean progress = false;
        synchronized (replies) {
            for (Message m : replies) {
                progress |= m.obj instanceof SampleListState.Data && ((SampleListState.Data) m.obj).isScanning()
                        && ((SampleListState.Data) m.obj).getTotalToScan() > 0;
            }
        }
        assertTrue("scan progress shown", progress);

        AudioFile file = list.getAudioFiles().query("TONE").get(0);
        replies.clear();
        send(1110, 0, file);
        assertEquals(Arrays.asList(file), data(SampleListState.Data.class).getSelectedAudioFiles());
        assertTrue("autoplay started", lastReply(2100) != null);

        send(1150);
        assertTrue(state() instanceof SampleDeckState);
        assertEquals(Slot.STATE_READY, awaitLoaded(slot("tone")).getState());
        assertEquals(file.getPath(), slot("tone").getSourceAudioFile().getPath());
    }

    @Test
    public void scanKeepsSupportedVisibleFilesOnceAndSearchTakesSixLettersOrDigits() throws Exception {
        byte[] pcm = SineWav.pcm(CD, 100, 440);
        SineWav.write(storage("music/a/Loop1.WAV"), CD, pcm);
        SineWav.write(storage("music/b/Loop1.WAV"), CD, pcm); // same name and size: found once
        SineWav.write(storage("download/.hidden.wav"), CD, pcm);
        SineWav.write(storage("download/.cache/inside.wav"), CD, pcm);
        FileUtils.writeStringToFile(storage("download/voice.mp3"), "mp3", "ASCII");
        FileUtils.writeStringToFile(storage("download/pad.aiff"), "aiff", "ASCII");
        FileUtils.writeStringToFile(storage("download/notes.txt"), "text", "ASCII");

        send(1050);
        send(1100);
        await("the scan", new EngineTestSupport.Condition() {
            public boolean holds() throws Exception {
                return !data(SampleListState.Data.class).isScanning();
            }
        });
        List<String> names = new ArrayList<String>();
        for (AudioFile f : data(SampleListState.Data.class).getAudioFiles()) {
            names.add(f.getFileName());
        }
        assertEquals(Arrays.asList("hihat.wav", "keys.wav", "kick.wav", "Loop1.WAV", "pad.aiff", "snare.wav",
                "voice.mp3"), names);

        send(1085);
        assertTrue(lastReply(2190) != null);
        for (char c : "lo-op12x".toCharArray()) {
            send(1490, 0, (int) c);
        }
        send(1490, KeyEvent.KEYCODE_DEL, 0);
        SampleListState.Data list = data(SampleListState.Data.class);
        assertEquals("LOOP1", list.getSearchQuery());
        assertEquals(1, list.getAudioFiles().query(list.getSearchQuery()).size());
        send(1085);
        assertEquals("", data(SampleListState.Data.class).getSearchQuery());
        assertTrue(lastReply(2200) != null);
    }

    @Test
    public void sampleDeckSelectsPreviewsAndAssignsToAPadThatThenPlaysIt() throws Exception {
        Slot snare = slot("snare");
        send(1180);
        assertTrue(state() instanceof SampleDeckState);
        send(1200, 0, snare);
        assertEquals(snare, data(SampleDeckState.Data.class).getActiveSlot());
        send(1210);
        assertTrue("preview", playing(snare));
        send(1240);

        send(1260);
        assertTrue(state() instanceof SlotAssignState);
        send(1010, 5, null);
        assertTrue(state() instanceof SampleDeckState);
        assertEquals(snare, model.getProgramSet().getActiveProgram().getSlotForPad(5));
        SampleDeckState.Data deck = data(SampleDeckState.Data.class);
        assertEquals("Assigned to 2 pads in prg A", deck.getAssignmentInfo().get(deck.getSlots().indexOf(snare)));

        send(1060);
        EngineTestSupport.awaitPadsReady(engine);
        assertFalse(playing(snare));
        send(1010, 5, null);
        assertTrue("pad 6 plays the snare", playing(snare));
    }

    @Test
    public void sampleDeckAssignsToTheKeyboardDuplicatesRemovesOnTheSecondPressAndOpensSlotEdit() throws Exception {
        Slot hihat = slot("hihat");
        send(1180);
        send(1200, 0, hihat);
        send(1220);
        assertEquals(hihat.getId(), model.getKeyboardSlotId());
        SampleDeckState.Data deck = data(SampleDeckState.Data.class);
        assertEquals("Assigned to keyboard", deck.getAssignmentInfo().get(deck.getSlots().indexOf(hihat)));
        Slot kick = slot("kick");
        send(1200, 0, kick);
        send(1260);
        send(1640); // KEYB while assigning: the keyboard's, off the pads
        assertTrue(state() instanceof SampleDeckState);
        assertEquals(kick.getId(), model.getKeyboardSlotId());
        assertNull(model.getProgramSet().getActiveProgram().getSlotForPad(0));
        Slot snare = slot("snare");
        send(1200, 0, snare);
        send(1260);
        send(1060); // BACK while assigning: off every pad
        assertTrue(state() instanceof SampleDeckState);
        assertEquals("Not assigned", data(SampleDeckState.Data.class).getAssignmentInfo().get(
                data(SampleDeckState.Data.class).getSlots().indexOf(snare)));

        send(1200, 0, hihat);
        send(1630);
        Slot copy = slot("hihat (1)");
        assertTrue(data(SampleDeckState.Data.class).getSlots().contains(copy));
        send(1200, 0, copy);
        send(1230);
        assertTrue(data(SampleDeckState.Data.class).isRemoving());
        send(1060); // BACK cancels the removal only
        assertFalse(data(SampleDeckState.Data.class).isRemoving());
        send(1230);
        send(1230);
        assertNull(slot("hihat (1)"));
        assertFalse(data(SampleDeckState.Data.class).getSlots().contains(copy));

        send(1200, 0, hihat);
        send(1560);
        assertTrue(state() instanceof SlotEditState);
        assertEquals("hihat", data(SlotEditState.Data.class).getSlotName());
    }

    @Test
    public void slotEditTrimsWithTheWheelAndFineStepsAppliesAndDrawsTheWaveform() throws Exception {
        byte[] pcm = SineWav.pcm(CD, 1000, 440);
        SineWav.write(storage("MPA/samples/tone.wav"), CD, pcm);
        engine.getSlotStore().addAudioFiles(Arrays.asList(
                new AudioFile(engine.getEngineModel(), storage("MPA/samples/tone.wav").getPath())));
        Slot tone = awaitLoaded(slot("tone"));
        padsReady();
        send(1180);
        send(1200, 0, tone);
        send(1560);

        send(1580); // select a field: START_MIN first
        send(1280, 1, null);
        send(1280, 1, null);
        assertEquals(SlotEditState.Data.ActiveField.START_MS, data(SlotEditState.Data.class).getActiveField());
        send(1590); // edit it
        send(1280, 20, null);
        send(1580);
        send(1280, 1, null);
        send(1280, 1, null);
        send(1590);
        send(1280, -70, null);
        send(1610); // fine steps
        send(1280, 1, null);
        SlotEditState.Data edit = data(SlotEditState.Data.class);
        assertEquals(SlotEditState.Data.ActiveField.LENGTH_MS, edit.getActiveField());
        assertEquals(200, edit.getSlotSettings().getStartMs());
        assertEquals(301, edit.getSlotSettings().getLengthMs());
        send(1280, -1, null);
        assertTrue(data(SlotEditState.Data.class).isChangePending());
        assertEquals(1000, tone.getSettings().getLengthMs()); // not before APPLY

        send(1600);
        assertFalse(data(SlotEditState.Data.class).isChangePending());
        assertArrayEquals(Arrays.copyOfRange(pcm, CD.bytesForMillis(200), CD.bytesForMillis(500)),
                awaitLoaded(tone).loadSamplePcm());

        send(1570, 120, 40);
        await("the waveform", new EngineTestSupport.Condition() {
            public boolean holds() {
                return lastReply(2210) != null;
            }
        });
        Bitmap waveform = (Bitmap) lastReply(2210).obj;
        assertEquals(120, waveform.getWidth());
        assertEquals(40, waveform.getHeight());
    }

    private void send(int what, int arg1, int arg2) throws Exception {
        engine.postMessage(EngineMessages.obtain(what, arg1, arg2, null));
        send(1040);
    }

    @Test
    public void slotEditChangesCutGroupVolumeAndPitchAtOnceOpensTheFileAndRemovesTheSlot() throws Exception {
        Slot kick = slot("kick");
        send(1180);
        send(1200, 0, kick);
        send(1560);
        send(1580);
        for (int i = 0; i < 5; i++) {
            send(1280, 1, null);
        }
        assertEquals(SlotEditState.Data.ActiveField.CUT_GROUP, data(SlotEditState.Data.class).getActiveField());
        send(1590);
        send(1280, 1, null);
        assertEquals(0, kick.getCutGroup());
        send(1280, -1, null);
        assertEquals(-1, kick.getCutGroup()); // OFF again
        send(1580);
        send(1280, 1, null);
        send(1590);
        send(1280, 1, null);
        assertEquals(0.9f, kick.getVolume(), 0.001f);
        send(1580);
        send(1280, 1, null);
        send(1590);
        send(1610);
        send(1280, -5, null);
        assertEquals(0.95f, kick.getPitch(), 0.001f);

        Activity screen = Robolectric.buildActivity(Activity.class).get();
        engine.setContext(screen); // the main screen starts the engine on itself
        send(1620);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(kick.getSourceAudioFile().getUri(), view.getDataString());

        send(1220);
        assertNull(slot("kick"));
        assertNull(model.getProgramSet().getActiveProgram().getSlotForPad(0));
    }

    @Test
    public void slotsInOneCutGroupCutEachOtherAndOffDoesNot() throws Exception {
        Slot kick = slot("kick");
        Slot snare = slot("snare");
        kick.setCutGroup(99);
        send(1010, 0, null);
        send(1010, 1, null);
        assertTrue(playing(kick));
        assertTrue(playing(snare));

        snare.setCutGroup(99);
        send(1010, 0, null);
        send(1010, 1, null);
        assertFalse(playing(kick));
        assertTrue(playing(snare));
    }

    @Test
    public void slotStartAndLengthAreFittedToTheSample() throws Exception {
        byte[] pcm = SineWav.pcm(CD, 1000, 440);
        SineWav.write(storage("MPA/samples/tone.wav"), CD, pcm);
        engine.getSlotStore().addAudioFiles(Arrays.asList(
                new AudioFile(engine.getEngineModel(), storage("MPA/samples/tone.wav").getPath())));
        Slot tone = awaitLoaded(slot("tone"));
        assertEquals(1000, tone.getSettings().getLengthMs()); // length 0: the whole sample

        com.miderel.apps.mpa.model.slots.SlotSettings past = tone.getSettings().clone();
        past.setStartMs(800);
        past.setLengthMs(500);
        engine.getSlotStore().resetSlotWithSettings(tone, past);
        assertEquals(CD.bytesForMillis(200), awaitLoaded(tone).loadSamplePcm().length); // cut at the end
        past.setStartMs(1200);
        past.setLengthMs(300);
        engine.getSlotStore().resetSlotWithSettings(tone, past);
        assertArrayEquals(Arrays.copyOf(pcm, CD.bytesForMillis(300)), awaitLoaded(tone).loadSamplePcm());
    }
}
