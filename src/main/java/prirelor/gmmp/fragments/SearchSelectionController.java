/*
 * Gives the search results list its multi-select mode. It uses the search fragment's menu and
 * hands the chosen item, with the checked positions, to the fragment's presenter.
 */
package prirelor.gmmp.fragments;

import android.view.MenuItem;
import android.widget.AbsListView;

import prirelor.gmmp.R;
import prirelor.gmmp.selection.SelectionController;

/**
 * Multi-select in the search results: play or enqueue the checked rows.
 */
public class SearchSelectionController extends SelectionController {
    private final SearchFragment fragment;

    public SearchSelectionController(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected int getMenuResource() {
        return R.menu.search_fragment_menu;
    }

    @Override
    protected boolean onItemsSelected(MenuItem item, int[] positions) {
        // The presenter's result decides whether the menu item counts as handled.
        return fragment.presenter.onItemsSelected(item, positions);
    }

    @Override
    protected AbsListView getListView() {
        return fragment.getListView();
    }
}
