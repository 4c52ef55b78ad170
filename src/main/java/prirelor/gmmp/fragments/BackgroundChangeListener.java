/*
 * Always returns true, so the new value is saved whatever it is. The image picker is opened in
 * addition only when the custom choice is made.
 */
package prirelor.gmmp.fragments;

import android.preference.Preference;

/**
 * Choosing the custom image background ("2") asks for the image.
 */
class BackgroundChangeListener implements Preference.OnPreferenceChangeListener {
    private final PrefsFragment fragment;

    BackgroundChangeListener(PrefsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if ("2".equals(newValue)) {
            fragment.pickImage();
        }
        return true;
    }
}
