/*
 * Turning the switch sets the engine flag and enables or disables the dependent views in one pass.
 */
package prirelor.gmmp.fragments;

import android.widget.CompoundButton;

import butterknife.ButterKnife;

import prirelor.gmmp.audio.EqualizerSettings;
import prirelor.gmmp.theme.ViewInflater;

/**
 * The equalizer switch: turns the engine's equalizer on or off, and the controls that go with it.
 */
class EffectsEqualizerSwitchListener implements CompoundButton.OnCheckedChangeListener {
    private final EffectsFragment fragment;

    EffectsEqualizerSwitchListener(EffectsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        EqualizerSettings settings = fragment.getEqualizerSettings();
        // If there are no settings, the engine is left alone, but the controls below still follow
        // the switch.
        if (settings != null) {
            settings.setEnabled(checked);
        }
        // Every view in m_EQControls gets the shared enabledSetter with the checked state.
        ButterKnife.apply(fragment.m_EQControls, EffectsFragment.enabledSetter, checked);
        // The balance button is handled on its own, outside m_EQControls.
        ViewInflater.setButtonEnabled(fragment.m_BalanceButton, checked);
    }
}
