/*
 * Binds the views of a folder row to its holder by id and clears them in reset. The name and
 * overflow button are required, so a layout missing either makes inject fail. The file and folder
 * count texts are optional and remain null in a layout without them.
 */
package prirelor.gmmp.adapters;

import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;

public class BrowserListAdapter$ViewHolderFolder$$ViewInjector implements ButterKnife.Injector<BrowserListAdapter$ViewHolderFolder>
{
    @Override
    public void inject(ButterKnife.Finder finder, final BrowserListAdapter$ViewHolderFolder target, Object source)
    {
        target.FolderName = (TextView)finder.castView(finder.findRequiredView(source, 2131689747, "field 'FolderName'"), 2131689747, "field 'FolderName'");
        // A count view left null here makes the adapter skip writing counts, since it checks both
        // fields first.
        target.FileText = ((TextView)finder.castView(finder.findOptionalView(source, 2131689749, null), 2131689749, "field 'FileText'"));
        target.FolderText = ((TextView)finder.castView(finder.findOptionalView(source, 2131689748, null), 2131689748, "field 'FolderText'"));
        target.OverflowButton = ((ImageButton)finder.castView(finder.findRequiredView(source, 2131689744, "field 'OverflowButton'"), 2131689744, "field 'OverflowButton'"));
    }

    @Override
    public void reset(BrowserListAdapter$ViewHolderFolder target)
    {
        // Clears all four fields so the holder no longer refers to the row.
        target.FolderName = null;
        target.FileText = null;
        target.FolderText = null;
        target.OverflowButton = null;
    }
}
