/*
 * Works out a level and a list position for the tapped view, has the presenter fill a popup menu
 * for that pair, and sends the chosen item back with the same pair.
 */
package prirelor.gmmp.ui.presenter;

import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupMenu;

/**
 * The overflow buttons of the library rows and header rows, and the album art of the level-3
 * header: opens the row's popup menu (the opened album's menu for the art) and hands the chosen
 * item to the presenter.
 */
public class HeaderClickListener implements View.OnClickListener {
    private final LibraryPresenter presenter;

    public HeaderClickListener(LibraryPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onClick(View view) {
        // With no fragment there is no level and no list, so the tap is ignored.
        if (this.presenter.fragment == null) {
            return;
        }
        // Final, so the menu listener below sees the level and position from the tap even when an
        // item is chosen later.
        final int level = this.presenter.fragment.getCurrentLevel();
        final int position;
        if (view == this.presenter.headerArtView) {
            // The art is not a row of the list, so it takes ALL_SONGS_POSITION.
            position = LibraryPresenter.ALL_SONGS_POSITION;
        } else {
            // getPositionForView also works for a button inside a row. It gives INVALID_POSITION
            // for a view that is not in a visible row.
            position = this.presenter.fragment.getListView().getPositionForView(view);
            if (position == AdapterView.INVALID_POSITION) {
                return;
            }
        }
        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        this.presenter.onCreateContextMenu(level, popupMenu, position);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return presenter.onContextItemSelected(level, item, position);
            }
        });
        popupMenu.show();
    }
}
