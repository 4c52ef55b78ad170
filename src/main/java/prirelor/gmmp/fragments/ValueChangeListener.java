/*
 * Sets a preference's summary to its new value each time the value changes.
 */
package prirelor.gmmp.fragments;

import android.preference.ListPreference;
import android.preference.Preference;

/**
 * Shows a setting's value as its summary: a list's entry for the value, else the value itself.
 */
class ValueChangeListener implements Preference.OnPreferenceChangeListener {
    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        String stringValue = String.valueOf(value);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);
            // A value missing from the list's entry values clears the summary. For example, a
            // value found at index 1 shows the second entry.
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
        } else {
            preference.setSummary(stringValue);
        }
        // Returning true lets every change be saved.
        return true;
    }
}
