package com.miderel.apps.mpa.engine;

import static com.miderel.apps.mpa.engine.EngineTestSupport.await;
import static com.miderel.apps.mpa.engine.EngineTestSupport.onEngine;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.miderel.apps.mpa.R;
import com.miderel.apps.mpa.activities.SongActivity;
import com.miderel.apps.mpa.engine.model.Model;
import com.miderel.apps.mpa.model.streamer.TrackEvent;
import com.miderel.apps.mpa.ui.views.song.SequenceDefinition;
import com.miderel.apps.mpa.ui.views.song.SongEditorInfo;
import com.miderel.apps.mpa.ui.views.song.SongView;
import com.miderel.apps.mpa.ui.views.song.SongViewContainer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** MODE → SONG: every sequence is mixed down, then 2260 hands the song editor its info. */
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
        engine.postMessage(EngineMessages.message(what, 0));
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
    public void theEditorOpensOnTheMixedDownSequences() throws Exception {
        post(1050);
        awaitState(ModeSelectionState.class);
        post(1700);
        await("the song editor info", new EngineTestSupport.Condition() {
            public boolean holds() {
                shadowOf(Looper.getMainLooper()).idle();
                return !infos.isEmpty();
            }
        });
        SequenceDefinition recorded = (SequenceDefinition) infos.get(0).getSequences().get(0);
        assertEquals(1, recorded.getLengthBars());
        byte[] sequence = Files.readAllBytes(new File(recorded.getFile()).toPath());

        // As StartSongRunnable opens it; Beat goes to bar 1 of track 0, then the song becomes a WAV.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongActivity.class);
        intent.putExtra("info", infos.get(0));
        SongActivity activity = Robolectric.buildActivity(SongActivity.class, intent).setup().get();
        SongView view = ((SongViewContainer) activity.findViewById(R.id.song_view_container)).getSongView();
        view.getSongModel().setSelectedDefinition(
                (SequenceDefinition) view.getSongModel().getModel().getSequenceDefinitions().get(0));
        view.getEditor().selectAt(1.5f, 0);
        activity.findViewById(R.id.render).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the render", new EngineTestSupport.Condition() {
            public boolean holds() {
                shadowOf(Looper.getMainLooper()).idle();
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });

        assertEquals(Model.DEFAULT_MODEL_FILE_NAME, infos.get(0).getName());
        byte[] wav = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                "DefaultMPAProject.wav").toPath());
        assertEquals(2 * 176400, wav.length);
        assertArrayEquals("bar 0 is silent", new byte[176400], Arrays.copyOfRange(wav, 44, 44 + 176400));
        byte[] bar1 = Arrays.copyOfRange(wav, 44 + 176400, wav.length);
        assertArrayEquals(Arrays.copyOf(sequence, bar1.length), bar1);
        assertFalse("the pad hit sounds", Arrays.equals(new byte[bar1.length], bar1));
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
}
