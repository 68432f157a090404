/*
 * Holds the fixed colors for the song view: six single colors and a seven-entry list of track
 * colors. The constructor sets all of them, and they are read through getters; there are no
 * setters.
 */
package com.miderel.apps.mpa.ui.views.song;

public final class SongColors {
    private int accentColor;
    private int backgroundColor;
    private int highlightColor;
    private int overlayColor;
    private int shadowColor;
    private int[] trackColors;
    private int textColor;

    public SongColors() {
        this.backgroundColor = -15129301;
        this.textColor = -1;
        this.shadowColor = 1140850688;
        this.accentColor = -1001472;
        this.highlightColor = -1;
        this.overlayColor = -587202560;
        int[] colors = new int[7];
        colors[0] = -1541804;
        colors[1] = -8039192;
        colors[2] = -1551168;
        colors[3] = -5052332;
        colors[4] = -1550764;
        colors[5] = -8940302;
        colors[6] = -859336;
        this.trackColors = colors;
    }

    public final int getBackgroundColor() {
        return this.backgroundColor;
    }

    /**
     * Track colors repeat every seven indices, so index 9 gives 9 % 7 = 2, the third entry. The
     * index must be non-negative, because Java's % keeps the sign of the dividend.
     */
    public final int getTrackColor(long index) {
        return this.trackColors[(int) (index % this.trackColors.length)];
    }

    public final int getTextColor() {
        return this.textColor;
    }

    public final int getShadowColor() {
        return this.shadowColor;
    }

    public final int getAccentColor() {
        return this.accentColor;
    }

    public final int getHighlightColor() {
        return this.highlightColor;
    }

    public final int getOverlayColor() {
        return this.overlayColor;
    }
}
