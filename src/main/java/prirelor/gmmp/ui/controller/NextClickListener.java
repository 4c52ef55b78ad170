/*
 * Extends the Butter Knife debouncing listener, so only the first of rapid repeated clicks reaches
 * doClick, which passes it to onClickMiniNext.
 */
package prirelor.gmmp.ui.controller;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

/** The mini controller's next button. */
class NextClickListener extends DebouncingOnClickListener
{
    private final DrawerUIController target;

    NextClickListener(DrawerUIController$$ViewInjector injector, DrawerUIController target)
    {
        this.target = target;
    }

    @Override
    public void doClick(View v)
    {
        target.onClickMiniNext();
    }
}
