/*
 * Maps each TrackManageState.Data.ActiveField ordinal to a fixed case number from 1 to 8 for
 * switching on the field. The array length follows the enum's current values, and unlisted
 * constants read as 0.
 */
package com.miderel.apps.mpa.engine;

final class TrackManageFieldSwitchMap {

    static final int[] map;
    static {
        map = new int[TrackManageState.Data.ActiveField.values().length];
        // Separate try blocks mean a NoSuchFieldError for one constant skips just that entry; for
        // example, if ROLL were the first constant, map[0] would be 7.
        try {
            map[TrackManageState.Data.ActiveField.SEQUENCE_INDEX.ordinal()] = 1;
        } catch (NoSuchFieldError nsfe) { /*empty*/ }

        try {
            map[TrackManageState.Data.ActiveField.TRACK_INDEX.ordinal()] = 2;
        } catch (NoSuchFieldError nsfe) { /*empty*/ }

        try {
            map[TrackManageState.Data.ActiveField.BPM.ordinal()] = 3;
        } catch (NoSuchFieldError nsfe) { /*empty*/ }

        try {
            map[TrackManageState.Data.ActiveField.QUANTIZATION.ordinal()] = 4;
        } catch (NoSuchFieldError nsfe) { /*empty*/ }

        try {
            map[TrackManageState.Data.ActiveField.TRACK_VOLUME.ordinal()] = 5;
        } catch (NoSuchFieldError nsfe) { /*empty*/ }

        try {
            map[TrackManageState.Data.ActiveField.SWING.ordinal()] = 6;
        } catch (NoSuchFieldError nsfe) { /*empty*/ }

        try {
            map[TrackManageState.Data.ActiveField.ROLL.ordinal()] = 7;
        } catch (NoSuchFieldError nsfe) { /*empty*/ }

        try {
            map[TrackManageState.Data.ActiveField.SEQUENCE_LENGTH.ordinal()] = 8;
        } catch (NoSuchFieldError nsfe) { /*empty*/ }

    }

}
