/*
 * ButterKnife's DebouncingOnClickListener lets one click through and drops clicks that follow it
 * too closely, so onClickAddPreset runs once per tap.
 */
package prirelor.gmmp.fragments;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

/**
 * A click on the new-preset button goes to EffectsFragment.onClickAddPreset.
 */
class EffectsAddPresetClickListener extends DebouncingOnClickListener {
    private final EffectsFragment target;

    EffectsAddPresetClickListener(EffectsFragment$$ViewInjector injector, EffectsFragment target) {
        this.target = target;
    }

    @Override
    public void doClick(View view) {
        target.onClickAddPreset();
    }
}
