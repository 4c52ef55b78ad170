/*
 * DebouncingOnClickListener lets one click through and drops those that follow too closely, so
 * onClickEditPreset runs once per tap.
 */
package prirelor.gmmp.fragments;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

/**
 * A click on the edit-preset button goes to EffectsFragment.onClickEditPreset.
 */
class EffectsEditPresetClickListener extends DebouncingOnClickListener {
    private final EffectsFragment target;

    EffectsEditPresetClickListener(EffectsFragment$$ViewInjector injector, EffectsFragment target) {
        this.target = target;
    }

    @Override
    public void doClick(View view) {
        target.onClickEditPreset();
    }
}
