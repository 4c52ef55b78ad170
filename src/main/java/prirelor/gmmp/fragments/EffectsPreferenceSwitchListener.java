/*
 * Stores the checked state under the key given at construction, so each switch needs its own
 * instance. The setting changes on every toggle, including a change back to the same value.
 */
package prirelor.gmmp.fragments;

import android.widget.CompoundButton;

import prirelor.gmmp.util.Preferences;

/**
 * Stores a switch of the effects page in its setting; the engine follows the setting.
 */
class EffectsPreferenceSwitchListener implements CompoundButton.OnCheckedChangeListener {
    private final EffectsFragment fragment;
    private final String key;

    EffectsPreferenceSwitchListener(EffectsFragment fragment, String key, boolean defaultValue) {
        this.fragment = fragment;
        this.key = key;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        Preferences.putBoolean(fragment.getActivity(), key, checked);
    }
}
