/*
 * Dismisses the dialog that got the click; the bar's stars are never read, so the stored rating
 * stays.
 */
package prirelor.gmmp.ui.presenter;

import android.content.DialogInterface;

/**
 * Closes the rating dialog without saving.
 */
public class RatingDismissListener implements DialogInterface.OnClickListener {
    private final BrowserPresenter presenter;

    public RatingDismissListener(BrowserPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
