/*
 * Passes the spinner's parent, view, position and id through unchanged, so onEQPresetSelected sees
 * exactly what the spinner reported.
 */
package prirelor.gmmp.fragments;

import android.view.View;
import android.widget.AdapterView;

/**
 * The preset spinner's choice goes to EffectsFragment.onEQPresetSelected.
 */
class EffectsPresetSelectedListener implements AdapterView.OnItemSelectedListener {
    private final EffectsFragment target;

    EffectsPresetSelectedListener(EffectsFragment$$ViewInjector injector, EffectsFragment target) {
        this.target = target;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        target.onEQPresetSelected(parent, view, position, id);
    }

    /**
     * Clearing the selection changes nothing.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
