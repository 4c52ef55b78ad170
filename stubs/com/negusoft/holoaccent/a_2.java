package com.negusoft.holoaccent;

import android.content.Context;

/**
 * Stand-in for the HoloAccent library's accent helper (an obfuscated library type; the library is
 * not served). a(Context) gives the palette of an accent-themed context; without the library
 * no context has one, so it gives null and callers fall back to their own colour.
 */
public final class a_2 {

    private a_2() {
    }

    public static c_2 a(Context context) {
        return null;
    }
}
