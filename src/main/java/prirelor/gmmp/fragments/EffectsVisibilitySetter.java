/*
 * Applies one visibility value to every view in a ButterKnife view list and ignores the row index.
 */
package prirelor.gmmp.fragments;

import android.view.View;

import butterknife.ButterKnife;

/**
 * Shows or hides each of the equalizer rows.
 */
class EffectsVisibilitySetter implements ButterKnife.Setter<View, Integer> {
    @Override
    public void set(View view, Integer visibility, int index) {
        view.setVisibility(visibility);
    }
}
