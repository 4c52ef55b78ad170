package com.negusoft.holoaccent;

import android.graphics.Color;

/**
 * Stand-in for the HoloAccent library's accent palette (the library is not served): one accent
 * colour, given back with the alpha asked for.
 */
public class AccentPalette {

    private final int color;

    public AccentPalette(int color) {
        this.color = color;
    }

    public int getAccentColor(int alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
}
