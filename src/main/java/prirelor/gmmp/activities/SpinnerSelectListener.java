/*
 * Passes every spinner selection to onImageSelected with parent, view, position and id unchanged.
 * When the spinner is left with no selection, nothing is forwarded and the activity is not told.
 */
package prirelor.gmmp.activities;

import android.view.View;
import android.widget.AdapterView;

/**
 * Hands the album-art chooser's source spinner selection to onImageSelected.
 */
class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {
    private final ImageSelectorActivity target;

    SpinnerSelectListener(ImageSelectorActivity$$ViewInjector injector, ImageSelectorActivity target) {
        this.target = target;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        target.onImageSelected(parent, view, position, id);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
