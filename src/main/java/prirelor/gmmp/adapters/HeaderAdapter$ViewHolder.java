/*
 * Holds a header row's title and overflow button, stores itself as the root view's tag for reuse
 * and sends overflow clicks to the given listener.
 */
package prirelor.gmmp.adapters;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

public class HeaderAdapter$ViewHolder
{
    @InjectView(2131689755)
    TextView HeaderTitle;
    @InjectView(2131689744)
    ImageButton OverflowButton;

    public HeaderAdapter$ViewHolder(View root, View.OnClickListener clickListener)
    {
        ButterKnife.inject(this, root);
        root.setTag(this);
        OverflowButton.setOnClickListener(clickListener);
    }
}
