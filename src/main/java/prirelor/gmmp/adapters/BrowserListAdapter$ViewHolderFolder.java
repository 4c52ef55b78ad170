/*
 * Holds one folder row's name, overflow button, optional count texts and the folder it shows. The
 * constructor binds the views, stores the holder as the root's tag so recycled rows skip the
 * lookup, and attaches the shared overflow listener.
 */
package prirelor.gmmp.adapters;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import java.io.File;

class BrowserListAdapter$ViewHolderFolder
{
    @InjectView(2131689747)
    TextView FolderName;
    @InjectView(2131689744)
    ImageButton OverflowButton;
    @Optional
    @InjectView(2131689749)
    TextView FileText;
    @Optional
    @InjectView(2131689748)
    TextView FolderText;
    File folder;

    public BrowserListAdapter$ViewHolderFolder(View root, View.OnClickListener overflowListener)
    {
        ButterKnife.inject(this, root);
        root.setTag(this);
        OverflowButton.setOnClickListener(overflowListener);
    }
}
