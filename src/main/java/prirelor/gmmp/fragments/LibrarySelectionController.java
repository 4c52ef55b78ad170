/*
 * Plugs one library page into the shared SelectionController. It supplies the menu resource and
 * the page's list, and it refuses checks on rows that are not content. It also translates the
 * checked list positions before handing them, with the current level, to the presenter.
 */
package prirelor.gmmp.fragments;

import android.view.ActionMode;
import android.view.MenuItem;
import android.widget.AbsListView;

import prirelor.gmmp.R;
import prirelor.gmmp.selection.SelectionController;
import prirelor.gmmp.ui.presenter.LibraryPresenter;

/**
 * Multi-select on a library page: play, enqueue, play next, add to playlist or delete the checked
 * rows. Header rows cannot be checked, and the presenter gets the rows' content positions.
 */
public class LibrarySelectionController extends SelectionController {
    private final LibraryTabFragment fragment;

    public LibrarySelectionController(LibraryTabFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected int getMenuResource() {
        return R.menu.menu_library_selection;
    }

    @Override
    protected AbsListView getListView() {
        return this.fragment.getListView();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // A check on a non-content row is undone directly on the list. This call then returns
        // without telling the base class, so the selection count never includes header rows.
        if (checked && !this.fragment.getPresenter().isContentPage(position)) {
            this.fragment.getListView().setItemChecked(position, false);
            return;
        }
        super.onItemCheckedStateChanged(mode, position, id, checked);
    }

    /**
     * List positions count the header rows; the presenter's lists do not.
     */
    @Override
    protected boolean onItemsSelected(MenuItem item, int[] positions) {
        LibraryPresenter presenter = this.fragment.getPresenter();
        int[] contentPositions = new int[positions.length];
        for (int i = 0; i < positions.length; ++i) {
            int contentPosition = presenter.getContentPosition(positions[i]);
            // If the presenter cannot map a position and returns a negative value, the raw list
            // position is kept. For example, with one header row, list row 3 would become content
            // row 2.
            contentPositions[i] = contentPosition >= 0 ? contentPosition : positions[i];
        }
        // The current level tells the presenter which kind of rows these positions refer to.
        return presenter.onContextItemsSelected(this.fragment.getCurrentLevel(), item, contentPositions);
    }
}
