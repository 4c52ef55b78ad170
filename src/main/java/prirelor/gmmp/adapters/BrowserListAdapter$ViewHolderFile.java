/*
 * Holds the views of one file row and the file it currently shows, so a recycled row can be
 * rebound without searching its view tree again. The constructor binds the views, stores the
 * holder as the root's tag and sends overflow clicks to the shared listener.
 */
package prirelor.gmmp.adapters;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import java.io.File;

class BrowserListAdapter$ViewHolderFile
{
    @InjectView(2131689743)
    TextView FileName;
    @Optional
    @InjectView(2131689746)
    TextView Type;
    @Optional
    @InjectView(2131689745)
    TextView Size;
    @InjectView(2131689744)
    ImageButton OverflowButton;
    /**
     * Set by the adapter on each bind, and null before the first bind.
     */
    File file;

    public BrowserListAdapter$ViewHolderFile(View root, View.OnClickListener overflowListener)
    {
        ButterKnife.inject(this, root);
        root.setTag(this);
        OverflowButton.setOnClickListener(overflowListener);
    }
}
