/*
 * Binds the icon, name and checkbox of a folder-select row to its holder by their ids. All three
 * are required views, so a row lacking any of them makes inject fail. reset sets all three back to
 * null, dropping the holder's references to the row.
 */
package prirelor.gmmp.adapters;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class FolderSelectAdapter$ViewHolder$$ViewInjector implements ButterKnife.Injector<FolderSelectAdapter$ViewHolder>
{
    @Override
    public void inject(ButterKnife.Finder finder, final FolderSelectAdapter$ViewHolder target, Object source)
    {
        target.Icon = ((ImageView)finder.castView(finder.findRequiredView(source, 2131689741, "field 'Icon'"), 2131689741, "field 'Icon'"));
        target.FolderName = ((TextView)finder.castView(finder.findRequiredView(source, 2131689753, "field 'FolderName'"), 2131689753, "field 'FolderName'"));
        target.SelectedBox = ((CheckBox)finder.castView(finder.findRequiredView(source, 2131689754, "field 'SelectedBox'"), 2131689754, "field 'SelectedBox'"));
    }

    @Override
    public void reset(FolderSelectAdapter$ViewHolder target)
    {
        target.Icon = null;
        target.FolderName = null;
        target.SelectedBox = null;
    }
}
