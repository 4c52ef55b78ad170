/*
 * Rewrites a label only for its own key, and only while that label exists.
 */
package prirelor.gmmp.fragments;

import android.content.SharedPreferences;

/**
 * Keeps the tempo and virtualizer labels in step with their settings while the page has views.
 */
class EffectsPreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final EffectsFragment fragment;

    EffectsPreferenceChangeListener(EffectsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("audio_playback_tempo".equals(key) && fragment.m_TempoTextView != null) {
            // The tempo is shown as stored, with 100 when the key is missing.
            fragment.m_TempoTextView.setText(String.format("%d%%", prefs.getInt(key, 100)));
        } else if ("audio_virtualizer".equals(key) && fragment.m_VirtualizerTextView != null) {
            // The stored value is divided by ten with integer division, so 555 shows 55%, and a
            // missing key shows 0%.
            fragment.m_VirtualizerTextView.setText(String.format("%d%%", prefs.getInt(key, 0) / 10));
        }
    }
}
