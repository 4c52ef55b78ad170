/*
 * Fills a header holder's title and overflow button from a row by their ids, and nulls both in
 * reset. Both lookups are required, so a row missing either view makes inject fail.
 */
package prirelor.gmmp.adapters;

import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;

public class HeaderAdapter$ViewHolder$$ViewInjector implements ButterKnife.Injector<HeaderAdapter$ViewHolder>
{
    @Override
    public void inject(ButterKnife.Finder finder, final HeaderAdapter$ViewHolder target, Object source)
    {
        target.HeaderTitle = ((TextView)finder.castView(finder.findRequiredView(source, 2131689755, "field 'HeaderTitle'"), 2131689755, "field 'HeaderTitle'"));
        target.OverflowButton = ((ImageButton)finder.castView(finder.findRequiredView(source, 2131689744, "field 'OverflowButton'"), 2131689744, "field 'OverflowButton'"));
    }

    @Override
    public void reset(HeaderAdapter$ViewHolder target)
    {
        target.HeaderTitle = null;
        target.OverflowButton = null;
    }
}
