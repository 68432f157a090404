/*
 * Static helpers that derive colour variants from packed ARGB ints, by scaling the HSV value or
 * saturation or by replacing or scaling the alpha byte.
 */
package com.miderel.apps.mpa.ui.util;

import android.graphics.Color;

public abstract class ColorUtils {
    /**
     * Color.HSVToColor(float[]) returns a fully opaque colour, so the input's alpha is lost here
     * and in scaleSaturation.
     */
    public static int scaleValue(int color, float factor) {
        float[] hsvColor = new float[3];
        Color.colorToHSV(color, hsvColor);
        hsvColor[2] *= factor;
        return Color.HSVToColor(hsvColor);
    }

    /**
     * Multiplies alpha, capped at 255.
     */
    public static int withAlphaFactor(int color, float factor) {
        return withAlpha(color, Math.min(255, (int) (Color.alpha(color) * factor)));
    }

    public static int withAlpha(int color, int alpha) {
        // Keeps the low 24 RGB bits and places alpha in the top byte; withAlpha(0xFF336699, 0x80)
        // gives 0x80336699.
        return alpha << 24 | (0xffffff & color);
    }
    
    public static int scaleSaturation(int color, float factor) {
        float[] hsvColor = new float[3];
        Color.colorToHSV(color, hsvColor);
        hsvColor[1] *= factor;
        return Color.HSVToColor(hsvColor);
    }

}
