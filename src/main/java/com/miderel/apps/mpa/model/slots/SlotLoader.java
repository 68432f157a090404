/*
 * Keeps a model store's slot list and the samples behind it: edits take the store's write lock,
 * reads take its read lock, and each edit is followed by scheduleSave and a message to the engine
 * handler. A background HandlerThread runs load passes, queued as message 1 through loaderHandler,
 * which load every slot still in the not-ready state and report progress to the engine with
 * messages 1160, 1140 and 1170. Playback, activation and passivation calls run on the caller's
 * thread. The constructor starts the thread and queues the first pass before it loads the
 * metronome, and shutdown stops the thread before it releases any samples.
 */
package com.miderel.apps.mpa.model.slots;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.miderel.apps.mpa.R;
import com.miderel.apps.mpa.engine.Engine;
import com.miderel.apps.mpa.engine.EngineMessages;
import com.miderel.apps.mpa.engine.model.ModelStore;
import com.miderel.apps.mpa.engine.model.Model;
import com.miderel.apps.mpa.model.AudioSystemException;
import com.miderel.apps.mpa.model.Sample;
import com.miderel.apps.mpa.model.audioscan.AudioFile;
import com.miderel.apps.mpa.model.program.Program;
import com.miderel.libs.math.IoUtils;
import com.miderel.libs.math.ThreadUtils;
import com.miderel.libs.mpg.DecoderException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Manages loading of slot's {@link Sample}s from files.
 */
public final class SlotLoader {
    private static final String TAG = SlotLoader.class.getSimpleName();

    private final Engine engine;
    private final ModelStore modelStore;

    /**
     * The thread runs at background priority, and its looper drives loaderHandler, so load passes
     * run one at a time and in the order they were queued.
     */
    private final HandlerThread loaderThread;
    private final Handler loaderHandler;
    /**
     * Engine notifications are sent as messages to this handler and are never called directly.
     */
    private final Handler engineHandler;

    /**
     * Only shutdown sets this flag and nothing sets it back, so once a shutdown starts, no further
     * slot begins loading. It is volatile because the loader thread reads it.
     */
    private volatile boolean cancelled = false;
    /**
     * This is true only while a pass that found at least one slot to load is running. It is
     * written on the loader thread and read through isLoading from other threads.
     */
    private volatile boolean loading = false;

    private final Sample metronome;

    public SlotLoader(Engine engine, Handler engineHandler) {
        this.engineHandler = engineHandler;
        this.engine = engine;
        this.modelStore = engine.getEngineModel();
        // The thread is started before getLooper is called, because a HandlerThread has no looper
        // until it runs.
        loaderThread = new HandlerThread("Slot loader", Process.THREAD_PRIORITY_BACKGROUND);
        loaderThread.start();
        loaderHandler = new LoaderHandler(this, loaderThread.getLooper());
        // The first load pass may run on the loader thread while the metronome is still being
        // decoded on the calling thread below.
        loaderHandler.sendEmptyMessage(1);

        // If the metronome fails to load, a RuntimeException escapes and the constructor fails.
        metronome = loadMetronome();
    }

    /**
     * LoaderHandler calls this on the loader thread, and only code 1 has a handler.
     */
    void processMessage(Message msg) {
        switch (msg.what) {
        // A load pass: loads every slot currently not ready.
        case 1: {
            loadSlots();
            break;
        }

        default:
            Log.w(TAG, "unknown message to loader: " + msg);
            break;
        }
    }

    /**
     * The name gets a counter suffix, starting again from the base name each time, until it
     * matches no slot in existing. For example, if "Kick" and "Kick (1)" are both taken, the tries
     * are "Kick", then "Kick (1)", then "Kick (2)". The caller holds the write lock.
     */
    private void ensureUniqueName(Slot slot, List<Slot> existing) {
        String name = slot.getName();
        String actualName = name;

        boolean unique = false;
        int counter = 0;
        while (!unique) {
            boolean repeating = false;
            for (Slot next : existing) {
                if (next.getName().equals(actualName)) {
                    repeating = true;
                    break;
                }
            }

            if (repeating) {
                counter++;
                actualName = name + " (" + counter + ")";
            } else {
                unique = true;
            }
        }

        // The slot is renamed in place, and the name stays unchanged when it was already unique.
        slot.setName(actualName);
    }

    /**
     * The whole batch goes in under one write lock.
     */
    private void addSlots(Collection<Slot> newSlots) {
        modelStore.lockWrite();
        try {
            List<Slot> slots = modelStore.getModel().getSlotList();
            for (Slot slot : newSlots) {
                // A slot that is already in the list is only logged and is then added again.
                if (slots.contains(slot)) {
                    Log.w(TAG, "Slot list already contains " + slot);
                }

                // Slots added earlier in the same batch count as existing, so two new slots named
                // "Snare" end up as "Snare" and "Snare (1)".
                ensureUniqueName(slot, slots);
                slots.add(slot);
            }
        } finally {
            modelStore.unlockWrite();
        }

        // The save is scheduled only after the lock is released.
        modelStore.scheduleSave();

        engineHandler.sendMessage(EngineMessages.obtain(1190, 0));
        // Queues a load pass so that newly added slots, not yet ready, load on the loader thread.
        loaderHandler.sendEmptyMessage(1);
    }

    /**
     * The raw resource is decoded into a Sample. Both I/O and decoder failures become a
     * RuntimeException, and the stream is closed on every path.
     */
    private Sample loadMetronome() {
        InputStream stream = null;
        try {
            stream = engine.getContext().getResources().openRawResource(R.raw.metronome);
            return Sample.fromStream(engine, "<metronome>", stream);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load the metronome sample", e);
        } catch (DecoderException e) {
            throw new RuntimeException("Failed to load the metronome sample", e);
        } finally {
            IoUtils.closeQuietly(stream);
        }
    }

    /**
     * Slots are gathered under the read lock and loaded after it is released, so the lock is not
     * held during the slow load step.
     */
    private void loadSlots() {
        List<Slot> slotsToLoad = new ArrayList<Slot>();

        modelStore.lockRead();
        try {
            List<Slot> slots = modelStore.getModel().getSlotList();

            for (Slot slot : slots) {
                if (slot.getState() == Slot.STATE_NOT_READY) {
                    slotsToLoad.add(slot);
                }
            }
        } finally {
            modelStore.unlockRead();
        }

        // Message 1160 is sent before the loads and 1170 after them. The 1170 message sits in the
        // finally block, so it is still sent when slot.load throws, and the exception then
        // propagates.
        if (!slotsToLoad.isEmpty()) {
            loading = true;
            engineHandler.sendEmptyMessage(1160);
            try {
                for (Slot slot : slotsToLoad) {
                    // Cancellation is checked between slots, so a slot that has started loading
                    // finishes first.
                    if (cancelled) {
                        break;
                    }

                    slot.load(engine);
                    // Message 1140, which carries the slot, is sent after each slot that loads.
                    Message message = EngineMessages.obtain(1140, 0, slot);
                    engineHandler.sendMessage(message);
                }

                System.gc();
            } finally {
                loading = false;
                engineHandler.sendEmptyMessage(1170);
            }
        }
    }

    /**
     * The flag is set first so that a running pass stops after its current slot. The thread is
     * then joined, so no load overlaps the passivate and release steps. Last, the metronome's
     * temporary file is deleted.
     */
    public void shutdown() {
        cancelled = true;
        ThreadUtils.quitAndJoin(loaderThread, 10000);

        // release all samples

        passivateAll();

        modelStore.lockRead();
        try {
            List<Slot> slots = modelStore.getModel().getSlotList();
            for (Slot slot : slots) {
                slot.release();
            }
        } finally {
            modelStore.unlockRead();
        }

        metronome.deleteTempFile();
    }

    /**
     * Resets the given {@link Slot}.
     *
     * @see Slot#reset()
     */
    public void resetSlot(Slot slot) {
        // Null settings mean that no settings change and no save take place.
        resetSlotWithSettings(slot, null);
    }

    /**
     * Start playing the given {@link Slot}.
     *
     * @see Slot#playSample(float, float)
     */
    public void playSlotAt(Slot slot, float volumeFactor) {
        playSlotWithVolume(slot, volumeFactor, 1);
    }

    /**
     * Start playing the given {@link Slot}.
     *
     * @see Slot#playSample(float, float)
     */
    public void playSlotWithVolume(Slot slot, float volumeFactor, float pitchFactor) {
        // stop samples with whom this slot is cut
        if (slot.getCutGroup() != -1) {
            // A cut group of -1 skips this step. Otherwise every slot in the same group is
            // stopped, this slot included, because its own cut group matches.
            modelStore.lockRead();
            try {
                Model model = modelStore.getModel();
                for (Slot next : (List<Slot>) model.getSlotList()) {
                    if (next.getCutGroup() == slot.getCutGroup()) {
                        next.stopSample();
                    }
                }
            } finally {
                modelStore.unlockRead();
            }
        }

        // The engine is notified only when playSample reports that playback started.
        if (slot.playSample(volumeFactor, pitchFactor)) {
            engineHandler.sendMessage(EngineMessages.obtain(1290, 0, slot));
        }
    }

    /**
     * The slot is reset, and non-null settings are applied under the write lock and saved. The
     * engine then gets 1140 with the slot and 1190, and a load pass is queued for every slot that
     * is not ready at that point.
     */
    public void resetSlotWithSettings(Slot slot, SlotSettings sets) {
        slot.reset();

        if (sets != null) {
            modelStore.lockWrite();
            try {
                slot.changeSettings(sets);
            } finally {
                modelStore.unlockWrite();
            }
            modelStore.scheduleSave();
        }

        engineHandler.sendMessage(EngineMessages.obtain(1140, 0, slot));

        engineHandler.sendMessage(EngineMessages.obtain(1190, 0));
        loaderHandler.sendEmptyMessage(1);
    }

    /**
     * One slot is made per file and named from its sample name. The method always returns true,
     * and an empty collection still causes a save, a 1190 message and a load pass.
     */
    public boolean addAudioFiles(Collection<AudioFile> files) {
        List<Slot> slots = new ArrayList<Slot>(files.size());
        for (AudioFile next : files) {
            String name = next.getSampleName();
            slots.add(new Slot(engine.getEngineModel(), name, next));
        }

        addSlots(slots);
        return true;
    }

    /**
     * The removal and the unassignment from every program happen inside one write lock, so readers
     * see both changes together.
     */
    public void removeSlot(Slot slot) {
        boolean removed;

        modelStore.lockWrite();
        try {
            // remove the slot
            removed = modelStore.getModel().getSlotList().remove(slot);

            // unassign from pads
            for (Program program : modelStore.getModel().getProgramSet().getPrograms()) {
                program.unassign(slot);
            }
        } finally {
            modelStore.unlockWrite();
        }

        modelStore.scheduleSave();

        // A slot that was not in the list is only logged, and its resources are still freed below.
        if (!removed) {
            Log.w(TAG, "Slot was not actually removed: " + slot);
        }

        // passivate the slots to free resources associated with it
        slot.passivateSample();
        // The sample is passivated before release, and both calls run outside the lock.
        slot.release();
        engineHandler.sendMessage(EngineMessages.obtain(1190, 0));
    }

    public boolean isLoading() {
        return loading;
    }

    public void stopAllSamples() {
        modelStore.lockRead();
        try {
            List<Slot> slots = modelStore.getModel().getSlotList();
            for (Slot next : slots) {
                if (next.isSampleActivated()) {
                    next.stopSample();
                }
            }
        } finally {
            modelStore.unlockRead();
        }
    }

    public void stopSlot(Slot slot) {
        slot.stopSample();
    }

    public void passivateAll() {
        modelStore.lockRead();
        try {
            List<Slot> slots = modelStore.getModel().getSlotList();
            for (Slot next : slots) {
                if (next.isSampleActivated()) {
                    next.passivateSample();
                }
            }
        } finally {
            modelStore.unlockRead();
        }
    }

    /**
     * Start playing the given {@link Slot} at volume and pitch factors of "1".
     *
     * @see #playSlotAt(Slot, float)
     */
    public void playSlot(Slot slot) {
        playSlotAt(slot, 1);
    }

    /**
     * The copy starts with the source slot's name, and addSlots then gives it a suffix, so "Hat"
     * becomes "Hat (1)". The configuration is copied before the slot is added, so the scheduled
     * save includes it.
     */
    public Slot duplicateSlot(Slot slot) {
        Slot dup = new Slot(engine.getEngineModel(), slot.getName(), slot.getSourceAudioFile());
        dup.copyConfigurationFrom(slot);
        addSlots(Arrays.asList(dup));
        return dup;
    }

    /**
     * Reviews activation state of all slots and activates/passivates them as
     * required.
     */
    public void updateActivations() {
        // Work is decided under the read lock and carried out after it is released. A slot counts
        // as assigned when the active program maps it to at least one pad.
        List<Slot> slotsToPassivate = new ArrayList<Slot>();
        List<Slot> slotsToActivate = new ArrayList<Slot>();

        modelStore.lockRead();
        try {
            Model model = modelStore.getModel();

            // for every slot ensure it is in correct activation state
            Program activeProgram = model.getProgramSet().getActiveProgram();

            for (Slot slot : (List<Slot>) model.getSlotList()) {
                boolean assigned = !activeProgram.getPadAssignments(slot).isEmpty();
                if (!assigned) {
                    // this slot is not assigned for any pad, so it needs to be
                    // passivated
                    if (slot.isSampleActivated()) {
                        // passivate the slot only if it is activated
                        slotsToPassivate.add(slot);
                    }
                } else {
                    // this slot needs to be activated
                    if (!slot.isSampleActivated()) {
                        // activate the slot only if it is passivated
                        slotsToActivate.add(slot);
                    }
                }
            }
        } finally {
            modelStore.unlockRead();
        }

        for (Slot slot : slotsToPassivate) {
            slot.passivateSample();
        }

        // A failure is logged, and the remaining slots are still activated.
        for (Slot slot : slotsToActivate) {
            try {
                slot.activateSample();
            } catch (IOException e) {
                Log.e(TAG, "Error", e);
            } catch (AudioSystemException e) {
                Log.e(TAG, "Error", e);
            }
        }
    }

    /**
     * Returns the {@link Sample} to be used as the metronome voice.
     */
    public Sample getMetronome() {
        return metronome;
    }

    /**
     * Makes the given {@link Slot} the one the keyboard plays.
     */
    public void setKeyboardSlot(Slot slot) {
        // Only the slot's id is stored, not the slot itself.
        modelStore.lockWrite();
        try {
            modelStore.getModel().setKeyboardSlotId(slot.getId());
        } finally {
            modelStore.unlockWrite();
        }
        modelStore.scheduleSave();
        engineHandler.sendMessage(EngineMessages.obtain(1190, 0));
    }

    /**
     * Returns assigned keyboard slot or null.
     */
    public Slot getKeyboardSlot() {
        // The method looks up the stored id by a linear search. removeSlot leaves that id
        // unchanged, so after the keyboard slot is removed this returns null.
        engine.getEngineModel().lockRead();
        try {
            long id = engine.getEngineModel().getModel().getKeyboardSlotId();
            List<Slot> slots = engine.getEngineModel().getModel().getSlotList();
            for (Slot slot : slots) {
                if (slot.getId() == id) {
                    return slot;
                }
            }
        } finally {
            engine.getEngineModel().unlockRead();
        }
        return null;
    }
}
