/*
 * Through DebouncingOnClickListener, a quick second tap right after the first is dropped, so
 * onEditBalance opens its dialog once per tap.
 */
package prirelor.gmmp.fragments;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

/**
 * A click on the balance button goes to EffectsFragment.onEditBalance.
 */
class EffectsEditBalanceClickListener extends DebouncingOnClickListener {
    private final EffectsFragment target;

    EffectsEditBalanceClickListener(EffectsFragment$$ViewInjector injector, EffectsFragment target) {
        this.target = target;
    }

    @Override
    public void doClick(View view) {
        target.onEditBalance();
    }
}
