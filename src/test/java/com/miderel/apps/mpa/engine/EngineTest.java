package com.miderel.apps.mpa.engine;

import static com.miderel.apps.mpa.engine.EngineTestSupport.await;
import static com.miderel.apps.mpa.engine.EngineTestSupport.onEngine;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.AudioTrack;
import android.os.Environment;
import android.os.Handler;

import com.miderel.apps.mpa.engine.model.Model;
import com.miderel.apps.mpa.engine.model.ModelThread;
import com.miderel.apps.mpa.model.program.Program;
import com.miderel.apps.mpa.model.slots.Slot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    private Engine engine;

    @After
    public void dispose() {
        if (engine != null) {
            engine.dispose(false);
        }
    }

    private static byte[] assetPcm(String name) throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("samples/" + name);
        try {
            byte[] wav = IOUtils.toByteArray(in);
            return Arrays.copyOfRange(wav, 44, wav.length);
        } finally {
            in.close();
        }
    }

    @Test
    public void startMakesFoldersCopiesSamplesAndLoadsTheDefaultMappingUnderPadPlay() throws Exception {
        engine = EngineTestSupport.start();

        File root = new File(Environment.getExternalStorageDirectory(), "MPA");
        assertTrue(new File(root, "sequences").isDirectory());
        assertTrue(new File(root, "tmp").isDirectory());
        String[] builtin = new File(root, "samples/builtin").list();
        String[] assets = RuntimeEnvironment.getApplication().getAssets().list("samples");
        Arrays.sort(builtin);
        Arrays.sort(assets);
        assertArrayEquals(assets, builtin);

        Model model = engine.getEngineModel().getModel();
        Program a = model.getProgramSet().getActiveProgram();
        assertEquals("kick", a.getSlotForPad(0).getName());
        assertEquals("snare", a.getSlotForPad(1).getName());
        assertEquals("hihat", a.getSlotForPad(2).getName());
        assertEquals("keys", engine.getSlotStore().getKeyboardSlot().getName());
        for (Slot slot : (List<Slot>) model.getSlotList()) {
            assertEquals(slot.getName(), Slot.STATE_READY, slot.getState());
        }
        assertTrue(onEngine(engine, new Callable<Object>() {
            public Object call() {
                return engine.getCurrentState();
            }
        }) instanceof PadTestState);
    }

    /** Starts the engine and finds the AudioTrack that the kick (pad 1) was loaded into. */
    private AudioTrack startAndFindTheKick() throws Exception {
        final Map<AudioTrack, ByteArrayOutputStream> written =
                Collections.synchronizedMap(new HashMap<AudioTrack, ByteArrayOutputStream>());
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            public void onAudioDataWritten(AudioTrack track, byte[] data, android.media.AudioFormat format) {
                if (!written.containsKey(track)) {
                    written.put(track, new ByteArrayOutputStream());
                }
                written.get(track).write(data, 0, data.length);
            }
        });
        engine = EngineTestSupport.start();

        byte[] kick = assetPcm("kick.wav");
        synchronized (written) {
            for (Map.Entry<AudioTrack, ByteArrayOutputStream> e : written.entrySet()) {
                byte[] data = e.getValue().toByteArray();
                if (data.length >= kick.length && Arrays.equals(kick, Arrays.copyOf(data, kick.length))) {
                    assertEquals(AudioTrack.PLAYSTATE_STOPPED, e.getKey().getPlayState());
                    return e.getKey();
                }
            }
        }
        throw new AssertionError("the kick is not loaded into an AudioTrack");
    }

    private static void awaitPlaying(final AudioTrack track) throws Exception {
        await("the kick playing", new EngineTestSupport.Condition() {
            public boolean holds() {
                return track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
            }
        });
    }

    @Test
    public void padHitPlaysItsSample() throws Exception {
        AudioTrack kick = startAndFindTheKick();
        engine.postMessage(EngineMessages.obtain(1010, 0));
        awaitPlaying(kick);
    }

    @Test
    public void refusesADeviceWithoutSdCardOrWithTooLittleSpace() throws Exception {
        EngineTestSupport.sdCard(Environment.MEDIA_UNMOUNTED, 1024);
        try {
            new Engine(RuntimeEnvironment.getApplication());
            fail("started without an SD card");
        } catch (Engine.UnsupportedDeviceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("mount SD card"));
        }
        EngineTestSupport.sdCard(Environment.MEDIA_MOUNTED, 299);
        try {
            new Engine(RuntimeEnvironment.getApplication());
            fail("started with 299 MB free");
        } catch (Engine.UnsupportedDeviceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("300 Mb"));
        }
    }

    @Test
    public void projectModelIsSavedAndLoadedAgain() throws Exception {
        engine = EngineTestSupport.start();
        Model model = engine.getEngineModel().getModel();
        Slot snare = model.getProgramSet().getActiveProgram().getSlotForPad(1);
        engine.getSlotStore().setKeyboardSlot(snare);
        engine.getEngineModel().lockWrite();
        model.setBpm(97);
        engine.getEngineModel().unlockWrite();
        engine.dispose(true);

        engine = EngineTestSupport.start();
        model = engine.getEngineModel().getModel();
        assertEquals(97f, model.getBpm(), 0f);
        assertEquals(4, model.getSlotList().size()); // not mapped a second time
        assertEquals(snare.getId(), engine.getSlotStore().getKeyboardSlot().getId());
        assertEquals("snare", model.getProgramSet().getActiveProgram().getSlotForPad(1).getName());
    }

    /** Schedules a save, lets its 5 s pass and waits for the model thread to have run it. */
    private void saveScheduled() throws Exception {
        engine.getEngineModel().scheduleSave();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        FutureTask<Object> done = new FutureTask<Object>(new Runnable() {
            public void run() {
            }
        }, null);
        new Handler(((ModelThread) engine.getEngineModel()).getLooper()).post(done);
        done.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void aScheduledSaveThatFailedLeavesTheNextOneScheduled() throws Exception {
        engine = EngineTestSupport.start();
        File file = new File(Model.getStoreDirectory(), Model.DEFAULT_MODEL_FILE_NAME + ".bin");
        assertTrue(file.mkdir()); // a folder in its place: the save fails
        saveScheduled();
        assertTrue(file.delete());
        saveScheduled();
        assertTrue(file.isFile());
    }
}
