/*
 * An empty dismiss callback for the preset question. It keeps the settings fragment but reads
 * nothing and changes no state.
 */
package prirelor.gmmp.fragments;

import android.content.DialogInterface;

/**
 * The preset restore question went away, answered or not. The restore itself runs on yes
 * (PresetRestoreTask); nothing is left to undo or show here.
 */
class PresetDismissListener implements DialogInterface.OnDismissListener {
    private final PrefsFragment fragment;

    PresetDismissListener(PrefsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}
