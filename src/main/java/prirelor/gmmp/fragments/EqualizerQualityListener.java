/*
 * Reacts to a change of the equalizer quality preference by showing a short toast, then accepts
 * the value.
 */
package prirelor.gmmp.fragments;

import android.preference.Preference;
import android.widget.Toast;

import prirelor.gmmp.R;

/**
 * A new equalizer quality is stored at once; the equalizer takes it up with the next track.
 */
class EqualizerQualityListener implements Preference.OnPreferenceChangeListener {
    private final PrefsFragment fragment;

    EqualizerQualityListener(PrefsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Toast.makeText(fragment.getActivity(), R.string.prefs_eq_quality_info, Toast.LENGTH_SHORT).show();
        // Returning true lets the preference framework store the new value. Returning false would
        // drop it.
        return true;
    }
}
