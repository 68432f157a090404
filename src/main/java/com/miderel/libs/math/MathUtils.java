package com.miderel.libs.math;

public abstract class MathUtils {

    /**
     * Returns the minimum value between two numbers.
     */
    public static float min(float a, float b) {
        return (a > b ? b : a);
    }
    
    /**
     * Clamps a value between two values.
     */
    public static float clamp(float v, float min, float max) {
        // This expects min <= max. Otherwise a value below min gives min, and any other value
        // gives max.
        return (v < min ? min : (v > max ? max : v));
    }
    
    public static int max(int a, int b) {
        // On a tie, a is returned.
        return (a >= b ? a : b);
    }
    
    public static int clamp(int v, int min, int max) {
        return (v < min ? min : (v > max ? max : v));
    }
}
