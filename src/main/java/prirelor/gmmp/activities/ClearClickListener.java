/*
 * A plain click forwarder that holds the chooser activity and calls onClickClear on every click.
 * Unlike the help screen's listeners, it does no debouncing.
 */
package prirelor.gmmp.activities;

import android.view.View;

/**
 * Hands a click on the album-art chooser's clear button to onClickClear.
 */
class ClearClickListener implements View.OnClickListener {
    private final ImageSelectorActivity target;

    ClearClickListener(ImageSelectorActivity$$ViewInjector injector, ImageSelectorActivity target) {
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        target.onClickClear();
    }
}
