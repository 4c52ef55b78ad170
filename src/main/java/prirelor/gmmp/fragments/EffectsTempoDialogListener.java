/*
 * Stores a new tempo only when the picked value, truncated to an int, differs from the tempo the
 * dialog opened with.
 */
package prirelor.gmmp.fragments;

import prirelor.gmmp.util.ActivityUtils;
import prirelor.gmmp.util.Preferences;

/**
 * Stores the picked tempo (percent); the engine and the label follow the setting.
 */
class EffectsTempoDialogListener implements ActivityUtils.NumberPickerListener {
    private final EffectsFragment fragment;
    private final int oldTempo;

    EffectsTempoDialogListener(EffectsFragment fragment, int oldTempo) {
        this.fragment = fragment;
        this.oldTempo = oldTempo;
    }

    @Override
    public void onValueSelected(double value) {
        // For example, with oldTempo 100, a pick of 110.0 stores 110, while 100.6 truncates to 100
        // and stores nothing.
        if ((int) value != oldTempo) {
            Preferences.putInt(fragment.getActivity(), "audio_playback_tempo", (int) value);
        }
    }
}
