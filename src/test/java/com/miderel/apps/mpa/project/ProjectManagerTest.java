/*
 * Exercises ProjectManager against real files in Model's store directory and the application's
 * default SharedPreferences. setUp empties that directory before each test and installs a listener
 * that appends one string per callback to calls. Each test then seeds .bin and .song files and the
 * "projectName" preference, calls loadProjects, and checks the name list, the files on disk and
 * the exact order of the callbacks.
 */
package com.miderel.apps.mpa.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.miderel.apps.mpa.engine.model.Model;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the project screen rests on: names, the project list and the file moves.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectManagerTest {

    /**
     * The tests compare this list whole, so both the number of callbacks and their order are
     * checked.
     */
    private final List<String> calls = new ArrayList<String>();
    private File store;
    private SharedPreferences prefs;
    private ProjectManager manager;

    @Before
    public void setUp() throws Exception {
        store = new File(Model.getStoreDirectory());
        store.mkdirs();
        // The store directory is shared by every test, so files left over from an earlier test
        // would change the project list.
        for (File file : store.listFiles()) {
            file.delete();
        }
        // ProjectManager reads the current project from the "projectName" key in these
        // preferences, and the tests set that key before loadProjects.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        manager = new ProjectManager(new ProjectListener() {
            public void onProjectsLoaded() {
                calls.add("loaded");
            }

            public void onError(Throwable e) {
                calls.add("error");
            }

            public void onProjectDeleted(boolean success) {
                calls.add("deleted " + success);
            }

            public void onProjectRenamed(boolean success, boolean isDuplicate) {
                calls.add("renamed " + success + " " + isDuplicate);
            }

            public void onProjectChanged() {
                calls.add("changed");
            }
        }, prefs, new ProjectExportInfo());
    }

    @Test
    public void namesAreWordCharactersAndSpaces() {
        assertTrue(manager.isValidName("My song 2"));
        // Names with a dot or a slash are refused, and so are blank names made only of spaces or
        // empty.
        assertFalse(manager.isValidName("a.b"));
        assertFalse(manager.isValidName("../x"));
        assertFalse(manager.isValidName("   "));
        assertFalse(manager.isValidName(""));
    }

    @Test
    public void listHoldsDefaultCustomAndCreateEntries() throws Exception {
        // The expected list has the create entry first and the default entry second. It shows
        // "demo" only once although demo.bin and demo.song both exist, and it has no entry for the
        // file that begins with a dot.
        new File(store, "model__.bin").createNewFile();
        new File(store, "demo.bin").createNewFile();
        new File(store, ".hidden.bin").createNewFile();
        new File(store, "demo.song").createNewFile();
        prefs.edit().putString("projectName", "demo").commit();

        manager.loadProjects();

        assertEquals(Arrays.asList("(Create a new project..)", "(Default Project)", "demo"),
                manager.getProjectNames());
        assertEquals("demo", manager.getCurrentProject());
        assertTrue(manager.isCustomProject());
        // Loading fires only onProjectsLoaded and no other callback.
        assertEquals(Arrays.asList("loaded"), calls);
    }

    @Test
    public void renameMovesBinAndSongFiles() throws Exception {
        new File(store, "demo.bin").createNewFile();
        new File(store, "demo.song").createNewFile();
        prefs.edit().putString("projectName", "demo").commit();
        manager.loadProjects();
        calls.clear();

        // The second argument comes back as the isDuplicate flag of onProjectRenamed; false asks
        // for a rename.
        manager.renameProject("live", false);

        assertFalse(new File(store, "demo.bin").exists());
        assertFalse(new File(store, "demo.song").exists());
        assertTrue(new File(store, "live.bin").exists());
        assertTrue(new File(store, "live.song").exists());
        assertEquals("live", prefs.getString("projectName", null));
        // The manager reports the change first, then reloads the list, then reports the rename
        // result.
        assertEquals(Arrays.asList("changed", "loaded", "renamed true false"), calls);

        // The same name again changes nothing and tells nobody.
        calls.clear();
        manager.renameProject("live", false);
        assertTrue(calls.isEmpty());
    }

    @Test
    public void renameOfMissingProjectFailsAndKeepsIt() {
        // The preference names a project that has no files in the store, so there is nothing to
        // move.
        prefs.edit().putString("projectName", "ghost").commit();
        manager.loadProjects();
        calls.clear();

        manager.renameProject("live", false);

        assertEquals("ghost", manager.getCurrentProject());
        assertEquals(Arrays.asList("renamed false false"), calls);
    }

    @Test
    public void renameOrDuplicateOntoAnotherProjectFailsAndKeepsItsFiles() throws Exception {
        new File(store, "demo.bin").createNewFile();
        // live.bin holds the text "live", so the test can tell that the failed calls did not
        // overwrite it.
        FileUtils.writeStringToFile(new File(store, "live.bin"), "live", "UTF-8");
        prefs.edit().putString("projectName", "demo").commit();
        manager.loadProjects();
        calls.clear();

        manager.renameProject("live", false);
        // With true, the same failure is reported as a duplicate.
        manager.renameProject("live", true);

        assertEquals("live", FileUtils.readFileToString(new File(store, "live.bin"), "UTF-8"));
        assertTrue(new File(store, "demo.bin").exists());
        assertEquals("demo", manager.getCurrentProject());
        assertEquals(Arrays.asList("renamed false false", "renamed false true"), calls);
    }
}
