/*
 * Opens a popup row menu on click; the presenter fills the menu and then handles the item chosen
 * for that row.
 */
package prirelor.gmmp.ui.presenter;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * A row's overflow button: the row menu for the position in the button's tag.
 */
public class ViewClickListener implements View.OnClickListener {
    private final BrowserPresenter presenter;

    public ViewClickListener(BrowserPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onClick(View v) {
        // The tag must be an Integer position. It is read once here, so reusing the view later
        // does not change which row the choice acts on.
        final int position = (Integer) v.getTag();
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        presenter.prepareContextMenu(popup, position);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return presenter.onContextItemSelected(item, position);
            }
        });
        popup.show();
    }
}
