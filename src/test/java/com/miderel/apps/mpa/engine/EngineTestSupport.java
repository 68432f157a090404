package com.miderel.apps.mpa.engine;

import static org.junit.Assert.fail;

import android.os.Environment;

import com.miderel.apps.mpa.engine.model.Model;
import com.miderel.apps.mpa.engine.model.ModelStore;
import com.miderel.apps.mpa.model.program.Program;
import com.miderel.apps.mpa.model.slots.Slot;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** Starts the engine on a mounted SD card with room to spare, and waits for its threads. */
final class EngineTestSupport {
    private EngineTestSupport() {
    }

    /**
     * An SD card in the given state with the given free space (Robolectric reports none until
     * told). Each test has its own card, while the model keeps the folder of the first one it
     * saw in a static field: point it at this test's card, as a fresh start of the app would.
     */
    static void sdCard(String state, int freeMegabytes) {
        ShadowEnvironment.setExternalStorageState(state);
        int blocks = freeMegabytes * (1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
        ReflectionHelpers.setStaticField(Model.class, "storeDirectory", Engine.getRootDirectory());
    }

    static Engine start() throws Exception {
        sdCard(Environment.MEDIA_MOUNTED, 1024);
        Engine engine = new Engine(RuntimeEnvironment.getApplication());
        try {
            awaitPadsReady(engine);
        } catch (AssertionError e) {
            engine.dispose(false); // a test run again starts on its own engine
            throw e;
        }
        return engine;
    }

    /** Runs the call on the engine thread, as the engine's own messages do. */
    static <T> T onEngine(Engine engine, Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        engine.postRunnable(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void await(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Every slot loaded (or broken), the active program's slots activated, pad play on top. */
    static void awaitPadsReady(final Engine engine) throws Exception {
        await("pad play with its samples ready", new Condition() {
            public boolean holds() throws Exception {
                return onEngine(engine, new Callable<Boolean>() {
                    public Boolean call() {
                        ModelStore store = engine.getEngineModel();
                        store.lockRead();
                        try {
                            Program program = store.getModel().getProgramSet().getActiveProgram();
                            for (Slot slot : (List<Slot>) store.getModel().getSlotList()) {
                                if (slot.getState() == Slot.STATE_NOT_READY || (slot.getState() == Slot.STATE_READY
                                        && !program.getPadAssignments(slot).isEmpty() && !slot.isSampleActivated())) {
                                    return false;
                                }
                            }
                        } finally {
                            store.unlockRead();
                        }
                        return !engine.getSlotStore().isLoading() && engine.getCurrentState() instanceof PadTestState;
                    }
                });
            }
        });
    }

    static Slot awaitLoaded(final Slot slot) throws Exception {
        await("slot " + slot + " loaded", new Condition() {
            public boolean holds() {
                return slot.getState() != Slot.STATE_NOT_READY;
            }
        });
        return slot;
    }
}
