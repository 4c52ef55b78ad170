/*
 * Passes a debounced click to the drawer controller's mini previous-track handler, so a burst of
 * taps inside the debounce window gives one call.
 */
package prirelor.gmmp.ui.controller;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

/** The mini controller's previous button. */
class PreviousClickListener extends DebouncingOnClickListener
{
    private final DrawerUIController target;

    /**
     * Only the controller is kept; every click on the bound view goes to that one object.
     */
    PreviousClickListener(DrawerUIController$$ViewInjector injector, DrawerUIController target)
    {
        this.target = target;
    }

    @Override
    public void doClick(View v)
    {
        target.onClickMiniPrevious();
    }
}
