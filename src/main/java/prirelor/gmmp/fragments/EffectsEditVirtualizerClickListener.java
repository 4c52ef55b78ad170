/*
 * DebouncingOnClickListener lets only one of several rapid clicks through, so onEditVirtualizer
 * runs once per tap.
 */
package prirelor.gmmp.fragments;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

/**
 * A click on the virtualizer button goes to EffectsFragment.onEditVirtualizer.
 */
class EffectsEditVirtualizerClickListener extends DebouncingOnClickListener {
    private final EffectsFragment target;

    EffectsEditVirtualizerClickListener(EffectsFragment$$ViewInjector injector, EffectsFragment target) {
        this.target = target;
    }

    @Override
    public void doClick(View view) {
        target.onEditVirtualizer();
    }
}
