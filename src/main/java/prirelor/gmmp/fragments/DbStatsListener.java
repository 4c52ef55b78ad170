/*
 * Only dismisses the dialog; nothing else is cleared or changed.
 */
package prirelor.gmmp.fragments;

import android.content.DialogInterface;

/**
 * OK on the database statistics: closes them.
 */
class DbStatsListener implements DialogInterface.OnClickListener {
    private final PrefsFragment fragment;

    DbStatsListener(PrefsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
