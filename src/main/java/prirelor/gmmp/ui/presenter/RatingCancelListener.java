/*
 * Dismisses the dialog that got the click and nothing more; no rating is read or written.
 */
package prirelor.gmmp.ui.presenter;

import android.content.DialogInterface;

/**
 * Cancel button of the rating dialog: closes it and keeps the stored rating.
 */
public class RatingCancelListener implements DialogInterface.OnClickListener {
    private final LibraryPresenter presenter;

    public RatingCancelListener(LibraryPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
