/*
 * DebouncingOnClickListener drops clicks that arrive too soon after the last one, so onEditTempo
 * runs once per tap.
 */
package prirelor.gmmp.fragments;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

/**
 * A click on the tempo button goes to EffectsFragment.onEditTempo.
 */
class EffectsEditTempoClickListener extends DebouncingOnClickListener {
    private final EffectsFragment target;

    EffectsEditTempoClickListener(EffectsFragment$$ViewInjector injector, EffectsFragment target) {
        this.target = target;
    }

    @Override
    public void doClick(View view) {
        target.onEditTempo();
    }
}
