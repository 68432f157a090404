/*
 * Holds the state of a row of piano keys: a base note, a key count and a pressed flag per key, and
 * tells listeners of every change. Notes are absolute semitone numbers, octave * 12 + pitch class,
 * so C4 is 48, and key i plays baseNote + i. Static helpers convert between notes, octaves and
 * names and count keys across a run. Changing the key count or the base note releases held keys
 * first, so each release event carries the key and note that were actually pressed.
 */
package com.miderel.apps.mpa.ui.views;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class KeyboardModel implements Serializable {
    private static final long serialVersionUID = 1L;
    public static int NOTE_C = 0;
    public static int NOTE_CSH = 1;
    public static int NOTE_D = 2;
    public static int NOTE_DSH = 3;
    public static int NOTE_E = 4;
    public static int NOTE_F = 5;
    public static int NOTE_FSH = 6;
    public static int NOTE_G = 7;
    public static int NOTE_GSH = 8;
    public static int NOTE_A = 9;
    public static int NOTE_ASH = 10;
    public static int NOTE_B = 11;
    private static final String NOTE_NAMES[] = { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" };
    /**
     * Must stay sorted ascending, because isWhite looks notes up with Arrays.binarySearch.
     */
    public static final int WHITE_NOTES[] = { NOTE_C, NOTE_D, NOTE_E, NOTE_F, NOTE_G, NOTE_A, NOTE_B };

    static {
        BLACK_NOTES = (new int[] { NOTE_CSH, NOTE_DSH, NOTE_FSH, NOTE_GSH, NOTE_ASH });
    }

    public static final int BLACK_NOTES[];
    private int baseNote;
    private transient List listeners;
    /**
     * One flag per key index, reallocated all false by changeTotalKeys; null only before the
     * constructor's first changeTotalKeys.
     */
    private boolean keyStatus[];
    private int totalKeys;

    @SuppressWarnings("unchecked")
    public KeyboardModel() {
        // Starts at C4 (48) with 10 keys; listeners added later do not hear this first
        // onKeysChanged.
        baseNote = noteToIndex(4, NOTE_C);
        listeners = new ArrayList();
        changeTotalKeys(10);
    }

    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Transient fields come back null, so a copy starts with no listeners.
        listeners = new ArrayList();
    }

    private boolean isValidKey(int i) {
        return i >= 0 && i < totalKeys;
    }

    /**
     * Keys from note up to and including white key number whiteKey, counted from 0. For example,
     * (C, 1) = 3: C, C#, D.
     */
    public static int countTotalKeys(int note, int whiteKey) {
        // A negative whiteKey fails the first check and returns 0; from a black start note, the
        // keys before the first white one are counted too.
        int keys = 0;
        int whites = 0;
        do {
            if (whites > whiteKey)
                return keys;
            if (isWhite(note))
                whites++;
            note++;
            keys++;
        } while (true);
    }

    /**
     * White keys among the keyCount keys starting at note, e.g. (C, 12) = 7.
     */
    public static int countWhiteKeys(int note, int keyCount) {
        // A keyCount of 0 or less returns 0.
        int keys = 0;
        int whites = 0;
        do {
            if (keys >= keyCount)
                return whites;
            if (isWhite(note))
                whites++;
            keys++;
            note++;
        } while (true);
    }

    public static boolean isWhite(int i) {
        i = noteFromIndex(i);
        return Arrays.binarySearch(WHITE_NOTES, i) >= 0;
    }

    public static int noteFromIndex(int i) {
        return i % 12;
    }

    public static int noteToIndex(int i, int j) {
        return i * 12 + j;
    }

    public static String noteToString(int i) {
        int j = noteFromIndex(i);
        String s;
        if (j < 0 || j > 11) {
            s = "<none>";
        } else {
            int k = octaveFromIndex(i);
            s = (new StringBuilder(String.valueOf(NOTE_NAMES[j]))).append(k).toString();
        }
        return s;
    }

    public static int octaveFromIndex(int i) {
        // Integer division truncates toward zero, so notes 0 to 11 are octave 0.
        return i / 12;
    }

    public final void addListener(KeyboardModelListener keyboardmodellistener) {
        listeners.add(keyboardmodellistener);
    }

    public void changeBaseNote(int i) {
        // The same value releases nothing and sends no event.
        if (baseNote != i) {
            // Held keys are released first, so listeners hear the notes that were pressed.
            releaseAllKeys();
            baseNote = i;
            KeyboardModelListener keyboardmodellistener;
            for (Iterator iterator = listeners.iterator(); iterator.hasNext(); keyboardmodellistener.onBaseNoteChanged(this))
                keyboardmodellistener = (KeyboardModelListener) iterator.next();

        }
    }

    public void changeTotalKeys(int i) {
        // A count of zero or less throws before any state changes.
        if (i < 1)
            throw new IllegalArgumentException();
        // Releasing happens with the old array so release events carry the old indices; the new
        // array starts with every key up.
        if (keyStatus != null)
            releaseAllKeys();
        totalKeys = i;
        keyStatus = new boolean[totalKeys];
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            ((KeyboardModelListener) iterator.next()).onKeysChanged(this);
        }

    }

    public final int getBaseNote() {
        return baseNote;
    }

    public final int getNote(int i) {
        // No bounds check: any i gives a note, even past totalKeys.
        return baseNote + i;
    }

    public final int getTotalKeys() {
        return totalKeys;
    }

    public final int getTotalWhiteKeys() {
        // Recounted from the current base on each call, e.g. 10 keys from C4 give 6 white keys.
        return countWhiteKeys(baseNote, totalKeys);
    }

    public boolean isPressed(int i) {
        boolean flag;
        // Out-of-range indices read as not pressed instead of throwing.
        if (isValidKey(i))
            flag = keyStatus[i];
        else
            flag = false;
        return flag;
    }

    public final void pressKey(int i) {
        // Invalid or already pressed keys are ignored, so listeners get one press per key until it
        // is released.
        if (isValidKey(i) && !keyStatus[i]) {
            keyStatus[i] = true;
            KeyboardModelListener keyboardmodellistener;
            for (Iterator iterator = listeners.iterator(); iterator.hasNext(); keyboardmodellistener.onKeyPressed(this, i, getNote(i)))
                keyboardmodellistener = (KeyboardModelListener) iterator.next();

        }
    }

    public final void releaseAllKeys() {
        // Only keys that are down produce release events, through releaseKey.
        if (keyStatus != null) {
            for (int i = 0; i < totalKeys; i++)
                releaseKey(i);

        }
    }

    public final void releaseKey(int i) {
        if (isValidKey(i) && keyStatus[i]) {
            keyStatus[i] = false;
            KeyboardModelListener keyboardmodellistener;
            for (Iterator iterator = listeners.iterator(); iterator.hasNext(); keyboardmodellistener.onKeyReleased(this, i, getNote(i)))
                keyboardmodellistener = (KeyboardModelListener) iterator.next();

        }
    }

    public final void removeListener(KeyboardModelListener keyboardmodellistener) {
        listeners.remove(keyboardmodellistener);
    }
}
