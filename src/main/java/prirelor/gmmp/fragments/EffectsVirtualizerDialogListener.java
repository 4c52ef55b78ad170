/*
 * Writes the virtualizer strength from the number picker to the preferences, but only when it
 * differs from the strength shown when the picker opened.
 */
package prirelor.gmmp.fragments;

import prirelor.gmmp.util.ActivityUtils;
import prirelor.gmmp.util.Preferences;

/**
 * Stores the picked virtualizer strength (0 to 1000); the engine and the label follow the setting.
 */
class EffectsVirtualizerDialogListener implements ActivityUtils.NumberPickerListener {
    private final EffectsFragment fragment;
    private final int oldStrength;

    EffectsVirtualizerDialogListener(EffectsFragment fragment, int oldStrength) {
        this.fragment = fragment;
        this.oldStrength = oldStrength;
    }

    @Override
    public void onValueSelected(double value) {
        // The picker reports a double and the cast truncates it, so 500.9 compares and stores as
        // 500. An unchanged value writes nothing.
        if ((int) value != oldStrength) {
            Preferences.putInt(fragment.getActivity(), "audio_virtualizer", (int) value);
        }
    }
}
