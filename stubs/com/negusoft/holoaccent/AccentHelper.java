package com.negusoft.holoaccent;

import android.content.Context;

/**
 * Stand-in for the HoloAccent library's accent helper (the library is not served).
 * getPalette(Context) gives the palette of an accent-themed context; without the library no
 * context has one, so it gives null and callers fall back to their own colour.
 */
public final class AccentHelper {

    private AccentHelper() {
    }

    public static AccentPalette getPalette(Context context) {
        return null;
    }
}
