/*
 * Once a nested settings screen's dialog is shown, asks the prefs fragment to add a toolbar with
 * the given title to it.
 */
package prirelor.gmmp.fragments;

import android.app.Dialog;
import android.content.DialogInterface;

/**
 * A nested settings screen's dialog came up: it gets its toolbar.
 */
class ScreenShowListener implements DialogInterface.OnShowListener {
    private final PrefsFragment fragment;
    private final Dialog dialog;
    private final CharSequence title;

    ScreenShowListener(PrefsFragment fragment, Dialog dialog, CharSequence title) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.title = title;
    }

    @Override
    public void onShow(DialogInterface d) {
        // Uses the dialog stored at construction, not the d passed in.
        fragment.addToolbarToDialog(fragment.getActivity(), dialog, title);
    }
}
