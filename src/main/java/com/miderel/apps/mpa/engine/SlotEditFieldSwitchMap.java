/*
 * Maps each SlotEditState.Data.ActiveField ordinal to a fixed case number from 1 to 8, so the
 * field can be switched on by number. The array is sized from the enum's current values, and any
 * constant not listed keeps the value 0.
 */
package com.miderel.apps.mpa.engine;

final class SlotEditFieldSwitchMap {

    static final int[] map;
    static {
        map = new int[SlotEditState.Data.ActiveField.values().length];
        // Each store sits in its own try, so a constant missing at runtime (NoSuchFieldError)
        // leaves only its own entry at 0 and the others still fill.
        try {
            map[SlotEditState.Data.ActiveField.START_MIN.ordinal()] = 1;
        } catch (NoSuchFieldError nsfe) { /*empty*/ }

        try {
            map[SlotEditState.Data.ActiveField.START_SEC.ordinal()] = 2;
        } catch (NoSuchFieldError nsfe) { /*empty*/ }

        try {
            map[SlotEditState.Data.ActiveField.START_MS.ordinal()] = 3;
        } catch (NoSuchFieldError nsfe) { /*empty*/ }

        try {
            map[SlotEditState.Data.ActiveField.LENGTH_SEC.ordinal()] = 4;
        } catch (NoSuchFieldError nsfe) { /*empty*/ }

        try {
            map[SlotEditState.Data.ActiveField.LENGTH_MS.ordinal()] = 5;
        } catch (NoSuchFieldError nsfe) { /*empty*/ }

        try {
            map[SlotEditState.Data.ActiveField.CUT_GROUP.ordinal()] = 6;
        } catch (NoSuchFieldError nsfe) { /*empty*/ }

        try {
            map[SlotEditState.Data.ActiveField.VOLUME.ordinal()] = 7;
        } catch (NoSuchFieldError nsfe) { /*empty*/ }

        try {
            map[SlotEditState.Data.ActiveField.PITCH.ordinal()] = 8;
        } catch (NoSuchFieldError nsfe) { /*empty*/ }

    }

}
