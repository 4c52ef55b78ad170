/*
 * When the dialog button is pressed, passes the stored tracks and label to the presenter's
 * confirmDelete. The dialog and button index are not looked at, so any button wired to this does
 * the same.
 */
package prirelor.gmmp.ui.presenter;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Confirm button of the "delete this row" dialog: goes on to the final delete prompt.
 */
public class DeleteItemCallback implements DialogInterface.OnClickListener {
    private final LibraryPresenter presenter;
    private final ArrayList tracks;
    private final String label;

    public DeleteItemCallback(LibraryPresenter presenter, ArrayList tracks, String label) {
        this.presenter = presenter;
        this.tracks = tracks;
        this.label = label;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.presenter.confirmDelete(this.tracks, this.label);
    }
}
