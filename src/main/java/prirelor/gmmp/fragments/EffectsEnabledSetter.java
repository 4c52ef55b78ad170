/*
 * ButterKnife.apply calls set once for each view in a list, and every view gets the same value
 * whatever its index.
 */
package prirelor.gmmp.fragments;

import android.view.View;

import butterknife.ButterKnife;

/**
 * Enables or disables each of the controls that follow the equalizer switch.
 */
class EffectsEnabledSetter implements ButterKnife.Setter<View, Boolean> {
    @Override
    public void set(View view, Boolean enabled, int index) {
        view.setEnabled(enabled);
    }
}
