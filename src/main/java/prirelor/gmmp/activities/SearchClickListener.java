/*
 * Forwards a click on the chooser's search button to onClickSearch, whichever view was clicked.
 */
package prirelor.gmmp.activities;

import android.view.View;

/**
 * Hands a click on the album-art chooser's search button to onClickSearch.
 */
class SearchClickListener implements View.OnClickListener {
    private final ImageSelectorActivity target;

    SearchClickListener(ImageSelectorActivity$$ViewInjector injector, ImageSelectorActivity target) {
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        target.onClickSearch();
    }
}
