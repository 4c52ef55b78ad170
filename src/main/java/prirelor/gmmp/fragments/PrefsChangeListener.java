/*
 * Dispatches SharedPreferences changes to the PrefsFragment's refresh methods, one key or key
 * pattern per branch. Every other key is ignored.
 */
package prirelor.gmmp.fragments;

import android.content.SharedPreferences;

/**
 * Keeps the open settings screen's summaries and enabled states in step with the stored values.
 */
class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final PrefsFragment fragment;

    PrefsChangeListener(PrefsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Newer Android versions report a null key when the preferences are cleared. A detached
        // fragment has no screen to update.
        if (key == null || fragment.getActivity() == null) {
            return;
        }
        if (key.equals("bookmarks_auto_long_tracks_length")) {
            fragment.updateBookmarkSummary();
        } else if (key.equals("audio_dsp_limiter_attack") || key.equals("audio_dsp_limiter_release")) {
            fragment.updateLimiterSummaries();
        } else if (key.startsWith("np_metadata_custom")) {
            fragment.resetCustomMetadata();
        } else if (key.equals("audio_dsp_use_gmmp_eq")) {
            fragment.setDspPrefsEnabled(prefs.getBoolean(key, true));
        } else if (key.equals("gen_headset_plug_pauseplay3")) {
            // Headset resume is enabled whenever the stored string is non-empty. The non-empty
            // default applies when the key is missing.
            fragment.setHeadsetResumeEnabled(!"".equals(prefs.getString(key, "0,1,2")));
        } else if (key.matches("np_metadata_slot[1-6]_2")) {
            // The pattern allows slots 1 to 6, and charAt(16) is the digit right after
            // "np_metadata_slot". So "np_metadata_slot4_2" gives slot 4.
            fragment.updateMetadataSlotSummary(key.charAt(16) - '0', prefs.getString(key, null));
        }
    }
}
