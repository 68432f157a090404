/*
 * Loads the store.ttf asset at most once and hands the same Typeface to every caller.
 */
package com.alvelor.mpastore.fragments;

import android.content.Context;
import android.graphics.Typeface;

abstract class StoreTypefaces {

    private StoreTypefaces() { }

    private static Typeface typeface;

    public static Typeface getTypeface(Context context) {
        // The lock stops concurrent first calls from each creating a Typeface; after the first
        // load, the context argument goes unused.
        synchronized (StoreTypefaces.class) {
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), "store.ttf");
            }
        }

        return typeface;
    }
}
