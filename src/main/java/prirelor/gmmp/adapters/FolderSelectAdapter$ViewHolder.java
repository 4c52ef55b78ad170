/*
 * Keeps the icon, name and checkbox of one folder-select row. The constructor binds them, stores
 * the holder as the root's tag for recycled rows and registers the given listener for checkbox
 * changes.
 */
package prirelor.gmmp.adapters;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

class FolderSelectAdapter$ViewHolder
{
    @InjectView(2131689741)
    ImageView Icon;
    @InjectView(2131689753)
    TextView FolderName;
    @InjectView(2131689754)
    CheckBox SelectedBox;

    public FolderSelectAdapter$ViewHolder(View root, CompoundButton.OnCheckedChangeListener checkedChangeListener)
    {
        ButterKnife.inject(this, root);
        root.setTag(this);
        SelectedBox.setOnCheckedChangeListener(checkedChangeListener);
    }
}
