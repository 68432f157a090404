/*
 * Exercises the project screen with a real engine on simulated mounted external storage. Most
 * tests start the engine, wait until its slots settle, fetch the export info, open ProjectActivity
 * with it and drive its dialogs through Robolectric shadows. Each project action must then leave
 * result 1000 plus the files, preferences and toasts it implies. One test runs the whole path from
 * the main screen, and one deletes the project store to reach the error path.
 */
package com.miderel.apps.mpa.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.miderel.apps.mpa.R;
import com.miderel.apps.mpa.engine.Engine;
import com.miderel.apps.mpa.engine.model.Model;
import com.miderel.apps.mpa.engine.model.ModelStore;
import com.miderel.apps.mpa.model.program.Program;
import com.miderel.apps.mpa.model.slots.Slot;
import com.miderel.apps.mpa.model.streamer.Sequence;
import com.miderel.apps.mpa.project.ProjectExportInfo;
import com.miderel.apps.mpa.project.SequenceInfo;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The project screen's jobs, each opened as StartProjectRunnable opens it: with the export info the
 * engine hands back for MODE then PROJECT.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectActivityTest {

    /**
     * The default preferences hold projectName, which a starting engine reads and which the
     * create, delete and choose actions rewrite.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Set by startEngine and disposed in tearDown; stays null in tests that start no engine here.
     */
    private Engine engine;
    private File store;

    @Before
    public void setUp() throws Exception {
        // Export and free-space checks need mounted storage; 1024 × (1 MiB / block size) blocks
        // give 1 GiB total, free and available, e.g. 1024 × 256 = 262144 blocks of 4096 bytes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int blocks = 1024 * (1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
        // Forces Model's static store directory to the engine's root directory, so every project
        // file the tests check lives under store.
        ReflectionHelpers.setStaticField(Model.class, "storeDirectory", Engine.getRootDirectory());
        store = new File(Model.getStoreDirectory());
    }

    @After
    public void tearDown() {
        if (engine != null) {
            // Disposes the engine each test started so its threads do not outlive the test.
            engine.dispose(false);
        }
    }

    /**
     * Starts the engine (on the project the preferences name), waits for its samples to be loaded
     * and activated, and saves its project file.
     */
    private void startEngine() throws Exception {
        engine = new Engine(context);
        long end = System.currentTimeMillis() + 20000;
        // Polled on the engine thread every 20 ms: not ready while any slot is not ready, or is
        // ready and assigned to a pad of the active program without an activated sample, or while
        // the slot store is still loading.
        while (!onEngine(new Callable<Boolean>() {
            public Boolean call() {
                Model model = engine.getEngineModel().getModel();
                Program program = model.getProgramSet().getActiveProgram();
                for (Slot slot : (List<Slot>) model.getSlotList()) {
                    if (slot.getState() == Slot.STATE_NOT_READY || (slot.getState() == Slot.STATE_READY
                            && !program.getPadAssignments(slot).isEmpty() && !slot.isSampleActivated())) {
                        return false;
                    }
                }
                return !engine.getSlotStore().isLoading();
            }
        })) {
            // Fails with "engine not ready" once 20 s have passed without the check succeeding.
            assertTrue("engine not ready", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // Saving now makes the project file exist before tests copy, rename or check it.
        engine.saveModelNow();
    }

    /**
     * Runs call on the engine's thread through postRunnable and blocks up to 20 s; a throw inside
     * call surfaces as ExecutionException, and a timeout as TimeoutException.
     */
    private <T> T onEngine(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        engine.postRunnable(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    /**
     * MODE, then PROJECT: the export info of the engine's reply 2240. The two presses are repeated
     * while a start-up state (program activation) still holds the keys.
     */
    private ProjectExportInfo exportInfo() throws Exception {
        // Index 0 keeps the latest 2050 payload and index 1 the 2240 one; the handler runs on the
        // main looper, so both are filled only while the loop below idles it.
        final Object[] replies = new Object[2];
        engine.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 2050 || msg.what == 2240) {
                    replies[msg.what == 2240 ? 1 : 0] = msg.obj;
                }
            }
        });
        long end = System.currentTimeMillis() + 20000;
        while (replies[1] == null && System.currentTimeMillis() < end) {
            // The presses are posted again while the latest 2050 payload is missing or its class
            // name lacks ModeSelection; once it has that name, the loop only waits for 2240.
            if (replies[0] == null || !replies[0].getClass().getName().contains("ModeSelection")) {
                engine.postEmptyMessage(1050);
                engine.postEmptyMessage(1670);
            }
            // Each round idles the main looper for up to 25 × 20 ms = 500 ms before pressing
            // again; the outer loop gives up after 20 s.
            for (int i = 0; i < 25 && replies[1] == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertNotNull("no export info from the engine", replies[1]);
        return (ProjectExportInfo) replies[1];
    }

    private ProjectActivity open() throws Exception {
        Intent intent = new Intent(context, ProjectActivity.class);
        // setup() runs the activity through create, start and resume with the export info in its
        // exportInfo extra.
        intent.putExtra("exportInfo", exportInfo());
        return Robolectric.buildActivity(ProjectActivity.class, intent).setup().get();
    }

    /**
     * Like the other helpers here, it idles the main looper after acting, so dialogs, toasts and
     * results posted by the click exist before the test asserts.
     */
    private static void click(ProjectActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the list from the active-project button and clicks the item whose text equals name;
     * indexOf gives -1 when no item matches.
     */
    private static void chooseProject(ProjectActivity activity, String name) {
        click(activity, R.id.active_project);
        List<String> items = Arrays.asList(toStrings(shadowOf(dialog()).getItems()));
        shadowOf(dialog()).clickOnItem(items.indexOf(name));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String[] toStrings(CharSequence[] items) {
        String[] names = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            names[i] = items[i].toString();
        }
        return names;
    }

    /**
     * Treats the latest dialog's custom view as the name field, fills it and presses the positive
     * button.
     */
    private static void enterName(String name) {
        AlertDialog dialog = dialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private static String label(ProjectActivity activity) {
        return ((Button) activity.findViewById(R.id.active_project)).getText().toString();
    }

    /**
     * Polls the latest toast every 20 ms while idling the main looper, and fails after 20 s with
     * the last toast seen, for results that arrive after work the test does not step through
     * directly.
     */
    private void waitFor(String toast) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!toast.equals(ShadowToast.getTextOfLatestToast())) {
            if (System.currentTimeMillis() > end) {
                fail("no toast " + toast + ", last " + ShadowToast.getTextOfLatestToast());
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void choosingAnotherProjectRestartsTheMainScreenOnIt() throws Exception {
        // The whole path: MODE, PROJECT on the main screen; its StartProjectRunnable opens the
        // project screen; the result 1000 restarts through the splash.
        SequencerScreen.returningUser(1);
        SequencerScreen main = SequencerScreen.start();
        // demo.bin is a byte copy of the saved default project, model__.bin, so the project list
        // offers a project named demo.
        main.activity.engine.saveModelNow();
        FileUtils.copyFile(new File(store, "model__.bin"), new File(store, "demo.bin"));
        main.tap(main.button(R.id.mode));
        main.tap(main.panelButton(1670));
        // One second of looper time lets the PROJECT press start the project screen for a result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent request = shadowOf(main.activity).getNextStartedActivityForResult().intent;
        ProjectActivity activity = Robolectric.buildActivity(ProjectActivity.class, request).setup().get();
        assertEquals("Current project: (Default Project)", label(activity));
        // The screen holds RESULT_OK (-1) until a project change sets 1000.
        assertEquals(-1, shadowOf(activity).getResultCode());

        chooseProject(activity, "demo");

        assertEquals(1000, shadowOf(activity).getResultCode());
        assertEquals("Current project: demo", label(activity));
        assertEquals("demo", prefs.getString("projectName", null));
        // Handing result 1000 back to the main screen makes it start the splash and finish.
        shadowOf(main.activity).receiveResult(request, shadowOf(activity).getResultCode(), null);
        assertEquals(SplashActivity.class.getName(),
                shadowOf(main.activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.activity.isFinishing());
        main.close();
        // The licence stand-in refuses, so the splash goes no further: the main screen is
        // started directly, as the splash would start it.
        main = SequencerScreen.start();
        // A new engine loads the project named in the preferences, now demo.
        try {
            assertEquals("demo", main.activity.engine.getEngineModel().getModel().getProjectName());
        } finally {
            main.close();
        }
    }

    @Test
    public void createRefusesAnInvalidNameThenMakesTheProject() throws Exception {
        startEngine();
        ProjectActivity activity = open();

        // This entry asks for a name instead of switching projects.
        chooseProject(activity, "(Create a new project..)");
        AlertDialog first = dialog();
        // a.b contains a dot, so the name is rejected with a toast and a new name dialog, and no
        // result is set.
        enterName("a.b");
        assertEquals("Invalid project name, please use alphabet and numbers only",
                ShadowToast.getTextOfLatestToast());
        assertNotSame(first, dialog());
        assertTrue(dialog().isShowing());
        assertEquals(-1, shadowOf(activity).getResultCode());

        // A valid name creates the project, makes it current in the preferences and sets result
        // 1000.
        enterName("beats");
        assertEquals("New project created", ShadowToast.getTextOfLatestToast());
        assertEquals("beats", prefs.getString("projectName", null));
        assertEquals(1000, shadowOf(activity).getResultCode());
    }

    /** Starts on project "demo" with a tempo of its own, saved. */
    private void startOnDemo() throws Exception {
        // commit writes before returning, so the engine started next reads demo.
        prefs.edit().putString("projectName", "demo").commit();
        startEngine();
        onEngine(new Callable<Void>() {
            public Void call() {
                // A distinctive tempo, set on the engine thread, lets restartLoads tell that the
                // loaded model holds this project's data.
                engine.getEngineModel().getModel().setBpm(123);
                return null;
            }
        });
        engine.saveModelNow();
        assertTrue(new File(store, "demo.bin").exists());
    }

    /**
     * Disposes the engine and starts a new one on whatever projectName now names; the name and the
     * 123 bpm show that the moved or copied file is the one loaded.
     */
    private void restartLoads(String project) throws Exception {
        engine.dispose(false);
        startEngine();
        Model model = engine.getEngineModel().getModel();
        assertEquals(project, model.getProjectName());
        assertEquals(123f, model.getBpm(), 0f);
    }

    @Test
    public void renameMovesTheProjectAndTheEngineLoadsIt() throws Exception {
        startOnDemo();
        ProjectActivity activity = open();

        click(activity, R.id.rename_project);
        // The rename dialog opens filled in with the current name.
        assertEquals("demo", ((EditText) shadowOf(dialog()).getView()).getText().toString());
        enterName("live");

        assertEquals("Project renamed OK", ShadowToast.getTextOfLatestToast());
        // Renaming moves demo.bin to live.bin; no copy of the old file remains.
        assertFalse(new File(store, "demo.bin").exists());
        assertTrue(new File(store, "live.bin").exists());
        assertEquals(1000, shadowOf(activity).getResultCode());
        restartLoads("live");
    }

    @Test
    public void duplicateCopiesTheProjectAndTheEngineLoadsTheCopy() throws Exception {
        startOnDemo();
        ProjectActivity activity = open();

        click(activity, R.id.duplicate_project);
        enterName("copy");

        assertEquals("Project duplicated OK", ShadowToast.getTextOfLatestToast());
        // Duplicating keeps demo.bin and writes copy.bin beside it, and the copy becomes current.
        assertTrue(new File(store, "demo.bin").exists());
        assertTrue(new File(store, "copy.bin").exists());
        assertEquals(1000, shadowOf(activity).getResultCode());
        restartLoads("copy");
    }

    @Test
    public void deleteGoesBackToTheDefaultProject() throws Exception {
        startOnDemo();
        ProjectActivity activity = open();
        // Delete starts enabled on a named project; afterwards the default project is current and
        // the button is disabled.
        assertTrue(activity.findViewById(R.id.delete_project).isEnabled());

        click(activity, R.id.delete_project);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);

        assertEquals("Project deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(store, "demo.bin").exists());
        // Deletion removes projectName from the preferences instead of storing another name.
        assertNull(prefs.getString("projectName", null));
        assertEquals("Current project: (Default Project)", label(activity));
        assertFalse(activity.findViewById(R.id.delete_project).isEnabled());
        assertEquals(1000, shadowOf(activity).getResultCode());
    }

    @Test
    public void exportWritesTheRenderedSequenceAsWav() throws Exception {
        startEngine();
        // The first sequence is mixed down as the engine's prepare thread does it.
        final String rendered = onEngine(new Callable<String>() {
            public String call() {
                ModelStore models = engine.getEngineModel();
                Model model = models.getModel();
                Sequence sequence = (Sequence) model.getSequences().get(0);
                sequence.mixDown(engine.getSequencesDirectory(), model.getBpm(), false, false, null,
                        model.getSlotList(), null, null);
                return sequence.getExportedFileName(engine.getSequencesDirectory(), model.getSlotList(),
                        model.getBpm());
            }
        });
        assertNotNull(rendered);
        // Each WAV below must be a 44-byte header followed by repeats copies of these rendered
        // bytes.
        byte[] pcm = FileUtils.readFileToByteArray(new File(rendered));
        assertTrue(pcm.length > 0);
        ProjectActivity activity = open();

        // Both passes export to this one path, so the second overwrites the first.
        File wav = new File(Environment.getExternalStorageDirectory(), "MPA__untitled.wav");
        // Exports with repeat 1 and then 4, so the data size must scale with the repeat count.
        for (int repeats : new int[] {1, 4}) {
            click(activity, R.id.export);
            // The export button opens a first dialog, and its positive button leads to the export
            // dialog.
            press(dialog(), AlertDialog.BUTTON_POSITIVE);
            AlertDialog exportDialog = dialog();
            Spinner sequences = (Spinner) exportDialog.findViewById(R.id.active_sequence);
            Spinner repeat = (Spinner) exportDialog.findViewById(R.id.repeat);
            View note = exportDialog.findViewById(R.id.export_note);
            int ready = -1;
            int notReady = -1;
            // Picks the rendered sequence by its file path and any other sequence that has no
            // mixed-down file.
            for (int i = 0; i < sequences.getCount(); i++) {
                SequenceInfo info = (SequenceInfo) sequences.getItemAtPosition(i);
                if (rendered.equals(info.getFilePath())) {
                    ready = i;
                } else if (!info.isReadyForExport()) {
                    notReady = i;
                }
            }
            sequences.setSelection(notReady);
            shadowOf(Looper.getMainLooper()).idle();
            // The export note shows for a sequence without a rendered file and hides for a
            // rendered one.
            assertEquals(View.VISIBLE, note.getVisibility());
            sequences.setSelection(ready);
            // The repeat entries are 1, 2 and 4, so indexOf maps repeats to a position, e.g. 4 →
            // 2.
            repeat.setSelection(Arrays.asList("1", "2", "4").indexOf(String.valueOf(repeats)));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.INVISIBLE, note.getVisibility());

            press(exportDialog, AlertDialog.BUTTON_POSITIVE);
            waitFor("Exported successfully to " + wav.getAbsolutePath());

            byte[] bytes = FileUtils.readFileToByteArray(wav);
            // For example, with 4 repeats and 1000 PCM bytes the file is 44 + 4000 = 4044 bytes.
            assertEquals(44 + repeats * pcm.length, bytes.length);
            assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
            assertEquals("WAVE", new String(bytes, 8, 4, "US-ASCII"));
            // Bytes 40 to 43 of a 44-byte WAV header hold the little-endian data-chunk size, which
            // must equal the PCM written.
            assertEquals(repeats * pcm.length, (bytes[40] & 0xff) | (bytes[41] & 0xff) << 8
                    | (bytes[42] & 0xff) << 16 | (bytes[43] & 0xff) << 24);
            // The file must end with the rendered bytes, unchanged.
            assertArrayEquals(pcm, Arrays.copyOfRange(bytes, bytes.length - pcm.length, bytes.length));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("audio/wav", view.getType());
            assertEquals("file://" + wav.getAbsolutePath(), view.getDataString());
        }
    }

    @Test
    public void shareOnFacebookSavesTheTokenAndThanks() throws Exception {
        startEngine();
        ProjectActivity activity = open();

        click(activity, R.id.facebook);
        assertEquals("Spread MPA on Facebook", shadowOf(dialog()).getTitle().toString());
        // Confirming runs the share flow; the activity's private preferences then hold an access
        // token and an expiry later than now, and the thanks toast shows.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);

        SharedPreferences saved = activity.getPreferences(Context.MODE_PRIVATE);
        assertNotNull(saved.getString("fb.access_token", null));
        assertTrue(saved.getLong("fb.token_exp", -1) > System.currentTimeMillis());
        assertEquals("Thanks a lot for sharing us on Facebook!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkForUpdatesOpensTheStorePage() throws Exception {
        startEngine();
        ProjectActivity activity = open();

        // The update check opens the store page for the app's package id.
        click(activity, R.id.check_updates);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.miderel.apps.mpa", intent.getDataString());
    }

    @Test
    public void listErrorRestartsTheApp() throws Exception {
        startEngine();
        // The export info is taken while the engine runs; then the engine is disposed and the
        // whole store deleted, so the screen opens on projects that no longer exist.
        ProjectExportInfo info = exportInfo();
        engine.dispose(false);
        // Cleared so tearDown does not dispose it a second time.
        engine = null;
        FileUtils.deleteDirectory(store);
        Intent intent = new Intent(context, ProjectActivity.class).putExtra("exportInfo", info);
        ProjectActivity activity = Robolectric.buildActivity(ProjectActivity.class, intent).setup().get();

        // Listing fails with an Error dialog whose positive button sets result 1000 and finishes
        // the activity.
        assertEquals("Error", shadowOf(dialog()).getTitle().toString());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);

        assertEquals(1000, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
