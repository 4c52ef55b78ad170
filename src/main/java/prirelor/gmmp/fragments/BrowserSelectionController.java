/*
 * Supplies the selection menu and the list to the shared SelectionController, and hands each menu
 * choice, with the checked positions, to the browser's presenter.
 */
package prirelor.gmmp.fragments;

import android.view.MenuItem;
import android.widget.AbsListView;

import prirelor.gmmp.R;
import prirelor.gmmp.selection.SelectionController;

/**
 * Multi-select in the file browser: the checked rows go to the presenter's batch actions.
 */
public class BrowserSelectionController extends SelectionController {
    private final BrowserFragment fragment;

    public BrowserSelectionController(BrowserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected int getMenuResource() {
        return R.menu.browser_selection;
    }

    @Override
    protected boolean onItemsSelected(MenuItem item, int[] positions) {
        // Reads fragment.presenter on every call, so the fragment's view must still exist while a
        // selection is active.
        return fragment.presenter.onMultiItemSelected(item, positions);
    }

    @Override
    protected AbsListView getListView() {
        return fragment.getListView();
    }
}
