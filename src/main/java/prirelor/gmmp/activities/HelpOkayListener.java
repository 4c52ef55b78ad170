/*
 * Extends the debouncing listener, so only doClick is overridden and a rapid repeat click is
 * dropped before it reaches onClickOkay.
 */
package prirelor.gmmp.activities;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

/** The help screen's OK button. */
class HelpOkayListener extends DebouncingOnClickListener
{
    private final HelpActivity target;

    HelpOkayListener(HelpActivity$$ViewInjector injector, HelpActivity target)
    {
        this.target = target;
    }

    @Override
    public void doClick(View v)
    {
        target.onClickOkay();
    }
}
