package com.negusoft.holoaccent;

import android.graphics.Color;

/**
 * Stand-in for the HoloAccent library's accent palette (an obfuscated library type; the library
 * is not served): one accent colour, given back with the alpha asked for.
 */
public class c_2 {

    private final int color;

    public c_2(int color) {
        this.color = color;
    }

    public int a(int alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
}
