/*
 * Binds the views of a browser file row to the fields of its holder, following the ButterKnife
 * injector contract, and clears them again in reset. inject looks up each view by its id in
 * source. The name and overflow button are required. Size and type are optional and stay null when
 * the layout lacks them.
 */
package prirelor.gmmp.adapters;

import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;

public class BrowserListAdapter$ViewHolderFile$$ViewInjector implements ButterKnife.Injector<BrowserListAdapter$ViewHolderFile>
{
    @Override
    public void inject(ButterKnife.Finder finder, final BrowserListAdapter$ViewHolderFile target, Object source)
    {
        // findRequiredView fails when the id is missing, so every file row layout must contain the
        // name and overflow views.
        target.FileName = (TextView)finder.castView(finder.findRequiredView(source, 2131689743, "field 'FileName'"), 2131689743, "field 'FileName'");
        // Optional lookups pass null as the description, and a missing view leaves the field null,
        // which the adapter checks before writing Size or Type.
        target.Size = ((TextView)finder.castView(finder.findOptionalView(source, 2131689745, null), 2131689745, "field 'Size'"));
        target.Type = ((TextView)finder.castView(finder.findOptionalView(source, 2131689746, null), 2131689746, "field 'Type'"));
        target.OverflowButton = ((ImageButton)finder.castView(finder.findRequiredView(source, 2131689744, "field 'OverflowButton'"), 2131689744, "field 'OverflowButton'"));
    }

    @Override
    public void reset(BrowserListAdapter$ViewHolderFile target)
    {
        // Drops every reference the holder keeps to the row's views.
        target.FileName = null;
        target.Size = null;
        target.Type = null;
        target.OverflowButton = null;
    }
}
