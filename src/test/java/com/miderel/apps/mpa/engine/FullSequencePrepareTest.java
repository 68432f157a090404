package com.miderel.apps.mpa.engine;

import static com.miderel.apps.mpa.engine.EngineTestSupport.await;
import static com.miderel.apps.mpa.engine.EngineTestSupport.onEngine;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.miderel.apps.mpa.engine.model.Model;
import com.miderel.apps.mpa.model.streamer.TrackEvent;
import com.miderel.apps.mpa.ui.views.song.SongEditorInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MODE → SONG mixes every sequence down, then 2260 hands the song editor its info; BACK cancels. */
@RunWith(RobolectricTestRunner.class)
public class FullSequencePrepareTest {
    private Engine engine;
    private final List<SongEditorInfo> infos = new ArrayList<SongEditorInfo>();

    @Before
    public void start() throws Exception {
        engine = EngineTestSupport.start();
        engine.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 2260) {
                    infos.add((SongEditorInfo) msg.obj);
                }
            }
        });
        engine.getEngineModel().lockWrite();
        try {
            Model model = engine.getEngineModel().getModel();
            model.setBpm(240); // one bar lasts 1 s
            model.getActiveSequence().changeLength(-1);
            model.getActiveSequence().addTrackEvent(0, new TrackEvent(0, TrackEvent.TYPE_NOTE,
                    model.getProgramSet().getActiveProgram().getSlotForPad(1).getId(), 0, -1));
        } finally {
            engine.getEngineModel().unlockWrite();
        }
    }

    @After
    public void dispose() {
        engine.dispose(false);
    }

    private void post(int what) {
        engine.postMessage(EngineMessages.obtain(what, 0));
    }

    private void awaitState(final Class<?> type) throws Exception {
        await(type.getSimpleName(), new EngineTestSupport.Condition() {
            public boolean holds() throws Exception {
                return type.isInstance(onEngine(engine, new Callable<EngineState>() {
                    public EngineState call() {
                        return engine.getCurrentState();
                    }
                }));
            }
        });
    }

    @Test
    public void cancelLeavesTheSongEditorClosed() throws Exception {
        post(1050);
        awaitState(ModeSelectionState.class);
        post(1700);
        post(1060);
        awaitState(PadTestState.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(infos.isEmpty());
    }

    @Test
    public void aFailedMixdownEndsThePrepareWithTheSongEditorClosed() throws Exception {
        FileUtils.deleteDirectory(new File(engine.getSequencesDirectory()));
        post(1050);
        awaitState(ModeSelectionState.class);
        post(1700);
        awaitState(PadTestState.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(infos.isEmpty());
    }
}
