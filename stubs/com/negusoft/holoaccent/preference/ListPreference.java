package com.negusoft.holoaccent.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the HoloAccent library's ListPreference (the library is not served). The library's
 * class only paints the dialog's divider in the accent colour; this one is the platform's.
 */
public class ListPreference extends android.preference.ListPreference {

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
