/*
 * Accepts every change to the lock screen preference and opens an info dialog saying when the
 * change applies.
 */
package prirelor.gmmp.fragments;

import android.preference.Preference;

import prirelor.gmmp.R;

/**
 * The system lock screen setting changed: it takes effect on the next screen lock, which the user
 * is told.
 */
class LockscreenChangeListener implements Preference.OnPreferenceChangeListener {
    private final PrefsFragment fragment;

    LockscreenChangeListener(PrefsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        fragment.showInfoDialog(fragment.getString(R.string.prefs_lockscreen_info));
        // Returning true lets the new value be stored. The dialog only informs and does not block
        // the change.
        return true;
    }
}
